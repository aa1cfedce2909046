package com.obrolio.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.database.schema.OfflineEmail;
import app.database.schema.OfflineEmailDao;
import app.database.schema.UserRepository;
import testsupport.StandIns;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The e-mail service sends the queued e-mails through the backend, logged in as their user;
 * against the SSO and backend stand-ins (stubs/server, user emma of data/users.json) that the test
 * command starts.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailServiceTest {

    @Before
    public void setUp() throws Exception {
        // The app database outlives a single test: the user may be saved already.
        if (UserRepository.getUserById("1006") == null) {
            UserRepository.insertUser("1006", "emma", "Emma-2026!", null, "{}", null);
        }
    }

    /** The mails with the given subject that the backend stand-in received. */
    private static List<JSONObject> receivedMails(String subject) throws Exception {
        List<JSONObject> mails = StandIns.records("mail");
        mails.removeIf(r -> r.optJSONObject("mail") == null || !subject.equals(r.optJSONObject("mail").optString("subject")));
        return mails;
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
        // both reached the backend as emma (logged in with her saved password); it took the first
        List<JSONObject> accepted = receivedMails("Delivery 1 " + id);
        List<JSONObject> refusedThere = receivedMails("Delivery 2 " + id);
        assertEquals(1006, accepted.get(0).getInt("userId"));
        assertTrue(accepted.get(0).getBoolean("accepted"));
        assertEquals("max@example.org", accepted.get(0).getJSONObject("mail").getJSONArray("to").getString(0));
        assertFalse(refusedThere.get(0).getBoolean("accepted"));
    }
}
