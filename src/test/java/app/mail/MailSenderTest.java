package app.mail;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

import app.database.schema.OfflineEmail;
import testsupport.StandIns;

/**
 * Sending a bug-report e-mail over SMTP with MailSender, to the SMTP stand-in (stubs/server,
 * 127.0.0.1:2525, MailSender's default) that the test command starts; it records each mail.
 */
@RunWith(RobolectricTestRunner.class)
public class MailSenderTest {

    private static OfflineEmail bugReport(String recipient) {
        OfflineEmail email = new OfflineEmail();
        email.setEmailType(OfflineEmail.BUG_REPORT_EMAIL_TYPE);
        email.setRecipient(recipient);
        email.setSubject("Crash in Lager");
        email.setBody("<b>stack</b>");
        return email;
    }

    @Test
    public void bugReportGoesOutOverSmtp() throws Exception {
        OfflineEmail report = bugReport("support@example.org");
        report.setSubject("Crash in Lager " + UUID.randomUUID());
        JSONObject result = new MailSender().sendEmail(report);

        assertEquals("success", result.getString("type"));
        JSONObject mail = StandIns.records("smtp").stream()
                .filter(r -> report.getSubject().equals(r.optString("subject"))).findFirst().orElse(null);
        assertEquals("support@example.org", mail.getJSONArray("to").getString(0));
        assertEquals("<b>stack</b>", mail.getString("body"));
    }

    @Test
    public void anInvalidRecipientIsAFailure() throws Exception {
        JSONObject result = new MailSender().sendEmail(bugReport("not an address@@"));

        assertEquals("failure", result.getString("type"));
    }
}
