package app.actions;

import static app.actions.ActionScreen.button;
import static app.actions.ActionScreen.edit;
import static app.actions.ActionScreen.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.SystemClock;

import androidx.appcompat.app.AlertDialog;

import com.obrolio.widgets.GnChronometer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

/** Dialogs, the chronometer, validators, device facts, maps and fingerprints from screen actions. */
@RunWith(RobolectricTestRunner.class)
public class ActionDeviceTest {

    @Test
    public void yesNoDialogWritesTheAnswerAndRunsTheYesEvent() throws Exception {
        ActionScreen s = ActionScreen.open(screen("start", edit("answer", "text", null), edit("after", "number", null),
                "<com.obrolio.widgets.GnButton android:id=\"@+id/ask\" android:text=\"ask\""
                        + " gn:act_setClick=\"[gn:act_showYesNoDialog]|[Continue?,Yes,No,answer]\""
                        + " gn:event_afterYesNoDialogYes=\"[gn:act_calculate]|[@+id/after,1]\""
                        + " android:layout_width=\"match_parent\" android:layout_height=\"wrap_content\"/>"));
        s.click("ask");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        s.idle();
        assertEquals("Yes", s.text("answer"));
        assertEquals(1.0, Double.parseDouble(s.text("after")), 0);
    }

    @Test
    public void chronometerStartsAndStops() throws Exception {
        ActionScreen s = ActionScreen.open(screen("start",
                "<com.obrolio.widgets.GnChronometer android:id=\"@+id/chrono\" android:layout_width=\"wrap_content\" android:layout_height=\"wrap_content\"/>",
                button("run", "[gn:act_startChrono]|[@+id/chrono]"), button("halt", "[gn:act_stopChrono]|[@+id/chrono]")));
        GnChronometer chrono = (GnChronometer) s.view("chrono");
        s.click("run");
        String started = chrono.getText().toString();
        // The chronometer reads the wall clock and refreshes once a second.
        Thread.sleep(1100);
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        String later = chrono.getText().toString();
        assertFalse(started.equals(later));
        s.click("halt");
        String stopped = chrono.getText().toString();
        Thread.sleep(1100);
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(stopped, chrono.getText().toString());
    }

    @Test
    public void validateScreenStopsOnAnEmptyRequiredField() throws Exception {
        ActionScreen s = ActionScreen.open(screen("start",
                "<com.obrolio.widgets.GnEditText android:id=\"@+id/name\" gn:s_sourceType=\"input\" gn:dataType=\"text\""
                        + " gn:act_validate=\"[name:RequiredValidator]\" android:layout_width=\"match_parent\" android:layout_height=\"wrap_content\"/>",
                edit("ok", "number", "0"),
                button("save", "[gn:act_if]|[[gn:act_validateScreen]|[] -- [gn:act_calculate]|[@+id/ok,1] :: [gn:act_calculate]|[@+id/ok,2]]")));
        s.click("save");
        assertEquals(2.0, Double.parseDouble(s.text("ok")), 0);
        ((com.obrolio.widgets.GnEditText) s.view("name")).getEditText().setText("Ada");
        s.idle();
        s.click("save");
        assertEquals(1.0, Double.parseDouble(s.text("ok")), 0);
    }

    /** The fingerprint actions stop and start the Wi-Fi scan of a fingerprint widget (it starts with the screen). */
    @Test
    public void fingerprintActionsStopAndStartTheWifiScan() throws Exception {
        ActionScreen s = ActionScreen.open(screen("start", edit("wifi", "text", null).replace("\"input\"", "\"wifi\""),
                button("off", "[gn:act_stopFingerprint]|[@+id/wifi]"), button("on", "[gn:act_startFingerprint]|[@+id/wifi]")));
        s.click("off");
        assertEquals(0, wifiScanReceivers());
        s.click("on");
        assertEquals(1, wifiScanReceivers());
    }

    /** Receivers of Wi-Fi scan results (no results are set: a Robolectric scan would then answer at once, forever). */
    private static long wifiScanReceivers() {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.intentFilter.hasAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)).count();
    }

    /** A position opens in a map app as a geo: link. */
    @Test
    public void gpsPositionOpensInAMapApp() throws Exception {
        ActionScreen s = ActionScreen.open(screen("start", edit("pos", "GPS", "52.52,13.405"),
                button("map", "[gn:act_openGPSWithExternalApp]|[@+id/pos]")));
        s.click("map");
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("geo:52.52,13.405?q=52.52,13.405()", view.getDataString());
    }

    /** A listener update for GPS while only a timer runs is skipped, and the chain goes on. */
    @Test
    public void listenerOfAServiceNotStartedIsSkipped() throws Exception {
        ActionScreen s = ActionScreen.open(screen("start", edit("pos", "GPS", null), edit("after", "number", null),
                button("go", "[gn:act_service]|[timer,t1;start] [gn:act_updateServiceListener]|[gps;@+id/pos]"
                        + " [gn:act_calculate]|[@+id/after,1]")));
        s.click("go");
        assertEquals(1.0, Double.parseDouble(s.text("after")), 0);
    }

    @Test
    public void batteryLevelGoesIntoANumberWidget() throws Exception {
        BatteryManager battery = (BatteryManager) RuntimeEnvironment.getApplication().getSystemService(Context.BATTERY_SERVICE);
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 73);
        ActionScreen s = ActionScreen.open(screen("start", edit("level", "number", null),
                button("go", "[gn:act_getAndroidBatteryLevel]|[@+id/level]")));
        s.click("go");
        assertEquals(73.0, Double.parseDouble(s.text("level")), 0);
        assertTrue(s.text("level") != null);
    }
}
