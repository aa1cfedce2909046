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
import testsupport.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The hourly alarm logs the saved users in again and fetches their apps, from the SSO and
 * backend stand-ins (stubs/server, user hugo of data/users.json) that the test command starts.
 */
@RunWith(RobolectricTestRunner.class)
public class HourlyAppUpdateTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private long hugoLogins;

    /** The logins of hugo that the SSO stand-in recorded. */
    private static long hugoLogins() throws Exception {
        return StandIns.records("sso-login").stream().filter(r -> "hugo".equals(r.optString("username"))).count();
    }

    @Before
    public void setUp() throws Exception {
        if (UserRepository.getUserById("1005") == null) {
            UserRepository.insertUser("1005", "hugo", "Hugo-2026!", null, "{}", null);
        }
        UpdateAppAlarmReceiver.agUserAndroid = null;
        // An update still running (started by an earlier boot or alarm) would swallow this one.
        for (int i = 0; i < 300 && UpdateAppAlarmReceiver.isUpdateExecuting(); i++) Thread.sleep(100);
        hugoLogins = hugoLogins();
    }

    @Test
    public void alarmReLogsTheSavedUserAndFetchesItsApps() throws Exception {
        new UpdateAppAlarmReceiver().onReceive(app, new Intent(app, UpdateAppAlarmReceiver.class));
        for (int i = 0; i < 100 && UpdateAppAlarmReceiver.agUserAndroid == null; i++) Thread.sleep(100);

        assertNotNull(UpdateAppAlarmReceiver.agUserAndroid);
        assertEquals("demo", UpdateAppAlarmReceiver.agUserAndroid.getApplications().get(0).getName());
        assertEquals("hugo", UpdateAppAlarmReceiver.agUserAndroid.getUserName());
        assertTrue(hugoLogins() > hugoLogins);
    }

    @Test
    public void withWifiOnlyAndNoWifiNobodyIsLoggedInAndTheAlarmIsSetAgain() throws Exception {
        PreferenceUtils.putBoolean("PREF_KEY_WIFI_ONLY", true);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

        long start = System.currentTimeMillis();
        new UpdateAppAlarmReceiver().executeUpdate();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (int i = 0; i < 50 && shadowOf(am).getScheduledAlarms().isEmpty(); i++) Thread.sleep(100);

        assertEquals(60 * 60 * 1000L, shadowOf(am).getScheduledAlarms().get(0).interval);
        // the next try is an hour away, not due at once
        assertTrue(shadowOf(am).getScheduledAlarms().get(0).triggerAtTime >= start + 60 * 60 * 1000L);
        assertEquals(hugoLogins, hugoLogins());
        assertNull(UpdateAppAlarmReceiver.agUserAndroid);
    }
}
