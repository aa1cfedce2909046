/*
 * A plain ArrayList of ScanEntry, one element per scanned device.
 */
package app.location.bluetooth;

import java.util.ArrayList;

public class ScanResultList extends ArrayList<ScanEntry> {

	public ScanResultList() {
		super();
	}
}
