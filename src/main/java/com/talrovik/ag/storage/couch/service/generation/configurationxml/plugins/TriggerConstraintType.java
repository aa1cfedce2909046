package com.talrovik.ag.storage.couch.service.generation.configurationxml.plugins;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Plugin trigger constraint
 * 
 */
@Root(strict = false)
public class TriggerConstraintType {

    /**
     * Plugin trigger column
     */
    @Attribute(name = "column", required = true)
    protected String column;

    /**
     * Semaphore for the trigger.
     */
    @Attribute(name = "semaphore", required = false)
    private String semaphore;

    /**
     * Plugin trigger fields
     */
    @ElementList(empty = false, entry = "field", name = "fields", required = false)
    protected List<String> fields;

    /**
     * @return the column
     */
    public String getColumn() {
        // column is required by the XML mapping, so parsing fails without it; the setter can still
        // store null.
        return column;
    }

    /**
     * @return the fields
     */
    public List<String> getFields() {
        // Unlike the plugin lists, there is no default list here, so this is null when the fields
        // element is absent.
        return fields;
    }

    /**
     * @return the semaphore
     */
    public String getSemaphore() {
        // This is null when the semaphore attribute is absent.
        return semaphore;
    }

    /**
     * @param column
     *            the column to set
     */
    public void setColumn(String column) {
        this.column = column;
    }

    /**
     * @param fields
     *            the fields to set
     */
    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    /**
     * @param semaphore
     *            the semaphore to set
     */
    public void setSemaphore(String semaphore) {
        this.semaphore = semaphore;
    }
}
