/*
 * Mutable fields for one scanned device, plus its parsed beacon data when known.
 */
package beacon;

public class DeviceInfo {

  public String address;
  public String name;
  public int rssi;
  public int txPower;

  public IBeaconData beacon;
  
  public DeviceInfo() {
    
  }
}
