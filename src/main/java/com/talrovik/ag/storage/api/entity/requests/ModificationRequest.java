/*
 * Abstract base for the request documents: it fixes the document type to "request" and stores the
 * actor's id and company, the device, a creation timestamp and processing flags. Jackson reads the
 * "requestType" property and picks one of the six subclasses by the names in @JsonSubTypes. Each
 * subclass's getSubType returns that same name, so a written request reads back as the same class.
 * Subclasses call only the public constructor, including from their own private no-argument
 * constructors, so every instance starts with a current timestamp that values read from JSON may
 * then overwrite.
 */
package com.talrovik.ag.storage.api.entity.requests;

import com.talrovik.ag.storage.api.entity.AbstractAgDocument;
import com.talrovik.ag.storage.api.entity.AgUser;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A request of a modification.
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonSubTypes({ @JsonSubTypes.Type(name = CreateEntryRequest.SUB_TYPE, value = CreateEntryRequest.class),
        @JsonSubTypes.Type(name = UpdateEntryRequest.SUB_TYPE, value = UpdateEntryRequest.class),
        @JsonSubTypes.Type(name = DeleteEntryRequest.SUB_TYPE, value = DeleteEntryRequest.class),
        @JsonSubTypes.Type(name = CommandExecutionRequest.SUB_TYPE, value = CommandExecutionRequest.class),
        @JsonSubTypes.Type(name = ReportGeneratorRequest.SUB_TYPE, value = ReportGeneratorRequest.class),
        @JsonSubTypes.Type(name = RemoteConfirmRequest.SUB_TYPE, value = RemoteConfirmRequest.class) })
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "requestType")
public abstract class ModificationRequest extends AbstractAgDocument {

    /** Request field */
    public static final String TYPE = "request";

    /** Subtype field */
    public static final String PARAM_SUBTYPE = "requestType";

    /** Ready field */
    public static final String PARAM_READY = "ready";

    /** Device field */
    public static final String PARAM_DEVICE = "device";

    /** Timestamp field */
    public static final String PARAM_ACTION_TIMESTAMP = "timestamp";

    /** Company field */
    public static final String PARAM_ACTOR_COMPANY = "company";

    /** Actor ID field */
    public static final String PARAM_ACTOR_ID = "userId";

    /** Time cheating field */
    public static final String PARAM_TIME_CHEATING = "timeCheating";

    /** Processed requests field */
    public static final String PARAM_PROCESSED_REQUESTS = "processedRequests";

    /** Device */
    @JsonProperty(PARAM_DEVICE)
    private String device;

    /** User ID */
    @JsonProperty(PARAM_ACTOR_ID)
    private String userId;

    /** User company */
    @JsonProperty(PARAM_ACTOR_COMPANY)
    private String company;

    /** Time of the request */
    @JsonProperty(PARAM_ACTION_TIMESTAMP)
    private long timestamp;

    /** If under all entries and columns there is even one time-cheater */
    @JsonProperty(PARAM_TIME_CHEATING)
    private boolean timeCheating;

    /** Processed request */
    @JsonProperty(PARAM_PROCESSED_REQUESTS)
    private long processedRequests;

    /** If request is ready to be processed */
    @JsonProperty(PARAM_READY)
    private boolean ready;

    /** Whether this request is marked as that which should be replayed. */
    private boolean replayed;

    /** Sequence number */
    private Integer sequence;

    // Subclasses never reach this constructor: their no-argument constructors instead pass a blank
    // AgUser to the public constructor.
    private ModificationRequest() {
        // Required for JSON
    }
    
    /**
     * Constructor specifying parameters 
     * 
     * @param user      The actor
     * @param device    The device 
     * @param timeCheating Whether time cheating detected 
     */
    public ModificationRequest(final AgUser user, final String device, final boolean timeCheating) {
        this.device = device;
        // The user must be non-null; only its id and company are copied into this request, not the
        // AgUser itself.
        this.userId = user.getUserId();
        this.company = user.getCompany();
        // Milliseconds since the epoch at construction. When the request is built from JSON that
        // has a timestamp key, the value read replaces this one; otherwise the construction time
        // remains.
        this.timestamp = System.currentTimeMillis();
        this.timeCheating = timeCheating;
    }



    public String getCompany() {
        return company;
    }

    public String getDevice() {
        return device;
    }

    // Zero until set, because no constructor assigns it.
    public long getProcessedRequests() {
        return processedRequests;
    }

    // Boxed, so an unset sequence stays null rather than zero, and NON_NULL omits it when written.
    public Integer getSequence() {
        return sequence;
    }

    // Each subclass returns its SUB_TYPE constant, which matches the @JsonSubTypes names, so the
    // written requestType selects the same class on read.
    @JsonProperty(PARAM_SUBTYPE)
    public abstract String getSubType();

    public long getTimestamp() {
        return timestamp;
    }

    // Final, so every subclass reports the same document type.
    @Override
    public final String getType() {
        return TYPE;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isReady() {
        return ready;
    }

    // Unlike the annotated fields above, this flag has no explicit JSON name.
    public boolean isReplayed() {
        return replayed;
    }

    public boolean isTimeCheating() {
        return timeCheating;
    }

    public void setCompany(final String company) {
        this.company = company;
    }

    public void setDevice(final String device) {
        this.device = device;
    }

    public void setProcessedRequests(final long processedRequests) {
        this.processedRequests = processedRequests;
    }

    public void setReady(final boolean ready) {
        this.ready = ready;
    }

    public void setReplayed(final boolean replayed) {
        this.replayed = replayed;
    }

    public void setSequence(final Integer sequence) {
        this.sequence = sequence;
    }

    public void setTimeCheating(final boolean timeCheating) {
        this.timeCheating = timeCheating;
    }

    // Replaces the stamp taken in the constructor.
    public void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }

    public void setUserId(final String userId) {
        this.userId = userId;
    }

}
