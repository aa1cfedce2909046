package com.talrovik.ag.storage.api.entity.change;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

/**
 * Input-output entity for sending and receiving fields, which have been changed
 * by triggers or constraints.
 *
 */
public class UIChangedFields implements Cloneable {

    /** Changes executed by triggers and constraints */
    @JsonProperty("changes")
    private TriggerConstraintTypeWithChange[] changes;

    /** Revision Number of Data */
    @JsonProperty("revisionNumber")
    private int revisionNumber;

    /**
     * Shallow copy: the clone shares the same changes array with the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public TriggerConstraintTypeWithChange[] getChanges() {
        // Does not return null. If no changes are stored, a new empty array is returned on each
        // call, so callers can iterate at once.
        return Optional.ofNullable(changes).orElse(new TriggerConstraintTypeWithChange[0]);
    }

    public int getRevisionNumber() {
        return revisionNumber;
    }

    /**
     * A null argument is stored as is; getChanges then hides it behind an empty array.
     */
    public void setChanges(final TriggerConstraintTypeWithChange[] changes) {
        this.changes = changes;
    }

    public void setRevisionNumber(final int revisionNumber) {
        this.revisionNumber = revisionNumber;
    }
}
