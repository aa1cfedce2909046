package app.util2;

/**
 * The radios an indoor-location fingerprint can be scanned with.
 */
public class ConnectivityHelper {

    public enum ConnectionType {
        WIFI,
        BT,
        GSM,
        BLE
    }
}
