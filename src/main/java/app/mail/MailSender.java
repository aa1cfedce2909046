/*
 * Delivers a stored offline email either through an HTTP mail API or over SMTP, chosen by the
 * email's type. sendEmail is the entry point. For customer or untyped emails it finds the sender's
 * stored session, or falls back to the signed-in SSO user, then logs in again to get a ticket. It
 * hands that ticket and the email to sendToServer, which posts buildJson's payload and the
 * attachments as multipart form data. Other types go to sendSmtp. Each sending method catches and
 * logs its own exceptions, so callers get a JSON result or null rather than an exception.
 */
package app.mail;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.LoginData;
import com.obrolio.entities.SsoUser;

import app.log.AppLogger;
import app.util2.PreferenceUtils;

import app.auth.LoginClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import launcher.LauncherUrls;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.database.schema.OfflineEmail;
import app.database.schema.UserSession;
import app.database.schema.UserRepository;

public class MailSender extends Authenticator {
    /**
     * Assigned in the static block at the end of the class and used as the tag for every log line
     * here.
     */
    private static final String LOG_TAG;

    public MailSender() {
    }

    /**
     * Builds the JSON part of the API request with subject, body and to, cc and bcc arrays taken
     * from comma-separated strings, trimming each address. String.split drops trailing empty
     * pieces, so "a@x,b@x," yields two entries. For cc and bcc an empty piece in the middle, as in
     * "a@x,,b@x", is also skipped, while the to list keeps it as an empty string. A null
     * recipient, cc or bcc string throws NullPointerException.
     */
    private static JSONObject buildJson(OfflineEmail offlineEmail) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("subject", offlineEmail.getSubject());
        json.put("body", offlineEmail.getBody());
        JSONArray toArray = new JSONArray();
        String[] tos = offlineEmail.getRecipient().split(",");
        String[] parts = tos;
        int count = tos.length;

        for(int i = 0; i < count; ++i) {
            String email = parts[i];
            toArray.put(email.trim());
        }

        json.put("to", toArray);
        JSONArray ccArray = new JSONArray();
        parts = offlineEmail.getCc().split(",");
        count = parts.length;

        for(int i = 0; i < count; ++i) {
            String email = parts[i];
            if(!email.equals("")) {
                ccArray.put(email.trim());
            }
        }

        json.put("cc", ccArray);
        JSONArray bccArray = new JSONArray();
        parts = offlineEmail.getBcc().split(",");
        count = parts.length;

        for(int i = 0; i < count; ++i) {
            String email = parts[i];
            if(!email.equals("")) {
                bccArray.put(email.trim());
            }
        }

        json.put("bcc", bccArray);
        return json;
    }

    /**
     * Posts one email to the mail API and returns the parsed JSON reply. It returns null for an
     * empty reply, a non-2xx status or any exception. The token is sent unchanged as the
     * Authorization header.
     */
    private static JSONObject sendToServer(String token, OfflineEmail email) {
        // Derives a new client from the shared one with 10-second connect and read timeouts, so
        // the shared client's own settings stay untouched.
        OkHttpClient client = ObrolioLauncherApplication.getHttpClient().newBuilder().connectTimeout(10L, TimeUnit.SECONDS).readTimeout(10L, TimeUnit.SECONDS).build();
        URL getUrl = null;

        try {
            // The email's request id goes in as the UUID query parameter, and the URL that
            // LauncherUrls.getMyConfig gives for this relative path becomes the endpoint.
            getUrl = new URL(LauncherUrls.getMyConfig("api/mailSender/sendMail?UUID=" + email.getRequestId()).getUrl());
            RequestBody jsonBody = RequestBody.create(buildJson(email).toString(), MediaType.parse("application/json; charset=utf-8"));
            MultipartBody.Builder mBuilder = new MultipartBody.Builder();
            mBuilder.setType(MultipartBody.FORM);
            // The JSON goes in a form part named email with no file name, so it is sent as a plain
            // field rather than as a file.
            mBuilder.addFormDataPart("email", (String)null, jsonBody);
            // Attachments map an upload file name to a local path, and the key becomes the
            // uploaded file name. Each existing file is added as a files[] part with no media
            // type, and paths that do not exist are skipped without a log line.
            if(email.getAttachments() != null && email.getAttachments().size() > 0) {
                Iterator keys = email.getAttachments().keySet().iterator();

                while(keys.hasNext()) {
                    String fileName = (String)keys.next();
                    String path = (String)email.getAttachments().get(fileName);
                    File file = new File(path);
                    if(file.exists()) {
                        mBuilder.addFormDataPart("files[]", fileName, RequestBody.create(file, (MediaType)null));
                    }
                }
            }

            MultipartBody multipartBody = mBuilder.build();
            // try-with-resources closes the response and its body on every return path below.
            try (Response response = client.newCall((new Request.Builder()).header("Authorization", token).header("Content-Type", "multipart/form-data").url(getUrl).post(multipartBody).build()).execute()) {
            if(response.isSuccessful()) {
                StringBuilder content = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.body().byteStream()));

                String text;
                // readLine strips line breaks, so the lines are concatenated; JSON does not need
                // them between tokens.
                while((text = reader.readLine()) != null) {
                    content.append(text);
                }

                try {
                    text = content.toString();
                    // An empty 2xx body counts as no result and gives null, the same as a failure.
                    if(text != null && !text.equals("")) {
                        JSONObject result = new JSONObject(text);
                        return result;
                    } else {
                        return null;
                    }
                } catch (Exception ex) {
                    AppLogger.log(AppLogger.LogGroup.CONNECTION, LOG_TAG, "1. sendEmailToVendorServer ERROR: " + getUrl.toString() + " | " + ex.getMessage() + "\n" + (ex.getCause() != null?ex.getCause().toString():""));
                    ex.printStackTrace();
                    return null;
                }
            } else {
                // For a non-2xx status the body is read only so it can be logged; the caller just
                // sees null.
                StringBuilder errorContent = new StringBuilder();

                String errorText;
                try {
                    BufferedReader errorReader = new BufferedReader(new InputStreamReader(response.body().byteStream()));

                    while((errorText = errorReader.readLine()) != null) {
                        errorContent.append(errorText);
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                    return null;
                }

                errorText = errorContent.toString();
                AppLogger.log(AppLogger.LogGroup.EXCEPTION, LOG_TAG, "2. sendEmailToVendorServer ERROR: " + errorText);
                return null;
            }
            }
        } catch (Exception e) {
            // Catches URL, request-building, JSON and network failures. String.valueOf prints
            // "null" here when the URL was never built.
            AppLogger.log(AppLogger.LogGroup.CONNECTION, LOG_TAG, "3. sendEmailToVendorServer ERROR: " + String.valueOf(getUrl) + " | " + e.getMessage() + "\n" + (e.getCause() != null?e.getCause().toString():""));
            e.printStackTrace();
            return null;
        }
    }

    private static JSONObject sendSmtp(OfflineEmail email) {
        JSONObject json = new JSONObject();
        try {
            // These are the JVM-wide system properties, so the SMTP keys set here stay visible to
            // the rest of the process after the call.
            Properties props = System.getProperties();
            props.put("mail.smtp.host", PreferenceUtils.getString("PREF_KEY_SMTP_HOST", "127.0.0.1"));
            props.put("mail.smtp.port", PreferenceUtils.getString("PREF_KEY_SMTP_PORT", "2525"));
            props.put("mail.smtp.timeout", "60000");
            props.put("mail.smtp.connectiontimeout", "60000");
            props.put("mail.debug", "true");


            // getDefaultInstance gives the process-wide default Session. JavaMail creates it from
            // these properties on first use and returns that same session afterwards.
            Session session = Session.getDefaultInstance(props);

            // -- Create a new message --
            Message msg = new MimeMessage(session);

            // -- Set the FROM and TO fields --
            msg.setFrom(new InternetAddress("bugreport@vendor.example"));
            // The whole recipient string is parsed as a single InternetAddress; cc and bcc are not
            // read on this path.
            msg.addRecipient(Message.RecipientType.TO, new InternetAddress(email.getRecipient()));

            msg.setSubject(email.getSubject());

            BodyPart messageBodyPart = new MimeBodyPart();
            // The body is sent as HTML in the first part, and any attachments follow as further
            // parts.
            messageBodyPart.setContent(email.getBody(),"text/html");
            Multipart multipart = new MimeMultipart();
            multipart.addBodyPart(messageBodyPart);

            if(email.getAttachments() != null && email.getAttachments().size() > 0) {
                for(String crtAttachment : (Set<String>) email.getAttachments().keySet()) {
                    // Unlike in sendToServer, the attached name is the file's name on disk rather
                    // than the map key; missing files are skipped.
                    File currentFile = new File((String) email.getAttachments().get(crtAttachment));
                    if(currentFile.exists()) {
                        messageBodyPart = new MimeBodyPart();
                        DataSource source = new FileDataSource(currentFile);
                        messageBodyPart.setDataHandler(new DataHandler(source));
                        messageBodyPart.setFileName(currentFile.getName());
                        multipart.addBodyPart(messageBodyPart);
                    }
                }
            }
            msg.setContent(multipart);

            // Transport.send connects, sends and closes on its own. Any failure lands in the catch
            // below and is reported in the returned JSON.
            Transport.send(msg);

            json.put("type","success");
        } catch (Exception e) {
            try {
                json.put("type","failure");
                json.put("exception", e.getMessage()+ " : "+ (e.getCause()!=null? e.getCause().toString() : ""));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            AppLogger.log(AppLogger.LogGroup.CONNECTION, LOG_TAG, "3. sendEmailToRedmineServer ERROR: " + e.getMessage() + "\n" + (e.getCause() != null ? e.getCause().toString() : ""));
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Routes the email by type and returns the server's JSON or sendSmtp's result. It returns null
     * when no credentials were found, when the server path failed, or when any exception was
     * thrown.
     */
    public JSONObject sendEmail(OfflineEmail offlineEmail) {
        JSONObject json = null;
        try {
            // Customer emails (or untyped ones) go through the server API, all other types over SMTP
            if(offlineEmail.getEmailType()==null || offlineEmail.getEmailType().equals(OfflineEmail.CUSTOMER_EMAIL_TYPE)) {
                UserSession session = UserRepository.getUserByName(offlineEmail.getUsername());

                // Falls back to the signed-in SSO user's name and password in two cases: no
                // session is stored for this username, or the stored one has no name, password or
                // token. The new session has no token and no stored email JSON.
                if(session == null || (session.getUserName() == null && session.getPassword() == null && session.getToken() == null )) {
                    if(LayoutActivity.currentInstance != null && LayoutActivity.currentInstance.ssoUser != null) {
                        session = new UserSession();
                        session.setUserName(LayoutActivity.currentInstance.ssoUser.getUserName());
                        session.setPassword(LayoutActivity.currentInstance.ssoUser.getPassword());
                    }
                }

                SsoUser ssoUser;
                // A non-blank password means a password login. The SsoUser comes from the JSON
                // kept in the session's email field. When that field is null, as for the fallback
                // session above, the current SSO user is serialized and read back as a fresh copy.
                if(session != null && session.getUserName() != null && session.getPassword() != null && !session.getPassword().trim().equals("")) {
                    ObjectMapper objm = ObrolioLauncherApplication.objectMapper;
                    ssoUser = objm.readValue(session.getEmail() != null ? session.getEmail() : objm.writeValueAsString(LayoutActivity.currentInstance.ssoUser), SsoUser.class);
                    ssoUser = LoginClient.login(ssoUser, new LoginData(session.getUserName(), session.getPassword(), session.getToken()));
                } else if(session != null && session.getToken() != null) {
                    ObjectMapper objm = ObrolioLauncherApplication.objectMapper;
                    ssoUser = objm.readValue(session.getEmail(), SsoUser.class);
                    ssoUser = LoginClient.loginNfc(ssoUser, new LoginData(session.getUserName(), session.getPassword(), session.getToken()));
                } else {
                    ssoUser = null;
                }

                // If no credentials matched or the login yields null, nothing is sent and json
                // stays null. Otherwise the login's ticket becomes the Authorization token for the
                // request.
                if(ssoUser != null) {
                    json = sendToServer(ssoUser.getTicket(), offlineEmail);
                    AppLogger.log(AppLogger.LogGroup.CONNECTION, LOG_TAG, "Email sent - TO: " + offlineEmail.getRecipient() + ", SUBJECT:" + offlineEmail.getSubject() + " - " + json);
                }
            } else {
                json = sendSmtp(offlineEmail);
            }
        } catch (Exception e) {
            // Reading the recipient or subject may itself throw, so the detailed log line is
            // guarded and a shorter one is written instead.
            try {
                AppLogger.log(AppLogger.LogGroup.EXCEPTION, LOG_TAG, "Email sent - failed! TO: " + offlineEmail.getRecipient() + ", SUBJECT:" + offlineEmail.getSubject());
            } catch (Exception e1) {
                AppLogger.log(AppLogger.LogGroup.EXCEPTION, LOG_TAG, "Email sent1 - failed!");
                e.printStackTrace();
            }
            AppLogger.log(AppLogger.LogGroup.EXCEPTION, LOG_TAG, "Email sent - failed!");
            e.printStackTrace();
        }

        return json;
    }

    static {
        LOG_TAG = "MailSender";
    }
}
