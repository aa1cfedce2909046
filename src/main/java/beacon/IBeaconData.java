package beacon;

/**
 * A class for parsing Bluetooth LE advertisements for the iBeacon protocol.
 */
public class IBeaconData {

  private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5',
      '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

  private String address;
  private int major;
  private int minor;
  private String uuid;
  private int rssi;
  private int txPower;

  /**
   * Two lowercase hex chars per byte, high nibble first, e.g. 0x3F gives "3f".
   */
  private static String toHex(byte[] bytes) {
    char[] chars = new char[2 * bytes.length];
    for (int i = 0; i < bytes.length; ++i) {
      chars[2 * i] = HEX_DIGITS[(bytes[i] & 0xF0) >>> 4];
      chars[2 * i + 1] = HEX_DIGITS[bytes[i] & 0x0F];
    }
    return new String(chars);
  }
  
  private static double estimateDistance(int txPower, double rssi) {

    // Estimate distance from the ratio of RSSI to calibrated Tx power

    if (rssi == 0) {
      return -1.0; // If we cannot determine accuracy, return -1.
    }

    double ratio = rssi * 1.0 / txPower;
    // A reading stronger than the calibrated power gives a ratio below 1, e.g. -50 / -55 ≈ 0.909,
    // and 0.909^10 ≈ 0.39.
    if (ratio < 1.0) {
      return Math.pow(ratio, 10);
    }
    else {
      // Weaker readings use this power fit, e.g. -70 / -55 ≈ 1.273 gives about 5.9.
      double accuracy = (0.89976) * Math.pow(ratio, 7.7095) + 0.111;
      return accuracy;
    }
  }

  /**
   * Parses beacon data from a scan record, or returns null if none is found.
   */
  public static IBeaconData parse(byte[] advertisedData, int rssi, String deviceAddress) {

    if (advertisedData == null) {
      return null;
    }

    // Only start offsets 2 through 5 are tried, and the first match wins.
    for (int offset = 2; offset <= 5; ++offset) {

      // Every check below reads up to offset+3, so stop before that would run past the array.
      if (offset + 3 >= advertisedData.length) {
        break;
      }

      // iBeacon data starts with 0x02 0x15
      if (offset + 24 < advertisedData.length
          && ((int) advertisedData[offset + 2] & 0xff) == 0x02
          && ((int) advertisedData[offset + 3] & 0xff) == 0x15) {

        // After the prefix come 16 UUID bytes at offset+4, big-endian major at +20..+21 and minor
        // at +22..+23 (bytes 01 02 give 258), then signed Tx power at +24, the last byte the
        // length check allows.
        IBeaconData iBeacon = new IBeaconData();

        // Grab major
        iBeacon.major = ((int) advertisedData[offset + 20] & 0xff) * 0x100
            + ((int) advertisedData[offset + 21] & 0xff);

        // Grab minor
        iBeacon.minor = ((int) advertisedData[offset + 22] & 0xff) * 0x100
            + ((int) advertisedData[offset + 23] & 0xff);

        // Grab calibrated RSSI (Tx power)
        iBeacon.txPower = (int) advertisedData[offset + 24];

        // Grab RSSI:
        iBeacon.rssi = rssi;
        byte[] uuidBytes = new byte[16];
        System.arraycopy(advertisedData, offset + 4, uuidBytes, 0, 16);
        // 32 hex chars, split 8-4-4-4-12 below.
        String hexString = toHex(uuidBytes);

        // Here is your UUID
        iBeacon.uuid = hexString.substring(0, 8) + "-"
            + hexString.substring(8, 12) + "-"
            + hexString.substring(12, 16) + "-"
            + hexString.substring(16, 20) + "-"
            + hexString.substring(20, 32);

        // Here is your MAC address
        iBeacon.address = deviceAddress;

        return iBeacon;
      }

      // Other recognized advertisements get placeholder beacon data
      if (((int) advertisedData[offset + 0] & 0xff) == 0x2D
          && ((int) advertisedData[offset + 1] & 0xff) == 0x24
          && ((int) advertisedData[offset + 2] & 0xff) == 0xBF
          && ((int) advertisedData[offset + 3] & 0xff) == 0x16) {

        // The rssi and address arguments are ignored here, so rssi stays 0 and getDistance returns
        // -1.
        IBeaconData iBeacon = new IBeaconData();
        iBeacon.major = 0;
        iBeacon.minor = 0;
        iBeacon.uuid = "00000000-0000-0000-0000-000000000000";
        iBeacon.txPower = -55;

        return iBeacon;
      }

      if (((int) advertisedData[offset + 0] & 0xff) == 0xAD
          && ((int) advertisedData[offset + 1] & 0xff) == 0x77
          && ((int) advertisedData[offset + 2] & 0xff) == 0x00
          && ((int) advertisedData[offset + 3] & 0xff) == 0xC6) {

        // Same placeholder as above: rssi 0, null address.
        IBeaconData iBeacon = new IBeaconData();
        iBeacon.major = 0;
        iBeacon.minor = 0;
        iBeacon.uuid = "00000000-0000-0000-0000-000000000000";
        iBeacon.txPower = -55;

        return iBeacon;
      }
    }

    // Cannot find device with beacon data
    return null;
  }

  public double getDistance() {
    return estimateDistance(txPower, rssi);
  }

  public String getAddress() {
    return address;
  }
  
  public int getMajor() {
    return major;
  }

  public int getMinor() {
    return minor;
  }

  public String getUuid() {
    return uuid;
  }

  public int getRssi() {
    return rssi;
  }

  public int getTxPower() {
    return txPower;
  }

}
