package com.obrolio.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;

import app.database.schema.NetworkStatus;
import app.database.schema.NetworkStatusDao;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Network monitoring records a status row at start and again when the user switches a radio. */
@RunWith(RobolectricTestRunner.class)
public class NetworkStatusCheckerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private int firstId;

    /** The rows written since the test began, oldest first. */
    private List<NetworkStatus> waitForRows(int count) throws InterruptedException {
        List<NetworkStatus> rows = new ArrayList<>();
        for (int i = 0; i < 100 && rows.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            rows = new ArrayList<>();
            for (Object o : NetworkStatusDao.getAllStatuses()) {
                if (((NetworkStatus) o).getId() >= firstId) rows.add((NetworkStatus) o);
            }
        }
        rows.sort(Comparator.comparingInt(NetworkStatus::getId));
        return rows;
    }

    @Test
    public void monitoringRecordsTheStatusAndAUserChange() throws Exception {
        for (Object o : NetworkStatusDao.getAllStatuses()) firstId = Math.max(firstId, ((NetworkStatus) o).getId() + 1);
        // The checker compares with the states of its previous report; none yet in this run.
        NetworkStatusChecker.lastAirplaneMode = null;
        NetworkStatusChecker.lastMobileDataEnabled = null;
        NetworkStatusChecker.lastWifiEnabled = null;
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // A check still running for an earlier screen would swallow this start.
        for (int i = 0; i < 100 && NetworkStatusChecker.handler.running; i++) Thread.sleep(100);
        NetworkStatusChecker checker = new NetworkStatusChecker();
        checker.startMonitoring();

        List<NetworkStatus> rows = waitForRows(1);
        assertEquals(1, rows.size());
        assertEquals(NetworkStatus.EventType.TIME, rows.get(0).getEventType());
        // No ping on this host: the public-host check fails, so the row says disconnected.
        assertEquals(NetworkStatus.ConnectionStatus.DISCONNECTED, rows.get(0).getConnectionStatus());

        // The user turns Wi-Fi off; the airplane-mode broadcast triggers the next check 3 s later.
        wifi.setWifiEnabled(false);
        app.sendBroadcast(new Intent("android.intent.action.AIRPLANE_MODE"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        rows = waitForRows(2);
        assertEquals(2, rows.size());
        assertEquals(NetworkStatus.EventType.USER, rows.get(1).getEventType());
        assertTrue(rows.get(1).getConnectionDetails().length() > 0);

        checker.stopMonitoring();
    }
}
