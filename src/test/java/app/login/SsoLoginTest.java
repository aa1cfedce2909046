package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.obrolio.entities.LoginData;
import com.obrolio.entities.SsoUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.auth.LoginClient;
import app.callback.AuthCallback;
import testsupport.StandIns;

/**
 * SSO login with user and password or an NFC token, and the password-reset call without a reachable SSO,
 * against the SSO stand-in (stubs/server, users in stubs/server/data/users.json) that the test
 * command starts. The reset from the login screen: com.obrolio.widgets.PasswordResetAndOfflineLoginTest.
 */
@RunWith(RobolectricTestRunner.class)
public class SsoLoginTest {

    private final List<Object> results = new ArrayList<>();
    private final List<String> markers = new ArrayList<>();

    private final AuthCallback callback = new AuthCallback() {
        @Override
        public <T> void processFinish(T output) {
            results.add(output);
        }

        @Override
        public <T> void processFinish(T output, String marker) {
            results.add(output);
            markers.add(marker);
        }
    };

    /** The last login the SSO stand-in recorded. */
    private static JSONObject lastLogin() throws Exception {
        java.util.List<JSONObject> logins = StandIns.records("sso-login");
        return logins.get(logins.size() - 1);
    }

    private void run(AsyncTask task, Object... args) throws Exception {
        task.execute(args);
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void logsInWithUserAndPassword() throws Exception {
        run(new SsoLoginTask(SsoLoginTask.LoginMode.USERPASS, callback, 1), new LoginData("anna", "Anna-2026!", null));

        SsoUser user = (SsoUser) results.get(0);
        assertTrue(user.getTicket().startsWith("ST-"));
        assertEquals(Long.valueOf(1001), user.getUserId());
        assertEquals("anna", lastLogin().getString("username"));
        assertEquals("0", lastLogin().getString("code"));
    }

    @Test
    public void aWrongPasswordComesBackAsFail() throws Exception {
        run(new SsoLoginTask(SsoLoginTask.LoginMode.USERPASS, callback, 1), new LoginData("anna", "guess", null));

        SsoUser user = (SsoUser) results.get(0);
        assertEquals(LoginClient.failValue, user.getError());
        assertTrue(user.getErrorDescription(), user.getErrorDescription().startsWith("wrong credentials"));
        // the right password still gets through (and ends the count of failed attempts)
        assertEquals("0", LoginClient.login(new SsoUser(), new LoginData("anna", "Anna-2026!", null)).getCode());
    }

    @Test
    public void logsInWithAnNfcToken() throws Exception {
        run(new SsoLoginTask(SsoLoginTask.LoginMode.NFC, callback, 2), new LoginData(null, null, "04A1B2C3D4E5F6"));

        assertTrue(((SsoUser) results.get(0)).getTicket().startsWith("ST-"));
        assertEquals(Long.valueOf(1001), ((SsoUser) results.get(0)).getUserId());
        assertEquals("04A1\u2026", lastLogin().getString("nfc"));
    }

    @Test
    public void anUnreachableSsoGivesNoResult() throws Exception {
        String sso = System.getProperty("obrolio.sso.url");
        System.setProperty("obrolio.sso.url", "https://127.0.0.1:1/sso/");
        try {
            assertNull(LoginClient.resetPassword(new SsoUser(), new LoginData("anna", null, null)));
        } finally {
            if (sso == null) System.clearProperty("obrolio.sso.url");
            else System.setProperty("obrolio.sso.url", sso);
        }
    }
}
