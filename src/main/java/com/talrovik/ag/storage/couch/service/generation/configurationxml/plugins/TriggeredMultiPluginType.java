package com.talrovik.ag.storage.couch.service.generation.configurationxml.plugins;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Triggered plugin instantiated once for multiple tables
 * 
 */
@Root(strict = false)
public class TriggeredMultiPluginType extends AbstractTriggeredPluginType {

    /**
     * JSONparameter for sub type name
     */
    public static final String SUB_TYPE = "triggeredMulti";

    /**
     * Plugin tables
     */
    @ElementList(empty = false, entry = "table", name = "tables", required = true)
    protected List<TriggeredPluginTableType> triggeredPluginTables = new ArrayList<>();

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSubType() {
        // Must equal the name "triggeredMulti" registered in BasePluginType's JsonSubTypes.
        return TriggeredMultiPluginType.SUB_TYPE;
    }

    /**
     * @return the triggeredPluginTables
     */
    public List<TriggeredPluginTableType> getTriggeredPluginTables() {
        // The tables element is required, so XML without it fails to parse. The list is live, and
        // the setter may replace it with null.
        return triggeredPluginTables;
    }

    /**
     * @param triggeredPluginTables
     *            triggered plugin tables to set
     */
    public void setTriggeredPluginTables(List<TriggeredPluginTableType> triggeredPluginTables) {
        this.triggeredPluginTables = triggeredPluginTables;
    }

}
