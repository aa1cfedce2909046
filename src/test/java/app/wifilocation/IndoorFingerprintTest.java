package app.wifilocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import beacon.BeaconScanner;
import beacon.DeviceList;
import beacon.IBeaconData;

/** Indoor fingerprints, a Wi-Fi scan delivered by WifiLocationService, iBeacon parsing and the fingerprint distances. */
@RunWith(RobolectricTestRunner.class)
public class IndoorFingerprintTest {

    private static ScanResult accessPoint(String ssid, String bssid, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.level = level;
        return result;
    }

    @Test
    public void wifiScanIsDeliveredAsAnAccessPointList() {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setScanResults(Arrays.asList(accessPoint("Office", "aa:bb:cc:dd:ee:01", -60),
                accessPoint("Lager", "aa:bb:cc:dd:ee:02", -75)));
        List<Object> scans = new ArrayList<>();
        WifiLocationService service = new WifiLocationService(app, "wifi");
        service.addResultListener(result -> scans.add(result.getPayload()));
        service.start();

        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        service.stop();

        ApScanList list = (ApScanList) scans.get(0);
        assertEquals(2, list.size());
        assertEquals("aa:bb:cc:dd:ee:02", list.get(1).bssid);
        assertEquals(-75, list.get(1).level);
        // the nearest stored fingerprint is the one with the smallest level difference
        assertEquals(20, WifiLocationService.totalSignalDifference(list,
                WifiLocationService.parseAccessPoints("Office;aa:bb:cc:dd:ee:01;-70\nLager;aa:bb:cc:dd:ee:02;-65")));
        assertEquals(Integer.MAX_VALUE, WifiLocationService.totalSignalDifference(list,
                WifiLocationService.parseAccessPoints("Other;11:22:33:44:55:66;-40")));
    }

    @Test
    public void iBeaconAdvertisementAndBeaconDistance() {
        byte[] advertisement = new byte[30];
        advertisement[0] = 0x02;
        advertisement[1] = 0x01;
        advertisement[2] = 0x06;
        advertisement[3] = 0x1A;
        advertisement[4] = (byte) 0xFF;
        advertisement[5] = 0x4C;
        advertisement[6] = 0x00;
        advertisement[7] = 0x02;
        advertisement[8] = 0x15;
        for (int i = 0; i < 16; i++) {
            advertisement[9 + i] = (byte) (0x10 + i);
        }
        advertisement[25] = 0x01;
        advertisement[26] = 0x02;
        advertisement[27] = 0x00;
        advertisement[28] = 0x07;
        advertisement[29] = (byte) -59;

        IBeaconData beacon = IBeaconData.parse(advertisement, -65, "C0:FF:EE:00:00:01");

        assertEquals(258, beacon.getMajor());
        assertEquals(7, beacon.getMinor());
        assertEquals(-59, beacon.getTxPower());
        assertNull(IBeaconData.parse(new byte[]{0x02, 0x01, 0x06}, -70, "x"));

        DeviceList seen = BeaconScanner.parseDevices("a;C0:FF:EE:00:00:01;-65;-59\nb;C0:FF:EE:00:00:02;-80;-59");
        DeviceList stored = BeaconScanner.parseDevices("a;C0:FF:EE:00:00:01;-60;-59");
        assertEquals(5, BeaconScanner.distance(seen, stored));
    }
}
