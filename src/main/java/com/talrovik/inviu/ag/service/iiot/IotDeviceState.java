/*
 * Maps a device record's stored status text to accept, emergency or blocked, with accept as the
 * fallback.
 */
package com.talrovik.inviu.ag.service.iiot;

import device.IoTDeviceRecord;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum IotDeviceState {
    accept, emergency, blocked;
    final static Logger logger = LoggerFactory.getLogger(IotDeviceState.class);

    public static IotDeviceState statusOf(IoTDeviceRecord record) {
        String state = record.getStatus();
        try {

            return valueOf(state);
        } catch (IllegalArgumentException| NullPointerException e) {
            logger.warn("Device {} had state {} associated with it",record.getSerialNumber(),state);
            // Null or case-mismatched text such as "Blocked" lands here, is logged with the serial
            // number and counts as accept.
            return accept;
        }
    }
}
