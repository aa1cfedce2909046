/*
 * Scans nearby Wi-Fi access points and delivers each scan's list as a service result. onStart
 * registers the scan receiver and starts a scan, and onStop unregisters it, so the two calls must
 * be paired. When continuous mode is on, every received result triggers the next scan. Two static
 * helpers parse access points from text and total the signal difference between two scans.
 */
package app.wifilocation;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.obrolio.android.wifilocationservice.WiFiBroadcastReceiver;

import java.util.List;

import app.log.AppLogger;
import app.service.BaseService;
import app.service.ServiceResult;

public class WifiLocationService extends BaseService {

    private WifiManager wifiManager;

    private Context context;

    /**
     * Read on each received scan, so a change takes effect at the next result.
     */
    private boolean continuousMode = false;

    private AppLogger logger;

    public WifiLocationService(Context context, String pluginId) {
        super(context, pluginId);

        this.context = context;

        this.logger = new AppLogger(context);

        this.logger.init();

        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        log(Log.INFO, "WiFiLocationService", "service initialized!");
    }

    public static ApScanList parseAccessPoints(String ssidList) {
        ApScanList list = new ApScanList();
        // Expects one access point per line as ssid;bssid;level; for example, "net;b1;-60" gives
        // ssid net, bssid b1 and level -60.
        String[] parts = ssidList.split("\n");
        try {
            for (String part : parts) {
                String[] vals = part.split(";");
                String ssid = vals[0];
                String bssid = vals[1];
                int lev = Integer.parseInt(vals[2]);
                AccessPoint ap = new AccessPoint();
                ap.ssid = ssid;
                ap.bssid = bssid;
                ap.level = lev;
                list.add(ap);
            }
        }
        catch (Exception e) {
            Log.e("WiFiLocationService", e.getMessage(), e);
        }

        return list;
    }

    /**
     * Sums absolute level differences over every pair of access points with equal bssid. For
     * example, -50 and -62 for one shared bssid give 12. With no shared bssid the method returns
     * Integer.MAX_VALUE.
     */
    public static int totalSignalDifference(ApScanList listIn, ApScanList list) {
        int sum = 0;
        boolean oneEqual = false;
        for (AccessPoint apIn : listIn) {
            for (AccessPoint ap : list) {
                // Both lists are compared in full, so a bssid repeated in either list adds once
                // for each matching pair.
                if (apIn.bssid.equals(ap.bssid)) {
                    int i = Math.abs(apIn.level - ap.level);
                    sum += i;
                    oneEqual = true;
                }
            }
        }

        if (oneEqual) {
            return sum;
        }

        return Integer.MAX_VALUE;
    }

    public boolean isWifiEnabled() {
        return wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
    }

    public void setContinuousMode(boolean continuousMode) {
        log(Log.INFO, "WiFiLocationService", "ContinuousMode = " + continuousMode);
        this.continuousMode = continuousMode;
    }

    public void log(int priority, String tag, String msg) {
        if (logger != null) {
            logger.log(priority, tag, msg);
        }
    }

    @Override
    public void onStart() {
        log(Log.INFO, "WiFiLocationService", "service started!");

        // register scan receiver
        context.registerReceiver(scanReceiver, scanReceiver.getIntentFilter());

        // The receiver is registered before the scan starts, so a result that arrives right away
        // is not missed.
        wifiManager.startScan();

    }

    @Override
    public void onStop() {
        log(Log.INFO, "WiFiLocationService", "service stopped!");

        // unregister scan receiver
        context.unregisterReceiver(scanReceiver);
    }

    private WiFiBroadcastReceiver scanReceiver = new WiFiBroadcastReceiver() {

        @Override
        protected void onWifiStateReceived() {
            log(Log.INFO, "WiFiLocationService", "onWiFiStateReceived!");
            try {
                if (wifiManager != null) {

                    // Stays null when Wi-Fi is not enabled, and that null list is still delivered.
                    ApScanList list = null;
                    if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {

                        List<ScanResult> wifis = wifiManager.getScanResults();
                        list = new ApScanList();
                        for (ScanResult hs : wifis) {
                            AccessPoint ap = new AccessPoint();
                            ap.bssid = hs.BSSID;
                            ap.level = hs.level;
                            ap.ssid = hs.SSID;
                            log(Log.INFO, "WiFiLocationService", ap.ssid + " = " + ap.bssid + " = " + ap.level);
                            list.add(ap);
                        }
                    }

                    ServiceResult serviceResult = new ServiceResult(list);
                    deliverResult(serviceResult);

                    // continuous mode repeats scanning again and again
                    if (continuousMode) {
                        log(Log.INFO, "WiFiLocationService", "repeat wifi scanning");
                        // The next scan starts only after this result has been delivered, so scans
                        // in continuous mode run one after another.
                        wifiManager.startScan();
                    }

                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
