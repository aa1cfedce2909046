package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.ObrolioApp;
import com.talrovik.ag.storage.api.forms.AgUserAndroid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.auth.LoginClient;
import app.callback.AuthCallback;
import com.obrolio.entities.LoginData;
import com.obrolio.entities.SsoUser;
import testsupport.StandIns;

/**
 * The second half of a login: the AG user fetched with the SSO ticket and handed to the LayoutActivity, from
 * the backend stand-in (stubs/server) that the test command starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AgUserFetchTest {

    private LayoutActivity activity;
    private final List<Object> users = new ArrayList<>();

    private final AuthCallback callback = new AuthCallback() {
        @Override
        public <T> void processFinish(T output) {
            users.add(output);
        }

        @Override
        public <T> void processFinish(T output, String marker) {
            users.add(output);
        }
    };

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(LayoutActivity.class).setup().get();
        ObrolioLauncherApplication.getInstance().setCurrentApp(new ObrolioApp("$defaultApp"));
    }

    private void fetch(String path, String ticket) throws Exception {
        UserLoginTask task = new UserLoginTask(callback, 1, ticket, true);
        task.execute(StandIns.url(path));
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fetchesTheAgUserWithTheTicket() throws Exception {
        String ticket = LoginClient.login(new SsoUser(), new LoginData("anna", "Anna-2026!", null)).getTicket();
        fetch("api/ag/user?launcherVersion=1", ticket);

        AgUserAndroid user = (AgUserAndroid) users.get(0);
        assertEquals("1001", user.getUserId());
        assertEquals("acme", user.getCompany());
        // anna's apps and the sync session the backend opened for her
        assertEquals("demo", user.getApplications().get(0).getName());
        assertTrue(user.getReplicationDetails().getUrl().endsWith("/system"));
    }

    @Test
    public void aDeniedUserWithNoLoginToRepeatIsTheErrorSentinel() throws Exception {
        fetch("api/ag/user?launcherVersion=1", "ST-not-handed-out");

        // 401 and no login data on the LayoutActivity: no new login, no retry
        AgUserAndroid user = (AgUserAndroid) users.get(0);
        assertNull(user.getUserId());
        assertEquals("Err", user.getCompany());
    }
}
