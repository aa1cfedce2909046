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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.callback.AuthCallback;
import testsupport.LoopbackHttps;

/** H1, second half: the AG user fetched with the SSO ticket and handed to the LayoutActivity. */
@RunWith(RobolectricTestRunner.class)
public class AgUserFetchTest {

    private LoopbackHttps backend;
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
        backend = LoopbackHttps.start((method, target, body) -> target.contains("denied")
                ? new LoopbackHttps.Answer(200, "access denied")
                : new LoopbackHttps.Answer(200, "{\"id\":\"u-42\",\"userId\":\"42\",\"company\":\"Lager GmbH\"}"));
        activity = Robolectric.buildActivity(LayoutActivity.class).setup().get();
        ObrolioLauncherApplication.getInstance().setCurrentApp(new ObrolioApp("$defaultApp"));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private void fetch(String path) throws Exception {
        UserLoginTask task = new UserLoginTask(callback, 1, "T-42", true);
        task.execute(backend.baseUrl() + path);
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fetchesTheAgUserWithTheTicket() throws Exception {
        fetch("api/ag/user?launcherVersion=1");

        AgUserAndroid user = (AgUserAndroid) users.get(0);
        assertEquals("42", user.getUserId());
        assertEquals("Lager GmbH", user.getCompany());
        assertTrue(backend.requests.get(0).startsWith("GET /api/ag/user?launcherVersion=1"));
    }

    @Test
    public void aDeniedUserIsNull() throws Exception {
        fetch("api/ag/user/denied");

        assertNull(users.get(0));
    }
}
