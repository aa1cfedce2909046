package com.talrovik.ag.storage.api.entity.filter;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * General record filter
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class RecordAccessFilter extends RecordAccessFilterTranslatable {

    /** Possible actions with filtered records */
    public enum Action {
        /**
         * Constant names are lower case. The action itself is kept as a plain String, and nothing
         * here checks that it matches one of these names.
         */
        grant, deny
    }

    /** Action performed on the records */
    private String action;

    /** Whether main user records are also filtered */
    private boolean mainUserRecordsFiltered;

    /** Logical operation able to recognize whether filtered */
    private String predicate;
    
    public String getAction() {
        return action;
    }

    public String getPredicate() {
        return predicate;
    }

    /**
     * Primitive, so it defaults to false and is always written to JSON, even under NON_NULL.
     */
    public boolean isMainUserRecordsFiltered() {
        return mainUserRecordsFiltered;
    }

    public void setAction(final String action) {
        this.action = action;
    }

    
    public void setMainUserRecordsFiltered(final boolean mainUserRecordsFiltered) {
        this.mainUserRecordsFiltered = mainUserRecordsFiltered;
    }

    public void setPredicate(String predicate) {
        this.predicate = predicate;
    }

}
