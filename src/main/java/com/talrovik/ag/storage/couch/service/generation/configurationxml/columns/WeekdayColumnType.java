package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;

import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Scheme for describing weekday column.
 * 
 */
@Root(strict = false)
public class WeekdayColumnType extends DefaultColumnType {

    @Element(name = "notEditable", required = false)
    protected Boolean notEditable;

    @Element(name = "preset", required = false)
    private String preset;

    @Element(name = "singleSelect", required = false)
    protected Boolean singleSelect;

    public WeekdayColumnType() {
        super("weekday");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Map<String, Object> getSettings(ApplicationContent contentType) {
        Map<String, Object> properties = new HashMap<>();

        // Flags missing from the XML are null fields, but they reach the map as false through the
        // is-getters.
        properties.put("notEditable", isNotEditable());
        // The preset is passed through unchanged, so it is null when the XML has no preset
        // element.
        properties.put("preset", getPreset());
        properties.put("singleSelect", isSingleSelect());

        return properties;
    }

    /**
     * Gets property noEditable settings.
     * 
     * @return true if noEditable is set.
     */
    public boolean isNotEditable() {
        // This is null-safe: an absent element and an explicit false both read as false.
        return Boolean.TRUE.equals(notEditable);
    }

    /**
     * Gets property singleSelect settings.
     * 
     * @return true if singleSelect is set.
     */
    public boolean isSingleSelect() {
        return Boolean.TRUE.equals(singleSelect);
    }

    /**
     * Sets noEditable settings.
     * 
     * @param noEditable
     *            noEditable settings.
     */
    public void setNotEditable(boolean noEditable) {
        // The setter autoboxes a primitive, so after any call the field is non-null.
        this.notEditable = noEditable;
    }

    /**
     * Sets singleSelect settings.
     * 
     * @param singleSelect
     *            singleSelect settings.
     */
    public void setSingleSelect(boolean singleSelect) {
        this.singleSelect = singleSelect;
    }
    
    /**
     * Getter for preset property
     * @return preset value 
     */
    public String getPreset() {
        return preset;
    }

    /**
     * Setter for preset
     * @param preset the preset to set
     */
    public void setPreset(String preset) {
        this.preset = preset;
    }
}
