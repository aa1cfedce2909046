/*
 * Reacts to boot and storage-mount broadcasts by recording each one as a static flag and starting
 * the configured boot app. When both flags are set, it clears them and starts the hourly update
 * alarm. startAppOnBoot reads the boot app name from preferences and deploys that app's
 * configuration from system storage if its folder is missing. It launches a fixed package only
 * after boot has completed. Every onReceive ends with WatchDogUpgrade.scheduleSelf.
 */
package com.obrolio.receivers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import app.storage.AppDirectories;
import app.log.AppLogger;
import app.util2.PreferenceUtils;

import com.obrolio.entities.ObrolioApp;
import com.obrolio.services.android.WatchDogUpgrade;
import com.obrolio.storage.ConfigurationSetDeployer;
import com.obrolio.storage.StorageManager;

import java.io.File;

public class CommandReciever extends BroadcastReceiver {

	private static final String BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
	private static final String MEDIA_MOUNTED = "android.intent.action.MEDIA_MOUNTED";

    private static final String TAG = CommandReciever.class.getName();
	private static UpdateAppAlarmReceiver updateAppAlarmReceiver;

	/**
	 * These are static so they survive across onReceive calls on separate receiver instances, and
	 * both are cleared together once the alarm starts.
	 */
	private static boolean bootCompleted = false;
	private static boolean mediaMounted = false;

	private static boolean isAlarmStarted(Context context) {
		boolean isAlarmStarted;

		try {
			Intent alarmIntent = new Intent(context, UpdateAppAlarmReceiver.class);
			// FLAG_NO_CREATE returns null instead of creating a PendingIntent, so a non-null
			// result means a matching broadcast is already registered. Any exception counts as not
			// started.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_NO_CREATE);
			isAlarmStarted = (pendingIntent != null) ? true : false;
		} catch (Exception e) {
			isAlarmStarted = false;
		}
		return isAlarmStarted;
	}

	/**
	 * Polls external storage once a second, with at most 15 sleeps, so it can block the caller for
	 * about 15 seconds. An interruption returns false.
	 */
	private boolean isSDCardMounted() {

		String state = Environment.getExternalStorageState();
		int tries = 15;
		while (!state.equals(Environment.MEDIA_MOUNTED)) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return false;
			}
			state = Environment.getExternalStorageState();
			tries--;
			if (tries <= 0)
				return false;
		}

		return true;
	}

	private void startAppOnBoot(final Context context) {
        StorageManager.init(context);

        // "$none" is the default when no boot app is stored, and it ends the method early.
        String strAppName = PreferenceUtils.getString("PREF_KEY_BOOT_APP", "$none");

        //if App from preferences is not set on boot, then just return and exit
        if(strAppName.equalsIgnoreCase("$none"))
            return;


        ObrolioApp appObj = new ObrolioApp(strAppName);
        File appFolder = AppDirectories.INSTANCE.getAppFolder(appObj);

        // When the app folder does not exist yet, its configuration is deployed by id from that
        // name's path in the "system" storage before any launch is tried.
        if(!appFolder.exists()) {
            ConfigurationSetDeployer.deployById(StorageManager.getInstance().getAppStorage("system").getFilePath(strAppName), false ,false);

        }
        // Launching needs BOOT_COMPLETED to have been seen. A MEDIA_MOUNTED broadcast alone may
        // deploy but never launches.
        if(bootCompleted){
            PackageManager myPackMan = context.getPackageManager();
            try {
                Intent launchIntent = myPackMan.getLaunchIntentForPackage("com.obrolio.assetLocationManager");
                if (launchIntent != null) {
                    launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    launchIntent.putExtra(Intent.EXTRA_TEXT, PreferenceUtils.getString("PREF_KEY_BOOT_APP", "$none"));
                    launchIntent.putExtra("appName", PreferenceUtils.getString("PREF_KEY_BOOT_APP", "$none"));
                    // The launched activity gets the boot app name under two keys, plus this
                    // process id.
                    launchIntent.putExtra("appProcessId", android.os.Process.myPid());
                    context.startActivity(launchIntent);

                }else {
                    // Application does not exist on this device.
                    throw new PackageManager.NameNotFoundException();
                }
            }catch (PackageManager.NameNotFoundException e){
                e.printStackTrace();
            }
        }
    }
	
	public static void startUpdateAlarm(Context context) {

        // A new receiver is built when no matching PendingIntent exists or when the static
        // reference is null, as in a fresh process. SetAlarm gets 3600000 ms (one hour), and an
        // update runs immediately.
        if(!isAlarmStarted(context) || updateAppAlarmReceiver==null) {
			updateAppAlarmReceiver = new UpdateAppAlarmReceiver();
			updateAppAlarmReceiver.SetAlarm(3600000); // 1000 * 60 * 60 * 1 - 1 hour
			updateAppAlarmReceiver.executeUpdate();
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
        AppLogger.log(AppLogger.LogGroup.OTHER, TAG, "onReceive(): "+intent.getAction());

        // BOOT_COMPLETED also checks storage directly, so the single boot broadcast can set both
        // flags. MEDIA_MOUNTED sets only the mount flag.
        if (intent.getAction() != null) {

			if(intent.getAction().equals(BOOT_COMPLETED)) {
				bootCompleted = true;
                AppLogger.log(AppLogger.LogGroup.OTHER, TAG, "onReceive(): BOOT_COMPLETED");
				if(isSDCardMounted()) {
					mediaMounted = true;
                    AppLogger.log(AppLogger.LogGroup.OTHER, TAG, "onReceive(): MEDIA_MOUNTED");
				}
			} else if(intent.getAction().equals(MEDIA_MOUNTED)) {
				mediaMounted = true;
                AppLogger.log(AppLogger.LogGroup.OTHER, TAG, "onReceive(): MEDIA_MOUNTED");
			}
		}

		// This runs for every broadcast, including ones with a null or unmatched action.
		startAppOnBoot(context);

		// Clearing both flags means the alarm starts once per boot-plus-mount pair, not on every
		// later broadcast.
		if(mediaMounted && bootCompleted) {
            AppLogger.log(AppLogger.LogGroup.OTHER, TAG, "onReceive(): MEDIA_MOUNTED|BOOT_COMPLETED");
			mediaMounted = false;
			bootCompleted = false;

            startUpdateAlarm(context);
        }

        WatchDogUpgrade.scheduleSelf();
    }
}
