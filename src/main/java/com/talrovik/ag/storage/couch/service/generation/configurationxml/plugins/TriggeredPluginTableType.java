package com.talrovik.ag.storage.couch.service.generation.configurationxml.plugins;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Triggered plugin table type container
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Root(strict = false)
public class TriggeredPluginTableType {

    /**
     * Name of the table.
     */
    @Attribute(name = "name", required = true)
    protected String table;

    /**
     * Indicates whether the table is system
     */
    @Attribute(name = "tableIsSystem", required = false)
    private boolean tableIsSystem = false;

    /**
     * Plugin trigger constraints.
     */
    @ElementList(empty = false, entry = "triggerConstraint", name = "triggerConstraints", required = false)
    protected List<TriggerConstraintType> triggerConstraints = new ArrayList<>();

    /**
     * @return the table
     */
    public String getTable() {
        // A null table comes back as "", never null, even though the name attribute is required in
        // XML.
        return StringUtils.defaultString(table);
    }

    /**
     * @return the triggerConstraints
     */
    public List<TriggerConstraintType> getTriggerConstraints() {
        // Starts as an empty list and is returned live, so edits through it change this table.
        return triggerConstraints;
    }

    /**
     * Returns tableIsSystem attribute (if table for trigger is system)
     * 
     * @return the tableIsSystem
     */
    public boolean isTableSystem() {
        // False when the tableIsSystem attribute is absent.
        return tableIsSystem;
    }

    /**
     * @param table
     *            the table to set
     */
    public void setTable(String table) {
        this.table = table;
    }

    /**
     * Sets tableIsSystem attribute (if table for trigger is system)
     * 
     * @param isSystem
     *            the tableIsSystem to set
     */
    public void setTableIsSystem(boolean isSystem) {
        this.tableIsSystem = isSystem;
    }

    /**
     * @param triggerConstraints
     *            the triggerConstraints to set
     */
    public void setTriggerConstraints(List<TriggerConstraintType> triggerConstraints) {
        this.triggerConstraints = triggerConstraints;
    }
}
