package app.request;

import app.mode.RunMode;

/**
 * Who makes a change and why: the actor and a comment, stamped into each entry's "$info", and the
 * time of the request, used for "$createdOn"/"$timestamp". A creator set with setCreatedBy
 * overrides the one taken from the acting user.
 */
public class RequestContext {

    private final String actor;
    private final String comment;
    private String actorId;
    private RunMode platform;
    private final long timeMillis = System.currentTimeMillis();
    private String createdBy;
    private boolean createdByOverridden;
    private boolean runMode;

    public RequestContext(String actor, String comment) {
        this.actor = actor;
        this.comment = comment;
        this.actorId = actor;
    }

    public String getActor() {
        return actor;
    }

    public String getActorId() {
        return actorId;
    }

    public String getComment() {
        return comment;
    }

    /**
     * Null lets the repository's own platform apply.
     */
    public RunMode getPlatform() {
        return platform;
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    public Long getRequestDate() {
        return timeMillis;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
        this.createdByOverridden = true;
    }

    public boolean isCreatedByOverridden() {
        return createdByOverridden;
    }

    /**
     * Whether the entries are added with a run context that notifies (RunContext(boolean)).
     */
    public boolean getRunMode() {
        return runMode;
    }
}
