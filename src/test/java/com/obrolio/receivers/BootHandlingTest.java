package com.obrolio.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.obrolio.entities.ObrolioApp;

import app.storage.AppDirectories;
import app.util2.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;

/** The boot broadcast launches the boot app and starts the hourly update alarm. */
@RunWith(RobolectricTestRunner.class)
public class BootHandlingTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The update the alarm starts at once waits for Wi-Fi here, so no saved user is logged in.
        PreferenceUtils.putBoolean("PREF_KEY_WIFI_ONLY", true);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // The app that shows the boot app is installed.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName main = new ComponentName("com.obrolio.assetLocationManager", "com.obrolio.assetLocationManager.Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    private ShadowAlarmManager.ScheduledAlarm updateAlarm() {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            Intent target = shadowOf(alarm.operation).getSavedIntent();
            if (target.getComponent() != null && target.getComponent().getClassName().equals(UpdateAppAlarmReceiver.class.getName())) {
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void bootLaunchesTheBootAppAndSetsTheHourlyUpdate() {
        // The boot app is already deployed, so nothing has to be unpacked.
        AppDirectories.INSTANCE.getSettingsFolder(new ObrolioApp("demo")).mkdirs();
        PreferenceUtils.putString("PREF_KEY_BOOT_APP", "demo");

        new CommandReciever().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        Intent launched = shadowOf(app).getNextStartedActivity();
        assertNotNull(launched);
        assertEquals("com.obrolio.assetLocationManager", launched.getComponent().getPackageName());
        assertEquals("demo", launched.getStringExtra("appName"));
        assertEquals("demo", launched.getStringExtra(Intent.EXTRA_TEXT));

        ShadowAlarmManager.ScheduledAlarm alarm = updateAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(60 * 60 * 1000L, alarm.interval);
    }

    @Test
    public void withoutBootAppNothingIsLaunchedButTheUpdateAlarmStarts() {
        PreferenceUtils.putString("PREF_KEY_BOOT_APP", "$none");

        new CommandReciever().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(updateAlarm() != null);
    }
}
