package app.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import app.database.schema.OfflineEmail;
import app.util2.PreferenceUtils;

/** H16: sending a bug-report e-mail over SMTP with MailSender, to an SMTP stand-in on the loopback. */
@RunWith(RobolectricTestRunner.class)
public class MailSenderTest {

    private ServerSocket smtp;
    private final StringBuilder received = new StringBuilder();

    @Before
    public void startSmtp() throws Exception {
        smtp = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread server = new Thread(() -> {
            try (Socket client = smtp.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                OutputStream out = client.getOutputStream();
                out.write("220 loopback SMTP\r\n".getBytes(StandardCharsets.US_ASCII));
                boolean data = false;
                String line;
                while ((line = in.readLine()) != null) {
                    synchronized (received) {
                        received.append(line).append('\n');
                    }
                    String reply = null;
                    if (data) {
                        if (line.equals(".")) {
                            data = false;
                            reply = "250 queued";
                        }
                    } else if (line.startsWith("EHLO") || line.startsWith("HELO")) {
                        reply = "250 loopback";
                    } else if (line.startsWith("DATA")) {
                        data = true;
                        reply = "354 go ahead";
                    } else if (line.startsWith("QUIT")) {
                        out.write("221 bye\r\n".getBytes(StandardCharsets.US_ASCII));
                        break;
                    } else {
                        reply = "250 ok";
                    }
                    if (reply != null) {
                        out.write((reply + "\r\n").getBytes(StandardCharsets.US_ASCII));
                        out.flush();
                    }
                }
            } catch (Exception ignored) {
            }
        });
        server.setDaemon(true);
        server.start();
        PreferenceUtils.putString("PREF_KEY_SMTP_HOST", "127.0.0.1");
        PreferenceUtils.putString("PREF_KEY_SMTP_PORT", String.valueOf(smtp.getLocalPort()));
    }

    @After
    public void stopSmtp() throws Exception {
        smtp.close();
    }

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
        JSONObject result = new MailSender().sendEmail(bugReport("support@example.org"));

        assertEquals("success", result.getString("type"));
        String dialogue;
        synchronized (received) {
            dialogue = received.toString();
        }
        assertTrue(dialogue.contains("RCPT TO:<support@example.org>"));
        assertTrue(dialogue.contains("Subject: Crash in Lager"));
    }

    @Test
    public void anInvalidRecipientIsAFailure() throws Exception {
        JSONObject result = new MailSender().sendEmail(bugReport("not an address@@"));

        assertEquals("failure", result.getString("type"));
    }
}
