/*
 * Runs a periodic background update of saved users' apps, driven by a repeating alarm whose
 * broadcasts arrive in onReceive. Each broadcast calls executeUpdate, which registers this object
 * for replicated-configuration events and starts a worker thread. A class-wide flag guarded by
 * synchronized methods lets only one worker do the update at a time. The worker signs in each
 * saved login and syncs its apps under a wake lock. When Wi-Fi-only is set and Wi-Fi is absent, it
 * reschedules the alarm hourly instead. Configuration-replicated events redeploy the configuration
 * set of the app named in the filter.
 */
package com.obrolio.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.talrovik.ag.storage.api.forms.AgUserAndroid;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.LoginData;
import com.obrolio.entities.SsoUser;
import com.obrolio.storage.ConfigurationSetDeployer;
import com.obrolio.storage.StorageManager;

import app.log.AppLogger;

import app.auth.LoginClient;

import java.util.ArrayList;

import app.util2.PreferenceUtils;
import app.util2.DeviceInfo;
import app.util2.AppUpdater;

public class UpdateAppAlarmReceiver extends BroadcastReceiver implements BroadcastedIntentEventListener {

    private static final String TAG = UpdateAppAlarmReceiver.class.getName();
    /**
     * Class-wide, so the guard holds across every receiver instance; it is read and written only
     * inside synchronized static methods, which share the class lock.
     */
    private static boolean updateExecuting = false;
    StorageManager storageHandler;

    static public AgUserAndroid agUserAndroid;

    static synchronized boolean isUpdateExecuting() {
        return updateExecuting;
    }


    static synchronized void setUpdateExecuting(boolean val) {
        updateExecuting = val;
    }

    /**
     * Atomic check-and-set: only the first caller gets true and sets the flag; while an update
     * runs, later callers get false and their thread exits without doing any work.
     */
    private static synchronized boolean tryStartUpdate() {
        if (updateExecuting) {
            return false;
        }
        updateExecuting = true;
        return true;
    }

    /**
     * Builds the same component intent and request code 0 as SetAlarm and the hourly reschedule,
     * so the matching PendingIntent cancels whichever of those alarms is set.
     */
    public void CancelAlarm(Context context) {
        Intent intent = new Intent(context, UpdateAppAlarmReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
    }

    /**
     * Schedules an RTC_WAKEUP alarm that fires right away and then repeats every time
     * milliseconds; for example, time = 3600000 repeats hourly. Reusing request code 0 means a
     * later call replaces the earlier schedule.
     */
    public void SetAlarm(final long time) {
        AlarmManager am = (AlarmManager) ObrolioLauncherApplication.activeInstance.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(ObrolioLauncherApplication.activeInstance.getApplicationContext(), UpdateAppAlarmReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(ObrolioLauncherApplication.activeInstance.getApplicationContext(), 0, i,  PendingIntent.FLAG_IMMUTABLE);
        am.setRepeating(AlarmManager.RTC_WAKEUP,   System.currentTimeMillis(), time, pi);
    }

    public void executeUpdate() {
        // Registers this instance with BroadcastsIntentHandler so replicated-configuration events
        // reach newBroadcastIntentArrived.
        BroadcastsIntentHandler.getInstance().addBroadcastedIntentEventListener(this);
        new Thread(new Runnable() {
            @Override
            public void run() {

                if (tryStartUpdate()) {

                    setUpdateExecuting(true);

                    try {
                        // Proceeds when the Wi-Fi-only preference is off, or when it is on and
                        // Wi-Fi is connected; otherwise it falls to the reschedule branch.
                        if (!PreferenceUtils.getBoolean("PREF_KEY_WIFI_ONLY", false)
                                || (PreferenceUtils.getBoolean("PREF_KEY_WIFI_ONLY", false) && DeviceInfo.isWifiConnected())) {

                            PowerManager powerManager = (PowerManager) ObrolioLauncherApplication.getInstance().getApplicationContext().getSystemService(Context.POWER_SERVICE);
                            // A partial wake lock keeps the CPU on during network logins and
                            // syncing; the inner finally releases it even if a login or sync
                            // throws.
                            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
                            wakeLock.acquire();
                            try {

                            ArrayList<LoginData> list = AppUpdater.getLoginDataList();

                            if (list.size() > 0) {
                                SsoUser user = null;
                                // Each saved login is signed in separately, and its resulting user
                                // is passed to syncUserApps, so the apps of one user are synced
                                // per entry.
                                for (LoginData loginData : list) {

                                    // A user saved without an NFC token logs in with name and
                                    // password; one with a token goes through NFC login.
                                    if (loginData.getNfc() == null || loginData.getNfc().equals("")) {
                                        user = LoginClient.login(new SsoUser(), loginData);
                                    } else {
                                        user = LoginClient.loginNfc(new SsoUser(), loginData);
                                    }
                                    AppUpdater.syncUserApps(user);
                                }
                            }
                            } finally {
                                wakeLock.release();
                            }

                        } else {
                            Context ctx = ObrolioLauncherApplication.activeInstance.getApplicationContext();
                            // Same intent and request code 0 as SetAlarm, so this replaces the
                            // current schedule with one that first fires an hour from now and then
                            // every hour (1000 * 60 * 60 = 3,600,000 ms).
                            PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, new Intent(ctx, UpdateAppAlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE);
                            ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.RTC_WAKEUP,
                                    System.currentTimeMillis() + 1000 * 60 * 60, 1000 * 60 * 60, pi); // Millisec * Second * Minute
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Clearing the flag in finally lets later alarms run an update again even
                        // after an exception.
                        setUpdateExecuting(false);
                    }

                }
            }
        }).start();

    }

    /**
     * Only the configuration-replicated action with both the filter-name and update-app extras
     * present leads to a redeploy; the update-app extra is checked for presence only. Any
     * exception, including one from a null action, is caught and printed.
     */
    @Override
    public void newBroadcastIntentArrived(Intent intent) {


        try {
            String action = intent.getAction();

            if (action.equals("com.obrolio.CONFIGURATION_REPLICATED")) {

                if (intent.getStringExtra("INTENT_CONFIGURATION_REPLICATED_EXTRA_FILTER_NAME") != null
                        && intent.getStringExtra("INTENT_CONFIGURATION_REPLICATED_EXTRA_UPDATE_APP") != null) {

                    String filterName = intent.getStringExtra("INTENT_CONFIGURATION_REPLICATED_EXTRA_FILTER_NAME");

                    if (filterName.startsWith("configurationSetReplicationFilter/configurationSet")) {

                        // The prefix tested above is 50 characters long, so the app id is the rest
                        // of the name; for example,
                        // configurationSetReplicationFilter/configurationSetabc gives abc.
                        String appId = filterName.substring(50);
                        AppLogger.log(AppLogger.LogGroup.OTHER, TAG, "Updating " + appId);
                        String configurationSet = StorageManager.getInstance().getAppStorage("system").getConfigurationSet(appId);

                        // The second argument to deployById is true only when the replicated app
                        // is the one the launcher currently holds; a null current id counts as a
                        // different app.
                        if (ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() != null
                                && ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId().equals(appId)) {
                            ConfigurationSetDeployer.deployById(configurationSet, true, false);
                        } else {
                            ConfigurationSetDeployer.deployById(configurationSet, false, false);
                        }

                    } else {
                        AppLogger.log(AppLogger.LogGroup.OTHER, TAG, "No active currentAppId, abort update!");
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            AppLogger.log(AppLogger.LogGroup.OTHER, TAG, "onReceive(): " + intent.getAction());
            // Each alarm broadcast starts an update; exceptions are printed so they do not escape
            // onReceive.
            this.executeUpdate();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
