/*
 * Acts as a home screen for app folders and related packages. In kiosk mode onCreate goes
 * fullscreen and starts collapsing the status bar. Every onResume rebuilds the list of launchable
 * entries from two sources. Folders under the apps directory open through StartActivity with the
 * folder name as text. Installed packages whose names start with "com.obrolio" open through their
 * launch intents. When kiosk mode is off, onResume finishes this activity, clears its
 * preferred-home setting and asks the system for a home screen. The static fields current and
 * selectedApp share state with other classes.
 */
package com.obrolio.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.R;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.services.KioskService;
import com.obrolio.storage.StorageManager;

import app.storage.AppDirectories;

import app.log.AppLogger;
import app.log.ToastManager;

import app.resources.cache.ResourceManager;

import java.util.Date;
import java.util.List;

import app.util2.StatusBarCollapser;
import app.util2.PreferenceUtils;
import app.util2.DeviceInfo;

/**
 * Home screen listing app folders from the apps directory and installed "com.obrolio" packages. In
 * kiosk mode it keeps the status bar collapsed and ignores Back.
 */
public class KioskActivity extends Activity {
	private static final String TAG = KioskActivity.class.getName();

	/**
	 * Points at the live instance from onCreate until onDestroy, and is null otherwise.
	 */
	public static KioskActivity current;

	/**
	 * Cleared on each onResume, so a value set elsewhere lasts only until this screen returns to
	 * the front.
	 */
	private static String selectedApp;

	/**
	 * Static, so the boot check in onResume runs at most once per process.
	 */
	private static boolean bootFixApplied = false;

	public static void enableKioskMode(Context context) {
		StatusBarCollapser.getInstance(context).startCollapsing();
	}

	public static void disableKioskMode(Context context) {
		StatusBarCollapser.getInstance(context).stopCollapsing();
	}

	/**
	 * Rebuilds the list from scratch on each call. It sets the settings icon first, then adds one
	 * row per app folder, then one row per matching installed package.
	 */
	private void populateAppList() {
		ImageView ivSettings = (ImageView) findViewById(R.id.ivSettings);

		BitmapDrawable settingsIcon = (BitmapDrawable) ResourceManager.getInstance().loadDrawable(new ObrolioApp("$defaultApp"), "@drawable/settings").getDrawable();

		// In kiosk mode the settings icon is pushed down by 15 dp.
		if (KioskService.isKioskModeEnabled(this))
			ivSettings.setPadding(0, DeviceInfo.dpToPx(15), 0, 0);
		ivSettings.setImageDrawable(settingsIcon);
		ivSettings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent i = new Intent(KioskActivity.this, PreferencesActivity.class)
						.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// Opens the preferences screen showing only PreferencesFragment, without the
				// header list.
				i.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, PreferencesFragment.class.getName());
				i.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
				KioskActivity.this.startActivityForResult(i, 4);
			}
		});


		LinearLayout llApps = (LinearLayout) findViewById(R.id.llApps);
		// Cleared first because onResume calls this every time, and without it the rows would
		// repeat.
		llApps.removeAllViews();

		for (String folder : AppDirectories.INSTANCE.getAppsFolder().list()) {
			// Skips folders whose names start with "$", such as "$defaultApp", and the "files"
			// folder.
			if (folder.startsWith("$") || folder.equals("files")) {
				continue;
			}

			// Tries "@drawable/appIcon" first and then "@drawable/app_icon". A folder with neither
			// bitmap is left out of the list.
			BitmapDrawable appIcon = (BitmapDrawable) ResourceManager.getInstance().loadDrawable(new ObrolioApp(folder), "@drawable/appIcon").getDrawable();
			if (appIcon.getBitmap() == null) {
				appIcon = (BitmapDrawable) ResourceManager.getInstance().loadDrawable(new ObrolioApp(folder), "@drawable/app_icon").getDrawable();
				if (appIcon.getBitmap() == null) {
					continue;
				}
			}

			// A missing short name only raises a toast. The row is still added, with a null label.
			String appLabel = ResourceManager.getInstance().loadString(new ObrolioApp(folder), "@string/appNameShortcut");
			if (appLabel == null) {
				try {
					// The toast is skipped once the activity is destroyed, and any failure while
					// showing it is only printed.
					if (!this.isDestroyed()) {
						ToastManager.show(this, "()", "Missing resource application name that has same name as app folder in strings.xml", Toast.LENGTH_LONG);
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}


			LayoutInflater inflater = LayoutInflater.from(this);
			View childView = inflater.inflate(R.layout.act_kiosk_app, null);
			LinearLayout llApp = (LinearLayout) childView.findViewById(R.id.llApp);
			llApp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_SEND);
					// The custom launch action replaces the ACTION_SEND given to the constructor.
					// The folder name travels to StartActivity in EXTRA_TEXT.
					intent.setAction("com.obrolio.OBROLIO_LAUNCH_ACTION")
							.setClassName(KioskActivity.this, StartActivity.class.getName())
							.putExtra(Intent.EXTRA_TEXT, folder)
							.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				}
			});
			ImageView iv = (ImageView) childView.findViewById(R.id.ivAppIcon);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			iv.setImageDrawable(appIcon);
			TextView txtAppName = (TextView) childView.findViewById(R.id.txtAppName);
			txtAppName.setText(appLabel);

			llApps.addView(childView);
		}

		PackageManager pm = ObrolioLauncherApplication.getInstance().getPackageManager();
		List<PackageInfo> packs = pm.getInstalledPackages(0);
		// Lists only packages starting with "com.obrolio", excluding "com.obrolio.launcher" and this
		// package itself.
		for (final PackageInfo pi : packs) {
			// For example, "com.obrolio.launcher" is skipped, "com.obrolio.demo" passes on, and
			// "org.other" fails the prefix test. This app's own package is excluded below.
			if (pi.packageName.equals("com.obrolio.launcher")) {
				continue;
			}
			if (!pi.packageName.startsWith("com.obrolio")) {
				continue;
			}

			if (!pi.packageName.equals(this.getPackageName())) {
				Drawable appIcon = null;
				try {
					// A package that is no longer found throws NameNotFoundException. The icon
					// then stays null and the package is skipped.
					appIcon = ObrolioLauncherApplication.getInstance().getPackageManager().getApplicationIcon(pi.packageName);
				}
				catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				if (appIcon == null) {
					continue;
				}

				String appLabel = ObrolioLauncherApplication.getInstance().getPackageManager().getApplicationLabel(pi.applicationInfo).toString();
				if (appLabel == null) {
					try {
						if (!this.isDestroyed()) {
							ToastManager.show(this, "()", "Missing resource application name that has same name as app folder in strings.xml", Toast.LENGTH_LONG);
						}
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				LayoutInflater inflater = LayoutInflater.from(this);
				View childView = inflater.inflate(R.layout.act_kiosk_app, null);
				LinearLayout llApp = (LinearLayout) childView.findViewById(R.id.llApp);
				llApp.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The launch intent is looked up at click time. A package without a
						// launcher activity returns null, and the click does nothing.
						Intent mIntent = KioskActivity.this.getPackageManager().getLaunchIntentForPackage(pi.packageName);

						if (mIntent != null) {
							startActivity(mIntent);
						}
					}
				});
				ImageView iv = (ImageView) childView.findViewById(R.id.ivAppIcon);
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
				iv.setImageDrawable(appIcon);
				TextView txtAppName = (TextView) childView.findViewById(R.id.txtAppName);
				txtAppName.setText(appLabel);

				llApps.addView(childView);
			}
		}
	}

	public static String getSelectedApp() {
		return selectedApp;
	}

	public static void setSelectedApp(String selectedApp) {
		KioskActivity.selectedApp = selectedApp;
	}


	/*
	 * ACTIVITY EVENTS
	 */
	@Override
	public void onBackPressed() {
		// In kiosk mode Back is swallowed, though it is still logged.
		if (!KioskService.isKioskModeEnabled(this)) {
			super.onBackPressed();
		}
		AppLogger.log(AppLogger.LogGroup.ACTIVITY, TAG, "onBackPressed()");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLogger.log(AppLogger.LogGroup.ACTIVITY, TAG, "onCreate()");
		current = this;
		StorageManager.initialize(this);

		if (KioskService.isKioskModeEnabled(this)) {
			enableKioskMode(this);

			// requestWindowFeature must run before setContentView, which is why the kiosk window
			// setup comes before the layout is set.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		setContentView(R.layout.act_kiosk);
	}

	@Override
	protected void onDestroy() {
		// Collapsing stops only when kiosk mode is off. While kiosk mode is on, collapsing keeps
		// running after this activity is destroyed.
		if (!KioskService.isKioskModeEnabled(this)) {
			disableKioskMode(this);
		}
		super.onDestroy();
		current = null;
		AppLogger.log(AppLogger.LogGroup.ACTIVITY, TAG, "onDestroy()");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The app context is cleared on pause and set again on resume, so it refers to this
		// activity only while it is in front.
		ObrolioLauncherApplication.setAppContext(null);
		AppLogger.log(AppLogger.LogGroup.ACTIVITY, TAG, "onPause()");
	}

	@Override
	protected void onResume() {
		super.onResume();
		ObrolioLauncherApplication.setAppContext(this);

		// With kiosk mode off, this clears this package's preferred home activities and fires a
		// HOME intent, so the system resolves another launcher or asks the user to pick one.
		if (!KioskService.isKioskModeEnabled(this)) {
			finish();
			getPackageManager().clearPackagePreferredActivities(this.getPackageName());
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
		}
		AppLogger.log(AppLogger.LogGroup.ACTIVITY, TAG, "onResume()");

		selectedApp = null;
		if (LayoutActivity.currentInstance != null) { // close a layout activity that is still open
			LayoutActivity.currentInstance.finish();
		}
		populateAppList();

		// On the first resume in a process, if the stored time is more than 3000 ms old, this
		// stores the current time and exits the process. Example: stored 10000 and now 14000 gives
		// 10000 < 11000, so it exits. On a restart at 15500, 14000 < 12500 is false, so the screen
		// stays up. With no stored value the default 0 always passes.
		if (!bootFixApplied) {
			bootFixApplied = true;
			long lastExec = PreferenceUtils.getLong("onBootKioskModeFixExecuted", 0L);
			if (lastExec < new Date().getTime() - 3000) { // last run more than 3 seconds ago?
				PreferenceUtils.putLong("onBootKioskModeFixExecuted", new Date().getTime());
				System.exit(0);
			}
		}
	}
}
