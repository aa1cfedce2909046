package com.obrolio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.LinearLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

import com.obrolio.R;
import com.obrolio.layout.LayoutTestSupport;
import com.obrolio.layout.TestAppSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The kiosk home lists the deployed apps (not "$defaultApp"), each with its icon and name, and opens the
 * settings, where the kiosk switch asks for what kiosk mode needs.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskHomeTest {

    @Test
    public void kioskHomeListsTheDeployedApps() throws Exception {
        LayoutTestSupport.startProgram();
        TestAppSupport.deploy("tasks");
        // an icon only in a drawable folder of another density is still found
        java.io.File ldpi = app.storage.AppDirectories.INSTANCE.getAppFolder(new com.obrolio.entities.ObrolioApp("tasks")).childFolder("drawable-ldpi");
        assertEquals(true, ldpi.mkdirs());
        java.nio.file.Files.copy(app.storage.AppDirectories.INSTANCE.getAppFolder(new com.obrolio.entities.ObrolioApp("$defaultApp"))
                .childFolder("drawable-mdpi").childFile("appIcon.png").toPath(), new java.io.File(ldpi, "appIcon.png").toPath());
        assertEquals(new java.io.File(ldpi, "appIcon.png").getAbsolutePath(), app.resources.cache.ResourcePaths.findDrawablePath("tasks", "@drawable/appIcon"));
        // The kiosk ends the process once on its first resume after boot and is started again; this is the
        // second start.
        app.util2.PreferenceUtils.putLong("onBootKioskModeFixExecuted", System.currentTimeMillis());
        KioskActivity kiosk = Robolectric.buildActivity(KioskActivity.class).setup().get();
        LinearLayout apps = kiosk.findViewById(R.id.llApps);
        assertEquals(1, apps.getChildCount());
        // the app's icon, or the default app's "appIcon" when it has none
        assertNotNull(((ImageView) apps.getChildAt(0).findViewById(R.id.ivAppIcon)).getDrawable());
        // its settings icon -> the settings; the kiosk switch first asks, in words, for access to the usage data
        kiosk.findViewById(R.id.ivSettings).performClick();
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class,
                org.robolectric.Shadows.shadowOf(kiosk).getNextStartedActivity()).setup().get();
        LayoutTestSupport.idle(100);
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings))
                .findPreference("PREF_KEY_KIOSK_MODE").performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(LayoutTestSupport.text("@string/$msgBoxPermissionUsage"), message.getText().toString());
    }
}
