package com.talrovik.ag.storage.api.entity.requests;

import com.talrovik.ag.storage.api.entity.AgUser;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Modification request which contains data needed for remote confirmation
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RemoteConfirmRequest extends ModificationRequest {

    /** Request name */
    public static final String SUB_TYPE = "remoteConfirm";

    /** Mail receiver field */
    public static final String PARAM_MAIL_RECEIVER = "mailReceiver";

    /** Remote confirm no longer possible text field */
    public static final String PARAM_CONFIRM_NO_LONGER_POSSIBLE_TEXT = "confirmNoLongerPossibleText";

    /** Remote confirm retry text field */
    public static final String PARAM_CONFIRM_RETRY_TEXT = "confirmRetryText";

    /** Remote confirm success text field */
    public static final String PARAM_CONFIRM_SUCCESS_TEXT = "confirmSuccessText";

    /** Body field */
    public static final String PARAM_BODY = "body";

    /** Subject field */
    public static final String PARAM_SUBJECT = "subject";

    /** Document ID field */
    public static final String PARAM_DOC_ID = "docId";

    /** Column field name field */
    public static final String PARAM_COLUMN_FIELD_NAME = "columnFieldName";

    /** Field name of the column */
    @JsonProperty(PARAM_COLUMN_FIELD_NAME)
    private String columnFieldName;

    /** Document ID */
    @JsonProperty(PARAM_DOC_ID)
    private String docId;

    /** Mail receiver */
    @JsonProperty(PARAM_MAIL_RECEIVER)
    private String mailReceiver;

    /**
     * These three confirm texts are not set by the constructor. Only the setters or JSON fill
     * them, and they stay out of JSON while null.
     */
    @JsonProperty(PARAM_CONFIRM_NO_LONGER_POSSIBLE_TEXT)
    private String confirmNoLongerPossibleText;

    @JsonProperty(PARAM_CONFIRM_RETRY_TEXT)
    private String confirmRetryText;

    @JsonProperty(PARAM_CONFIRM_SUCCESS_TEXT)
    private String confirmSuccessText;

    /**
     * Mail body and subject as passed to the constructor.
     */
    @JsonProperty(PARAM_BODY)
    private String body;

    @JsonProperty(PARAM_SUBJECT)
    private String subject;

    /**
     * The empty AgUser satisfies the parent constructor, which reads from the user.
     */
    private RemoteConfirmRequest() {
    // Required for JSON
        super(new AgUser(), null, false);
    }

    /**
     * Constructor specifying parameters
     *
     * @param docId The id of the document
     * @param columnFieldName Field name of the column
     * @param mailReceiver Mail receiver
     * @param subject Mail subject
     * @param body Mail body
     * @param user Actor
     * @param device Device
     * @param timecheating Whether time cheating detected
     */
    public RemoteConfirmRequest(final String docId, final String columnFieldName, final String mailReceiver,
            final String subject, final String body, final AgUser user, final String device,
            final boolean timecheating) {
        // The user must not be null. The document id and column field name together name the value
        // the remote confirmation is about.
        super(user, device, timecheating);
        this.docId = docId;
        this.columnFieldName = columnFieldName;
        this.mailReceiver = mailReceiver;
        this.body = body;
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public String getColumnFieldName() {
        return columnFieldName;
    }

    public String getConfirmNoLongerPossibleText() {
        return confirmNoLongerPossibleText;
    }

    
    public String getConfirmRetryText() {
        return confirmRetryText;
    }

    public String getConfirmSuccessText() {
        return confirmSuccessText;
    }

    public String getDocId() {
        return docId;
    }

    /**
     * Receiver address of the confirmation mail. It is stored as given, with no check here.
     */
    public String getMailReceiver() {
        return mailReceiver;
    }

    @Override
    public String getSubType() {
        return SUB_TYPE;
    }

    public String getSubject() {
        return subject;
    }

    public void setBody(final String body) {
        this.body = body;
    }

    public void setColumnFieldName(final String columnFieldName) {
        this.columnFieldName = columnFieldName;
    }

    public void setConfirmNoLongerPossibleText(final String confirmNoLongerPossibleText) {
        this.confirmNoLongerPossibleText = confirmNoLongerPossibleText;
    }

    public void setConfirmRetryText(final String confirmRetryText) {
        this.confirmRetryText = confirmRetryText;
    }

    public void setConfirmSuccessText(final String confirmSuccessText) {
        this.confirmSuccessText = confirmSuccessText;
    }

    public void setDocId(final String docId) {
        this.docId = docId;
    }

    public void setMailReceiver(final String mailReceiver) {
        this.mailReceiver = mailReceiver;
    }

    public void setSubject(final String subject) {
        this.subject = subject;
    }

}
