package app.wifilocation;

public class AccessPoint {
    /**
     * bssid is the match key in totalSignalDifference; ssid is only carried along.
     */
    public String ssid;
    public String bssid;
    public int level;  // signal level in dBm
}
