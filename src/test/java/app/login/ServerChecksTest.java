package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.auth.DeviceSerial;
import app.auth.EulaService;
import app.auth.LoginClient;
import app.callback.HostCheckCallback;
import app.util2.PreferenceUtils;
import com.obrolio.entities.LoginData;
import com.obrolio.entities.SsoUser;
import com.obrolio.layout.LayoutTestSupport;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.widgets.GnServerStatus;
import testsupport.StandIns;

/**
 * The EULA decision, the host check and the device serial, against the SSO, backend and IMEI-service
 * stand-ins (stubs/server) that the test command starts.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerChecksTest {

    private final List<Integer> checked = new ArrayList<>();

    private static SsoUser login(String user, String password) {
        return LoginClient.login(new SsoUser(), new LoginData(user, password, null));
    }

    /** The EULA decisions the SSO stand-in recorded for a user. */
    private static long eulaRecords(long userId, boolean accepted) throws Exception {
        return StandIns.records("eula").stream()
                .filter(r -> r.optLong("userId") == userId && r.optBoolean("accepted") == accepted).count();
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private final HostCheckCallback hostCallback = new HostCheckCallback() {
        @Override
        public void onHostChecked(Integer serverResponseCode) {
            checked.add(serverResponseCode);
        }

        @Override
        public void isFollowUpCheck(Integer serverResponseCode) {
            checked.add(-serverResponseCode);
        }
    };

    @Test
    public void acceptedEulaIsSentAndRemembered() throws Exception {
        SsoUser anna = login("anna", "Anna-2026!");
        long before = eulaRecords(1001, true);
        EulaService.sendEulaConfirmation("anna", anna.getUserId(), anna.getTicket(), true);
        waitFor(() -> "confirmed".equals(PreferenceUtils.getString("xymlanna", null)));

        assertEquals("confirmed", PreferenceUtils.getString("xymlanna", null));
        assertEquals(before + 1, eulaRecords(1001, true));
    }

    @Test
    public void declinedEulaIsSentButNotRemembered() throws Exception {
        SsoUser ben = login("ben", "Ben-2026!");
        long before = eulaRecords(1002, false);
        EulaService.sendEulaConfirmation("ben", ben.getUserId(), ben.getTicket(), false);
        waitFor(() -> {
            try {
                return eulaRecords(1002, false) > before;
            } catch (Exception e) {
                return false;
            }
        });
        Thread.sleep(200);

        assertEquals(before + 1, eulaRecords(1002, false));
        assertEquals(null, PreferenceUtils.getString("xymlben", null));
    }

    @Test
    public void hostCheckPingsTheBackend() throws Exception {
        HostCheckTask task = new HostCheckTask(null, hostCallback, false);
        task.execute();
        task.get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Integer.valueOf(200), checked.get(0));
    }

    @Test
    public void unreachableHostIsNotFound() throws Exception {
        String backend = System.getProperty("obrolio.backend.url");
        System.setProperty("obrolio.backend.url", "https://127.0.0.1:1/");
        try {
            HostCheckTask task = new HostCheckTask(null, hostCallback, true);
            task.execute();
            task.get();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            if (backend == null) System.clearProperty("obrolio.backend.url");
            else System.setProperty("obrolio.backend.url", backend);
        }

        assertEquals(Integer.valueOf(-404), checked.get(0));
    }

    @Test
    public void serverStatusWithoutIntervalChecksOnce() {
        GnServerStatus status = LayoutTestSupport.find(new XmlLayoutInflater(LayoutTestSupport.startProgram()).inflateFromString("status.xml",
                "<LinearLayout xmlns:android=\"http://schemas.android.com/apk/res/android\" android:id=\"@+id/statusScreen\""
                        + " android:layout_width=\"match_parent\" android:layout_height=\"match_parent\">"
                        + "<com.obrolio.widgets.GnServerStatus android:id=\"@+id/status\" android:layout_width=\"wrap_content\" android:layout_height=\"wrap_content\"/>"
                        + "</LinearLayout>"), GnServerStatus.class);
        status.setupWidget();
        status.repRunnable.run();

        // no gn attribute sets an interval, so the check is not posted again
        assertFalse(status.serverCheckHandler.hasCallbacks(status.repRunnable));
    }

    @Test
    public void serialComesFromTheImeiService() throws Exception {
        PreferenceUtils.putString("PREF_KEY_IMEI_SERVICE", StandIns.url("imei-service/"));
        List<String> serials = new ArrayList<>();
        new DeviceSerial((Bundle output) -> serials.add(output.getString("ASYNC_SERIAL"))).requestSerialFromService();
        waitFor(() -> !serials.isEmpty());

        // the service hands each device one serial of 15 digits starting with 273, and records it
        assertEquals(15, serials.get(0).length());
        assertTrue(serials.get(0).startsWith("273"));
        JSONObject issued = StandIns.records("imei").stream()
                .filter(r -> serials.get(0).equals(r.optString("serial"))).findFirst().orElse(null);
        assertEquals("aos", issued.getString("os"));
        assertTrue(DeviceSerial.isValidSerial(serials.get(0)));
        assertTrue(!DeviceSerial.isValidSerial("123"));
    }
}
