/*
 * Plain record of one queued email as kept in the offlineEmails table: addresses, subject, body,
 * attachments as a name-to-path map, the username, a type string and a requestId. statusMessage is
 * null until a status is recorded, and OfflineEmailDao.getUnsentEmails selects exactly the rows
 * where it is null.
 */
package app.database.schema;

import java.util.LinkedHashMap;

public class OfflineEmail {

    /**
     * The two emailType values used in this package; they are static but not final.
     */
    public static String CUSTOMER_EMAIL_TYPE="customer";
    public static String BUG_REPORT_EMAIL_TYPE="bugReport";

    /**
     * Keys are attachment names and values are file paths. LinkedHashMap keeps insertion order, so
     * the stored text lists the pairs in that order.
     */
    private LinkedHashMap attachments;
    private String bcc;
    private String body;
    private String cc;
    private String emailType;
    /**
     * Autoincrement row id; 0 until set from the table.
     */
    private int id;
    /**
     * Random UUID assigned by OfflineEmailDao.insertEmail, so objects made by buildEmail have none
     * until saved.
     */
    private String requestId;
    private String statusMessage;
    private String subject;
    private String recipient;
    private String username;

    public OfflineEmail() {
    }

    public LinkedHashMap getAttachments() {
        return attachments;
    }

    public String getBcc() {
        return bcc;
    }

    public String getBody() {
        return body;
    }

    public String getCc() {
        return cc;
    }

    public String getEmailType() {
        return emailType;
    }

    public int getId() {
        return id;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getSubject() {
        return subject;
    }

    public String getRecipient() {
        return recipient;
    }

    public String getUsername() {
        return username;
    }

    public void setAttachments(LinkedHashMap attachments) {
        this.attachments = attachments;
    }

    public void setBcc(String bcc) {
        this.bcc = bcc;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setCc(String cc) {
        this.cc = cc;
    }

    public void setEmailType(String emailType) {
        this.emailType = emailType;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
