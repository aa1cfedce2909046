package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.obrolio.entities.LoginData;
import com.obrolio.entities.SsoUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.auth.LoginClient;
import app.callback.AuthCallback;
import testsupport.LoopbackHttps;

/** H1 and H2: SSO login with user and password or an NFC token, password reset and ticket check. */
@RunWith(RobolectricTestRunner.class)
public class SsoLoginTest {

    private static final String OK_STATUS = "{\"loginStatus\":{\"code\":\"0\",\"error\":\"none\",\"errorDescription\":\"\","
            + "\"userId\":42,\"username\":\"anna\",\"ticket\":\"T-42\",\"role\":\"user\",\"passwordDaysLeft\":30,"
            + "\"minSecurity\":false,\"obrolioGtcAccepted\":true,\"accStatus\":\"active\"}}";
    private static final String FAIL_STATUS = "{\"loginStatus\":{\"code\":\"1\",\"error\":\"fail\",\"errorDescription\":\"wrong password\","
            + "\"userId\":-1,\"username\":\"anna\",\"ticket\":\"\",\"role\":\"\",\"passwordDaysLeft\":0,"
            + "\"minSecurity\":false,\"obrolioGtcAccepted\":false,\"accStatus\":\"\"}}";

    private LoopbackHttps sso;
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

    @Before
    public void startSso() throws Exception {
        sso = LoopbackHttps.start((method, target, body) -> {
            if (target.endsWith("/login.json")) {
                return new LoopbackHttps.Answer(200, body.contains("\"secret\"") ? OK_STATUS : FAIL_STATUS);
            }
            if (target.endsWith("/loginNfc.json")) {
                return new LoopbackHttps.Answer(200, body.equals("04A1B2C3") ? OK_STATUS : FAIL_STATUS);
            }
            if (target.endsWith("/reset_password.json")) {
                return new LoopbackHttps.Answer(200, "{\"status\":{\"code\":\"0\",\"error\":\"none\",\"data\":\"mail sent\"}}");
            }
            if (target.endsWith("/checkticket.json")) {
                return new LoopbackHttps.Answer(200, "{\"checkTicketStatus\":{\"code\":\"0\",\"error\":\"none\","
                        + "\"errorDescription\":\"\",\"userId\":42}}");
            }
            return new LoopbackHttps.Answer(404, "");
        });
        System.setProperty("obrolio.sso.url", sso.baseUrl() + "sso/");
    }

    @After
    public void stopSso() {
        sso.stop();
        System.clearProperty("obrolio.sso.url");
    }

    private void run(AsyncTask task, Object... args) throws Exception {
        task.execute(args);
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void logsInWithUserAndPassword() throws Exception {
        run(new SsoLoginTask(SsoLoginTask.LoginMode.USERPASS, callback, 1), new LoginData("anna", "secret", null));

        SsoUser user = (SsoUser) results.get(0);
        assertEquals("T-42", user.getTicket());
        assertEquals(Long.valueOf(42), user.getUserId());
        assertTrue(sso.requests.get(0).startsWith("POST /sso/login.json"));
        assertTrue(sso.requests.get(0).contains("\"username\":\"anna\""));
    }

    @Test
    public void aWrongPasswordComesBackAsFail() throws Exception {
        run(new SsoLoginTask(SsoLoginTask.LoginMode.USERPASS, callback, 1), new LoginData("anna", "guess", null));

        SsoUser user = (SsoUser) results.get(0);
        assertEquals(LoginClient.failValue, user.getError());
        assertEquals("wrong password", user.getErrorDescription());
    }

    @Test
    public void logsInWithAnNfcToken() throws Exception {
        run(new SsoLoginTask(SsoLoginTask.LoginMode.NFC, callback, 2), new LoginData(null, null, "04A1B2C3"));

        assertEquals("T-42", ((SsoUser) results.get(0)).getTicket());
        assertTrue(sso.requests.get(0).startsWith("POST /sso/loginNfc.json 04A1B2C3"));
    }

    @Test
    public void resetsAPasswordAndChecksATicket() throws Exception {
        run(new SsoPasswordResetTask(callback, 3), new LoginData("anna", null, null));

        assertEquals("0", ((SsoUser) results.get(0)).getCode());
        assertEquals("CALLBACK_RESET_SSO_PW", markers.get(0));

        SsoUser ticketUser = new SsoUser();
        ticketUser.setTicket("T-42");
        SsoUser checked = LoginClient.checkTicket(null, ticketUser);
        assertEquals(Long.valueOf(42), checked.getUserId());
    }

    @Test
    public void anUnreachableSsoGivesNoResult() throws Exception {
        System.setProperty("obrolio.sso.url", "https://127.0.0.1:1/sso/");
        assertNull(LoginClient.resetPassword(new SsoUser(), new LoginData("anna", null, null)));
    }
}
