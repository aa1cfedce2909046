package com.obrolio.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.database.schema.UserRepository;
import app.util2.PreferenceUtils;
import launcher.LauncherUrls;
import stubs.HttpsStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** I6: the hourly alarm logs the saved users in again and fetches their apps. */
@RunWith(RobolectricTestRunner.class)
public class HourlyAppUpdateTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpsStandIn server;

    @Before
    public void setUp() throws Exception {
        server = new HttpsStandIn();
        server.handle("/sso/login.json", (method, query, body, auth) -> new Object[]{200,
                "{\"loginStatus\":{\"code\":\"0\",\"error\":\"\",\"errorDescription\":\"\",\"userId\":7,"
                        + "\"username\":\"anna\",\"ticket\":\"T-7\",\"role\":\"user\",\"passwordDaysLeft\":90,\"minSecurity\":false,"
                        + "\"obrolioGtcAccepted\":true,\"accStatus\":\"ACTIVE\"}}"});
        server.handle("/api/ag/user", (method, query, body, auth) -> "T-7".equals(auth)
                ? new Object[]{200, "{\"userId\":\"7\",\"userName\":\"anna\",\"company\":\"acme\","
                        + "\"applications\":[{\"name\":\"demo\",\"version\":\"3\"}]}"}
                : new Object[]{401, "{\"code\":1001}"});
        PreferenceUtils.putString(LauncherUrls.PREF_KEY_BACKEND_URL, server.baseUrl());
        PreferenceUtils.putString(LauncherUrls.PREF_KEY_SSO_URL, server.baseUrl() + "sso/");
        if (UserRepository.getUserById("7") == null) {
            UserRepository.insertUser("7", "anna", "secret", null, "{}", null);
        }
        UpdateAppAlarmReceiver.agUserAndroid = null;
        // An update still running (started by an earlier boot or alarm) would swallow this one.
        for (int i = 0; i < 300 && UpdateAppAlarmReceiver.isUpdateExecuting(); i++) Thread.sleep(100);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void alarmReLogsTheSavedUserAndFetchesItsApps() throws Exception {
        new UpdateAppAlarmReceiver().onReceive(app, new Intent(app, UpdateAppAlarmReceiver.class));
        for (int i = 0; i < 100 && UpdateAppAlarmReceiver.agUserAndroid == null; i++) Thread.sleep(100);

        assertNotNull(UpdateAppAlarmReceiver.agUserAndroid);
        assertEquals("demo", UpdateAppAlarmReceiver.agUserAndroid.getApplications().get(0).getName());
        assertEquals("POST /sso/login.json", server.requests.get(0));
        assertTrue(server.requests.get(1).startsWith("GET /api/ag/user?launcherVersion="));
    }

    @Test
    public void withWifiOnlyAndNoWifiNobodyIsLoggedInAndTheAlarmIsSetAgain() throws Exception {
        PreferenceUtils.putBoolean("PREF_KEY_WIFI_ONLY", true);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

        new UpdateAppAlarmReceiver().executeUpdate();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (int i = 0; i < 50 && shadowOf(am).getScheduledAlarms().isEmpty(); i++) Thread.sleep(100);

        assertEquals(60 * 60 * 1000L, shadowOf(am).getScheduledAlarms().get(0).interval);
        assertTrue(server.requests.isEmpty());
        assertNull(UpdateAppAlarmReceiver.agUserAndroid);
    }
}
