package com.obrolio.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.layout.LayoutTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** G9: the start screen's login widget logs in against the SSO/backend stand-ins and the app manager lists the user's apps. */
@RunWith(RobolectricTestRunner.class)
public class LoginAndAppManagerTest {

    @Test
    public void loginShowsTheUsersAppsInTheAppManager() throws Exception {
        LayoutActivity activity = LayoutTestSupport.startProgram();

        GnLogin login = LayoutTestSupport.find(activity.getWindow().getDecorView(), GnLogin.class);
        GnAppManager manager = LayoutTestSupport.find(activity.getWindow().getDecorView(), GnAppManager.class);
        assertNotNull(login);
        login.etUserName.getEditText().setText("anna@acme.example");
        login.etPassword.getEditText().setText("Anna-2026!");
        login.bLogin.performClick();

        assertTrue(LayoutTestSupport.waitFor(() -> activity.getAgUser().getUserId() != null, 20000));
        // the typed login data stays on the activity for its re-logins and device updates
        assertEquals("anna@acme.example", activity.getLoginData().getUsername());
        manager.refreshApps();
        assertTrue(manager.getAdapter().getCount() > 0);
    }
}
