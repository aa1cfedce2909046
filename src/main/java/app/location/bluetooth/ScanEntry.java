/*
 * Holds one device found in a scan: its name, address and RSSI.
 */
package app.location.bluetooth;

public class ScanEntry {
	public String name;
	public String address;
	public int rssi;
}
