package com.obrolio.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.storage.ConfigurationSetDeployer;

import app.database.schema.LegacyUserMigration;
import app.security.UserMigrator;
import app.storage.AppDirectories;

/**
 * The launcher's entry: the launcher icon, the HOME screen, a shortcut or a notification start it, with the action
 * com.obrolio.OBROLIO_LAUNCH_ACTION and the app's folder id in EXTRA_TEXT. It moves legacy stored users over, makes
 * that app (or "$defaultApp") the current one, deploys "$defaultApp" from the assets the first time, and opens
 * LayoutActivity.
 */
public class StartActivity extends Activity {

    public static final String LAUNCH_ACTION = "com.obrolio.OBROLIO_LAUNCH_ACTION";
    public static final String DEFAULT_APP = "$defaultApp";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launch(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        launch(intent);
    }

    private void launch(Intent intent) {
        String appId = DEFAULT_APP;
        // The app manager names the app in "newRootPath"; shortcuts (LAUNCH_ACTION) and the restarts (MAIN) in EXTRA_TEXT.
        String named = intent == null ? null : intent.hasExtra("newRootPath") ? intent.getStringExtra("newRootPath") : intent.getStringExtra(Intent.EXTRA_TEXT);
        if (named != null) {
            appId = named;
        }
        // Users kept the old ways (in the preferences, with the old cipher) move into the user table once.
        LegacyUserMigration.migrateLegacyUsers();
        UserMigrator.INSTANCE.migrateEncryption();
        ObrolioApp app = new ObrolioApp(appId);
        if (DEFAULT_APP.equals(appId) && !AppDirectories.INSTANCE.getAppFolder(app).exists()) {
            ConfigurationSetDeployer.deployFromAssets(DEFAULT_APP, false);
        }
        ObrolioLauncherApplication.getInstance().setObrolioApp(app);
        startActivity(new Intent(this, LayoutActivity.class).setData(intent == null ? null : intent.getData()));
        finish();
    }
}
