package device;

/**
 * A registered device as seen by the device state checks: its serial number and its status key.
 */
public interface IoTDeviceRecord {

    String getSerialNumber();

    String getStatus();
}
