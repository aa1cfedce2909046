/*
 * Keeps the launcher in front while kiosk mode is on, running as a foreground service with a
 * notification. Each start command marks it running and, if it was not already running, starts a
 * thread that checks the kiosk state every 200 ms until onDestroy clears running. A check reads
 * the preference and takes the most recently used package from usage stats. When this app is the
 * default home launcher and that package neither contains com.obrolio nor is on a short allow
 * list, it relaunches KioskActivity or StartActivity with the selected app. It also relaunches
 * when the package cannot be found.
 */
package com.obrolio.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.obrolio.R;
import com.obrolio.activities.KioskActivity;
import com.obrolio.activities.StartActivity;

import app.log.AppLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import androidx.core.app.NotificationCompat;

public class KioskService extends Service {
    private static final String TAG = KioskService.class.getSimpleName();

    /**
     * Set to the service itself in onStartCommand before the monitor thread starts;
     * checkKioskState and launchKioskActivity use it.
     */
    private Context context = null;

    /**
     * Whether the service is currently running
     */
    private volatile boolean running = false;

    /**
     * Approximates the foreground app as the package with the latest last-used time in usage stats
     * over the past 1000 * 1000 = 1,000,000 ms, about 16.7 minutes. The TreeMap keeps timestamps
     * sorted, so lastKey is the newest; packages sharing a timestamp overwrite each other, and the
     * later one in the list wins. Returns null when the query yields nothing.
     */
    private String getForegroundPackage() {
        UsageStatsManager sUsageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        long time = System.currentTimeMillis();
        List<UsageStats> stats = sUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 1000, time);
        if (stats != null && stats.size() > 0) {
            SortedMap<Long, UsageStats> runningTask = new TreeMap<Long, UsageStats>();
            for (UsageStats usageStats : stats) {
                runningTask.put(usageStats.getLastTimeUsed(), usageStats);
            }
            if (!runningTask.isEmpty()) {
                return runningTask.get(runningTask.lastKey()).getPackageName();
            }
        }
        return null;
    }

    /**
     * Checks if the app is in background and brings it to foreground.
     */
    private void checkKioskState() {

        // Both the kiosk preference and the background test must pass before a relaunch; with
        // kiosk mode off, no usage stats are queried.
        if (isKioskModeEnabled(context)) {
            if (isAppInBackground()) {
                launchKioskActivity();
            }
        }
    }

    /**
     * Returns true, forcing a relaunch, when the foreground package is unknown or the checks
     * throw; returns false whenever this app is not the default home launcher, so no relaunch
     * happens then.
     */
    private boolean isAppInBackground() {
        boolean isBackground = false;

        String foregroundPackage = this.getForegroundPackage();
        if (foregroundPackage != null) {
            try {
                //Check if the kiosksystem launcher is default on the device
                if (isDefaultHomeLauncher()) {

                    // Packages containing "com.obrolio", plus the listed camera, call, mail,
                    // permission and installer packages, may stay in front.
                    if (!foregroundPackage.contains("com.obrolio")) {
                        if (!"com.sec.android.app.camera".equals(foregroundPackage)  //samsumg camera
                                && !"com.android.camera2".equals(foregroundPackage) //google camera
                                && !"com.android.incallui".equals(foregroundPackage)
                                && !"com.google.android.gm".equals(foregroundPackage) //google gmail
                                && !"io.appium.settings".equals(foregroundPackage) //appium settings not disturb dialogs
                                && !"com.android.permissioncontroller".equals(foregroundPackage) // permission request dialogs
                                && !"com.google.android.packageinstaller".equals(foregroundPackage)) //google package installer
                        {
                            isBackground = true;
                            AppLogger.log(AppLogger.LogGroup.SERVICE, TAG, "Foreground package: " + foregroundPackage);
                        }
                    }
                } else {
                    isBackground = false;
                }
            } catch (Exception e) {
                isBackground = true;
                AppLogger.info(TAG, "No foreground package found. Can't determine if app is in background. Returning true.");
            }
        } else {
            isBackground = true;
            AppLogger.info(TAG, "No foreground package found. Can't determine if app is in background. Returning true.");
        }

        return isBackground;
    }

    /**
     * @param context
     * @return True if Kiosk mode is enabled
     */
    public static boolean isKioskModeEnabled(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return (sharedPrefs.getBoolean("PREF_KEY_KIOSK_MODE", false));
    }

    /**
     * Asks the package manager for preferred activities matching MAIN with HOME and answers true
     * if any belongs to this package; with no preferred home set, the list is empty and the answer
     * is false.
     */
    private boolean isDefaultHomeLauncher() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);

        List<IntentFilter> filters = new ArrayList<IntentFilter>();
        filters.add(filter);

        String myPackageName = getPackageName();
        List<ComponentName> activities = new ArrayList<ComponentName>();

        getPackageManager().getPreferredActivities(filters, activities, null);

        for (ComponentName activity : activities) {
            if (myPackageName.equals(activity.getPackageName())) {
                return true;
            }
        }

        return false;
    }


    /**
     * Polls every 200 ms on its own thread, so a switch away is undone within about a fifth of a
     * second plus the check time; once running is false, the loop ends and the service stops
     * itself.
     */
    private void monitorLoop() {
        do {
            checkKioskState();

            try {
                Thread.sleep(200);
            } catch (InterruptedException in) {
                // An interrupt only ends the current sleep; the loop goes on while running stays
                // true.
                AppLogger.log(AppLogger.LogGroup.SERVICE, TAG, "Service interrupted");
            }
        } while (running);

        stopSelf();
    }


    /**
     * With no selected app the kiosk home screen is reopened; otherwise StartActivity is asked to
     * launch the selected app. Starting from an existing KioskActivity needs no new task, while
     * starting from the service needs FLAG_ACTIVITY_NEW_TASK because a service is not an activity
     * context.
     */
    private void launchKioskActivity() {
        try {
            Intent intent = null;
            if (KioskActivity.getSelectedApp() == null) {
                intent = new Intent(context, KioskActivity.class);

                // SINGLE_TOP reuses a KioskActivity already on top instead of stacking a new one
                // on every poll.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                if (KioskActivity.current != null) {
                    KioskActivity.current.startActivity(intent);
                } else {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }

            } else {
                intent = new Intent(Intent.ACTION_SEND);
                // Replaces the action given to the constructor, so StartActivity receives the
                // launch action with the selected app in EXTRA_TEXT.
                intent.setAction("com.obrolio.OBROLIO_LAUNCH_ACTION");

                intent.setClassName(context, StartActivity.class.getName());
                intent.putExtra(Intent.EXTRA_TEXT, KioskActivity.getSelectedApp());

                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                if (KioskActivity.current != null) {
                    KioskActivity.current.startActivity(intent);
                } else {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the service to the foreground under notification id 1, and tapping the notification
     * opens StartActivity in a fresh task; from Android Q on, the data-sync type is passed.
     * Failures are printed, and the service carries on without the foreground notification.
     */
    private void startForegroundNotification() {
        try {
            //Create the Intent
            Intent notificationIntent = new Intent(this, StartActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
            String CHANNEL_ID = "ObrolioServiceChannel";

            Notification notification = new NotificationCompat.Builder(this,CHANNEL_ID)
                    .setContentTitle("")
                    .setContentText("")
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.ic_launcher_notificationbar_turquoise_turquoise)
                    .setAutoCancel(true)
                    .build();



            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(1, notification);
            }

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Posting under the same id 1 updates the foreground notification rather than adding a
            // second one.
            notificationManager.notify(1, notification);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before the first onStartCommand, so the service is in the foreground
        // before monitoring begins.
        startForegroundNotification();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        AppLogger.log(AppLogger.LogGroup.SERVICE, TAG, "Service stopped!");
        running = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLogger.log(AppLogger.LogGroup.SERVICE, TAG, "Service started!");
        // Remembering the previous value keeps repeated start commands from launching extra
        // monitor threads.
        boolean wasRunning = running;
        running = true;
        this.context = this;

        // Start a new thread which continuously checks if the app is in background
        if (!wasRunning) {
            new Thread(this::monitorLoop).start();
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated until it is
        // started again.
        return Service.START_NOT_STICKY;
    }
}
