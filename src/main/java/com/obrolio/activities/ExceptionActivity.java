/*
 * Reports a crash that happened earlier in the app. onCreate restores the pre-crash app from the
 * extras and logs the captured logcat text. It then reads the automatic-crashes preference. When
 * that preference is true or unset, it shows a one-button notice and queues the stack trace as an
 * email report at once. Otherwise it shows a two-button dialog whose Send button emails the report
 * before finishing. Both dialogs carry a checkbox that writes the same preference, so the choice
 * decides which path the next crash takes.
 */
package com.obrolio.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.R;
import com.obrolio.entities.ObrolioApp;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textview.MaterialTextView;

import app.log.AppLogger;

import app.resources.cache.ResourceManager;

import app.util2.PreferenceUtils;
import app.util2.CrashReporter;
import app.util2.DialogManager;

/**
 * Shown after a crash. It reads the extras "beforeCrashObrolioAppId", "bugReportLogCat" and
 * "bugReportStackTrace", then either queues the report by itself or asks the user whether to send
 * it.
 */
public class ExceptionActivity extends Activity {
	private static final String TAG = ExceptionActivity.class.getName();

	/**
	 * Inflates the shared dialog content and hides the layout's own title and message views,
	 * because the dialog supplies its own. The checkbox is wired to the automatic-crashes
	 * preference.
	 */
	private ViewGroup buildDialogView() {
		ViewGroup dialogView = (ViewGroup) getLayoutInflater().inflate(R.layout.exception_dialog, null, false);

		((MaterialTextView) dialogView.findViewById(R.id.title)).setVisibility(View.GONE);
		((MaterialTextView) dialogView.findViewById(R.id.message)).setVisibility(View.GONE);

		MaterialCheckBox cb = dialogView.findViewById(R.id.dialogCheckbox);
		// The box is checked when the key holds true or is missing, matching onCreate, which
		// treats a missing key as automatic.
		if (PreferenceUtils.getBoolean("PREF_KEY_AUTOMATIC_CRASHES", Boolean.TRUE)
		)
			cb.setChecked(true);
		cb.setText(ResourceManager.getInstance().getStringForApp("@string/$inSettingsAutomaticCrashesTitle"));
		// Each toggle is written to the preference immediately, so the new value is kept however
		// the dialog is closed.
		cb.setOnCheckedChangeListener(ExceptionActivity::onAutomaticCrashesChanged);

		return dialogView;
	}

	private static void onAutomaticCrashesChanged(CompoundButton buttonView, boolean isChecked) {
		PreferenceUtils.putBoolean("PREF_KEY_AUTOMATIC_CRASHES", isChecked);
	}


	/*
	 * APP EVENTS
	 */
	private void closeOnOk(DialogInterface dialog, int which) {
		finish();
	}

	/**
	 * Sends the stack trace immediately rather than queueing it, because the user picked Send. The
	 * activity finishes afterwards.
	 */
	private void sendReportAndFinish(Bundle b, DialogInterface dialog, int which) {
		CrashReporter.sendBugReportByEmail(ResourceManager.getInstance().getStringForApp("@string/$emailBugReportErrorSubject"),
				b.getString("bugReportStackTrace"));
		finish();
	}

	private void closeOnDontSend(DialogInterface dialog, int which) {
		finish();
	}


	/*
	 * ACTIVITY EVENTS
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The extras are read before the try so that the catch block can still queue the stack
		// trace.
		Bundle b = getIntent().getExtras();
		try {
			super.onCreate(savedInstanceState);
			// Restores the app that was active before the crash, as named by the extra, before the
			// dialogs are built.
			ObrolioLauncherApplication.getInstance().setObrolioApp(new ObrolioApp(b.getString("beforeCrashObrolioAppId")));
			AppLogger.log(AppLogger.LogGroup.ACTIVITY, TAG, "onCreate()");
			ObrolioLauncherApplication.setAppContext(this);

			AppLogger.log(AppLogger.LogGroup.EXCEPTION, TAG, b.getString("bugReportLogCat"));

			// A missing key counts as true, so a crash with no saved choice takes the automatic
			// path.
			if (PreferenceUtils.getBoolean("PREF_KEY_AUTOMATIC_CRASHES", Boolean.TRUE)) {
				DialogManager.INSTANCE.showDialogWithButton(DialogManager.DialogType.ERROR, ResourceManager.getInstance().getStringForApp("@string/$msgBoxAutomaticErrorTitle"),
						ResourceManager.getInstance().getStringForApp("@string/$msgBoxAutomaticErrorMessage"),
						ResourceManager.getInstance().getStringForApp("@string/$msgBoxAutomaticErrorButton"), (dialog, which) -> closeOnOk(dialog, which), buildDialogView());
				// The report is queued right after the notice is shown, without waiting for OK.
				// closeOnOk only finishes the activity.
				CrashReporter.queueBugReportEmail(ResourceManager.getInstance().getStringForApp("@string/$emailBugReportErrorSubject"),
						b.getString("bugReportStackTrace"));
			} else {
				DialogManager.INSTANCE.showDialogWithTwoButtons(DialogManager.DialogType.ERROR, ResourceManager.getInstance().getStringForApp("@string/$msgBoxManualErrorTitle"),
						ResourceManager.getInstance().getStringForApp("@string/$msgBoxManualErrorMessage"),
						ResourceManager.getInstance().getStringForApp("@string/$msgBoxManualErrorSend"), (dialog, which) -> sendReportAndFinish(b, dialog, which),
						ResourceManager.getInstance().getStringForApp("@string/$msgBoxManualErrorDontSend"), (dialog, which) -> closeOnDontSend(dialog, which),
						buildDialogView());
			}
		}
		catch (Exception ex) {
			// If anything above fails, this falls back to the automatic behaviour and queues the
			// report whatever the preference says.
			AppLogger.log(AppLogger.LogGroup.EXCEPTION, TAG, "Exception in exception activity! Sending problem which happened automatically.");
			ex.printStackTrace();
			CrashReporter.queueBugReportEmail(ResourceManager.getInstance().getStringForApp("@string/$emailBugReportErrorSubject"), b.getString("bugReportStackTrace"));
			// finish is wrapped on its own so that a second failure here is only printed and does
			// not escape onCreate.
			try {
				finish();
			}
			catch (Exception ex2) {
				ex2.printStackTrace();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppLogger.log(AppLogger.LogGroup.ACTIVITY, TAG, "onDestroy()");
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppLogger.log(AppLogger.LogGroup.ACTIVITY, TAG, "onPause()");
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppLogger.log(AppLogger.LogGroup.ACTIVITY, TAG, "onResume()");
	}
}
