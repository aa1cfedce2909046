package com.obrolio.activities;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.obrolio.R;
import com.obrolio.layout.LayoutTestSupport;
import com.obrolio.layout.TestAppSupport;
import com.obrolio.widgets.AppManagerTestSupport;
import com.obrolio.widgets.GnAppManager;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Hugo's app "timesheets" has moved to its own APK (stubs/server/data/apps/timesheets/app.json) after he had
 * installed it as a zip; tapping it in the app manager opens the migrate screen, which names the app.
 */
@RunWith(RobolectricTestRunner.class)
public class MigrateToApkTest {

    @Test
    public void tappingAnAppThatMovedToItsApkOpensTheMigrateScreen() throws Exception {
        AppManagerTestSupport hugo = new AppManagerTestSupport();
        GnAppManager manager = hugo.logIn("hugo@acme.example", "Hugo-2026!");
        // as its install had deployed it while it was a zip app
        TestAppSupport.deploy("timesheets", Paths.get("stubs/server/data/apps/timesheets/configset"));

        MigrateToApkActivity screen = (MigrateToApkActivity) hugo.tap(manager, "Timesheets", MigrateToApkActivity.class);
        assertEquals(String.format(LayoutTestSupport.text("@string/$migrateToApkTitleGoogle"), "Timesheets"),
                ((TextView) screen.findViewById(R.id.migrateToApkText)).getText().toString());
        assertEquals(LayoutTestSupport.text("@string/$migrateToApkButtonProceed"),
                ((TextView) screen.findViewById(R.id.migrateToApkButton)).getText().toString());
    }
}
