/*
 * BinaryDeviceMessage variant that carries its payload as raw bytes in bites rather than as hex
 * text.
 */
package com.talrovik.inviu.ag.service.iiot.cmd.response;

public class BinaryDeviceMessageBytes extends BinaryDeviceMessage {

	byte[] bites;

	public BinaryDeviceMessageBytes(Long dsn, String procId, byte[] bites, int type, int timeoutSeconds,
			long creationTime) {
		// Passes null for state, tno and hex, so those inherited fields start unset and the
		// payload is held only in bites.
		super(dsn, procId, null, null, null, type, timeoutSeconds, creationTime);
		this.bites = bites;
	}

	public byte[] getBites() {
		return bites;
	}
}
