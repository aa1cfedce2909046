/*
 * Shared base for the record access filter mappings, holding the action, predicate and
 * mainUserRecordsFiltered attributes that RecordDataAccessFilterType, RecordRoleAccessFilterType
 * and RecordUserAccessFilterType copy onto their filter entities.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import org.simpleframework.xml.Attribute;

public abstract class RecordAccessFilterType {

    @Attribute(name = "action", required = true)
    protected String action;

    @Attribute(name = "predicate", required = true)
    protected String predicate;

    /**
     * Optional; keeps its false default when the attribute is absent.
     */
    @Attribute(name = "mainUserRecordsFiltered", required = false)
    protected boolean mainUserRecordsFiltered = false;

    public String getAction() {
        return action;
    }

    public String getPredicate() {
        return predicate;
    }

    public boolean isMainUserRecordsFiltered() {
        return mainUserRecordsFiltered;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setMainUserRecordsFiltered(boolean mainUserRecordsFiltered) {
        this.mainUserRecordsFiltered = mainUserRecordsFiltered;
    }

    public void setPredicate(String predicate) {
        this.predicate = predicate;
    }

}
