package com.talrovik.ag.storage.couch.service.generation.configurationxml.plugins;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Triggered plugin
 * 
 */
@Root(strict = false)
public class TriggeredPluginType extends AbstractTriggeredPluginType {

    /**
     * JSONparameter for sub type name
     */
    public static final String SUB_TYPE = "triggered";

    /**
     * Name of the table.
     */
    @Attribute(name = "table", required = false)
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
        // The table attribute is optional here, so an absent table reads as "" rather than null.
        return StringUtils.defaultString(table);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSubType() {
        // Must equal the name "triggered" registered in BasePluginType's JsonSubTypes.
        return TriggeredPluginType.SUB_TYPE;
    }

    /**
     * @return the triggerConstraints
     */
    public List<TriggerConstraintType> getTriggerConstraints() {
        // Starts as an empty list and is returned live; the setter may replace it with null.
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
