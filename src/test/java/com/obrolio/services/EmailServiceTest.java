package com.obrolio.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.database.schema.OfflineEmail;
import app.database.schema.OfflineEmailDao;
import app.database.schema.UserRepository;
import app.util2.PreferenceUtils;
import launcher.LauncherUrls;
import stubs.HttpsStandIn;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** I2: the e-mail service sends the queued e-mails through the backend, logged in as their user. */
@RunWith(RobolectricTestRunner.class)
public class EmailServiceTest {

    private HttpsStandIn server;

    @Before
    public void setUp() throws Exception {
        server = new HttpsStandIn();
        server.handle("/sso/login.json", (method, query, body, auth) -> body.contains("\"emma\"") && body.contains("\"secret-e\"")
                ? new Object[]{200, "{\"loginStatus\":{\"code\":\"0\",\"error\":\"\",\"errorDescription\":\"\",\"userId\":72,"
                        + "\"username\":\"emma\",\"ticket\":\"T-72\",\"role\":\"user\",\"passwordDaysLeft\":90,\"minSecurity\":false,"
                        + "\"obrolioGtcAccepted\":true,\"accStatus\":\"ACTIVE\"}}"}
                : new Object[]{200, "{\"loginStatus\":{\"code\":\"3\",\"error\":\"fail\",\"errorDescription\":\"wrong\",\"userId\":-1,"
                        + "\"username\":\"\",\"ticket\":\"\",\"role\":\"\",\"passwordDaysLeft\":0,\"minSecurity\":false,"
                        + "\"obrolioGtcAccepted\":false,\"accStatus\":\"\"}}"});
        // The backend accepts a mail with a valid recipient; otherwise it answers with a failure.
        server.handle("/api/mailSender/sendMail", (method, query, body, auth) -> !"T-72".equals(auth)
                ? new Object[]{401, "{\"code\":1001}"}
                : body.contains("@example.org")
                ? new Object[]{200, "{\"type\":\"success\"}"}
                : new Object[]{200, "{\"type\":\"failure\",\"exception\":\"no valid recipient\"}"});
        PreferenceUtils.putString(LauncherUrls.PREF_KEY_BACKEND_URL, server.baseUrl());
        PreferenceUtils.putString(LauncherUrls.PREF_KEY_SSO_URL, server.baseUrl() + "sso/");
        // The app database outlives a single test: the user may be saved already.
        if (UserRepository.getUserById("72") == null) {
            UserRepository.insertUser("72", "emma", "secret-e", null, "{}", null);
        }
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Set<String> unsentSubjects() {
        Set<String> subjects = new HashSet<>();
        for (Object o : OfflineEmailDao.getUnsentEmails()) subjects.add(((OfflineEmail) o).getSubject());
        return subjects;
    }

    @Test
    public void queuedEmailsAreSentAndAFailureIsKeptWithItsStatus() throws Exception {
        String id = Long.toString(System.nanoTime());
        long sent = OfflineEmailDao.insertEmail("Delivery 1 " + id, "<b>done</b>", "max@example.org", "", "", null, "emma", OfflineEmail.CUSTOMER_EMAIL_TYPE);
        long refused = OfflineEmailDao.insertEmail("Delivery 2 " + id, "body", "not-an-address", "", "", null, "emma", OfflineEmail.CUSTOMER_EMAIL_TYPE);
        assertTrue(unsentSubjects().contains("Delivery 1 " + id));
        assertTrue(unsentSubjects().contains("Delivery 2 " + id));

        ServiceController<EmailService> controller = Robolectric.buildService(EmailService.class).create().startCommand(0, 1);
        for (int i = 0; i < 100 && (unsentSubjects().contains("Delivery 1 " + id) || unsentSubjects().contains("Delivery 2 " + id)); i++) {
            Thread.sleep(100);
        }
        controller.destroy();

        // The accepted one is deleted; the refused one stays, marked with the server's answer, so
        // it is no longer queued.
        assertEquals(null, OfflineEmailDao.getEmail(sent));
        OfflineEmail kept = OfflineEmailDao.getEmail(refused);
        assertNotNull(kept);
        assertEquals("Delivery 2 " + id, kept.getSubject());
        assertFalse(unsentSubjects().contains("Delivery 2 " + id));
        assertTrue(server.requests.contains("POST /sso/login.json"));
        assertTrue(server.requests.stream().filter(r -> r.startsWith("POST /api/mailSender/sendMail")).count() >= 2);
    }
}
