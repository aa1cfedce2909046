package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.auth.DeviceSerial;
import app.auth.EulaService;
import app.callback.HostCheckCallback;
import app.util2.PreferenceUtils;
import testsupport.LoopbackHttps;

/** H3 EULA decision, H4 host check and H5 device serial, against loopback stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ServerChecksTest {

    private LoopbackHttps server;
    private final List<Integer> checked = new ArrayList<>();

    @Before
    public void start() throws Exception {
        server = LoopbackHttps.start((method, target, body) -> {
            if (target.endsWith("/api/ping")) {
                return new LoopbackHttps.Answer(200, "pong");
            }
            if (target.endsWith("/save_eula.json")) {
                return new LoopbackHttps.Answer(200, "{}");
            }
            if (target.contains("/mm/imei/create")) {
                return new LoopbackHttps.Answer(200, target.contains("imei=") ? "serial=273000000000042" : "");
            }
            return new LoopbackHttps.Answer(404, "");
        });
        System.setProperty("obrolio.backend.url", server.baseUrl());
        System.setProperty("obrolio.sso.url", server.baseUrl() + "sso/");
    }

    @After
    public void stop() {
        server.stop();
        System.clearProperty("obrolio.backend.url");
        System.clearProperty("obrolio.sso.url");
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
        EulaService.sendEulaConfirmation("anna", 42L, "T-42", true);
        waitFor(() -> "confirmed".equals(PreferenceUtils.getString("xymlanna", null)));

        assertEquals("confirmed", PreferenceUtils.getString("xymlanna", null));
        assertTrue(server.requests.get(0).startsWith("POST /sso/save_eula.json"));
    }

    @Test
    public void declinedEulaIsSentButNotRemembered() throws Exception {
        EulaService.sendEulaConfirmation("ben", 43L, "T-43", false);
        waitFor(() -> !server.requests.isEmpty());
        Thread.sleep(200);

        assertEquals(null, PreferenceUtils.getString("xymlben", null));
    }

    @Test
    public void hostCheckPingsTheBackend() throws Exception {
        HostCheckTask task = new HostCheckTask(null, hostCallback, false);
        task.execute();
        task.get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Integer.valueOf(200), checked.get(0));
        assertTrue(server.requests.get(0).startsWith("GET /api/ping"));
    }

    @Test
    public void unreachableHostIsNotFound() throws Exception {
        System.setProperty("obrolio.backend.url", "https://127.0.0.1:1/");
        HostCheckTask task = new HostCheckTask(null, hostCallback, true);
        task.execute();
        task.get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Integer.valueOf(-404), checked.get(0));
    }

    @Test
    public void serialComesFromTheImeiService() throws Exception {
        PreferenceUtils.putString("PREF_KEY_IMEI_SERVICE", server.baseUrl() + "imei-service/");
        List<String> serials = new ArrayList<>();
        new DeviceSerial((Bundle output) -> serials.add(output.getString("ASYNC_SERIAL"))).requestSerialFromService();
        waitFor(() -> !serials.isEmpty());

        assertEquals("273000000000042", serials.get(0));
        assertTrue(DeviceSerial.isValidSerial(serials.get(0)));
        assertTrue(!DeviceSerial.isValidSerial("123"));
    }
}
