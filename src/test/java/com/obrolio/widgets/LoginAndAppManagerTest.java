package com.obrolio.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.obrolio.layout.LayoutTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.auth.DeviceSerial;
import app.util2.PreferenceUtils;
import testsupport.StandIns;

/**
 * From the program's start, as a user types and taps (backend, SSO and sync stand-ins): ben logs in, the app
 * manager lists his two apps, "Install" deploys each of them, and tapping one opens it on its start screen. An
 * APK app (hugo's timesheets) installs from the store the OTA repository names (OTA stand-in): Google Play's page.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginAndAppManagerTest {

    @Test
    public void benInstallsBothOfHisAppsAndOpensOne() throws Exception {
        AppManagerTestSupport ben = new AppManagerTestSupport();
        ben.screen = LayoutTestSupport.startProgram();
        ben.type("ben@acme.example", "Ben-2026!");
        GnAppManager manager = ben.find(GnAppManager.class);
        // ben has not accepted the terms of use yet (data/users.json): he accepts them in the dialog the login shows.
        if (LayoutTestSupport.waitFor(() -> terms() != null, 20000)) {
            terms().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        assertTrue(LayoutTestSupport.waitFor(() -> ben.movedOn() && manager.getAdapter().getCount() == 2, 30000));
        // the typed login data stays on the activity for its re-logins and device updates
        assertEquals("ben@acme.example", ben.screen.getLoginData().getUsername());

        AppManagerTestSupport.install(manager, "Demo deliveries");
        AppManagerTestSupport.install(manager, "Inventory");
        ben.open(manager, "Inventory");
        assertEquals("Stock", ben.find(GnTextView.class).getText().toString());
    }

    @Test
    public void hugoInstallsHisApkAppFromItsStore() throws Exception {
        AppManagerTestSupport hugo = new AppManagerTestSupport();
        GnAppManager manager = hugo.logIn("hugo@acme.example", "Hugo-2026!");
        AppManagerTestSupport.tapInstall(manager, "Timesheets");
        assertEquals(LayoutTestSupport.text("@string/$appManagerInstallProgress"), AppManagerTestSupport.status(manager, "Timesheets"));

        assertTrue(LayoutTestSupport.waitFor(() -> shadowOf(hugo.screen).peekNextStartedActivity() != null, 30000));
        Intent store = shadowOf(hugo.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.obrolio.timesheets", store.getDataString());
        // the APK is not there yet: the row offers "Install" again
        assertTrue(LayoutTestSupport.waitFor(() -> "Install".equals(AppManagerTestSupport.status(manager, "Timesheets")), 10000));
    }

    @Test
    public void anInstallRefusedOffWifiIsNotReportedToTheServer() throws Exception {
        AppManagerTestSupport hugo = new AppManagerTestSupport();
        GnAppManager manager = hugo.logIn("hugo@acme.example", "Hugo-2026!");
        long installs = installsFromThisDevice("demo");
        // Wi-Fi only, while the device is on its mobile network: the tap is refused
        PreferenceUtils.putBoolean("PREF_KEY_WIFI_ONLY", true);
        AppManagerTestSupport.tapInstall(manager, "Demo deliveries");
        assertEquals("Install", AppManagerTestSupport.status(manager, "Demo deliveries"));
        // an install call would be on record within moments
        Thread.sleep(5000);
        assertEquals(installs, installsFromThisDevice("demo"));
    }

    /** The installs of an app from this device that the backend stand-in recorded (other tests' devices run beside it). */
    private static long installsFromThisDevice(String app) throws Exception {
        return StandIns.records("install").stream().filter(r -> app.equals(r.optString("appId"))
                && DeviceSerial.getSerial().equals(r.optJSONObject("query").optString("deviceSerialNumber"))).count();
    }

    /** The dialog showing the terms of use (data/users.json), if one shows. */
    private static AlertDialog terms() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && LayoutTestSupport.dump(dialog.getWindow().getDecorView(), "").contains("Terms of use"))
                return (AlertDialog) dialog;
        }
        return null;
    }
}
