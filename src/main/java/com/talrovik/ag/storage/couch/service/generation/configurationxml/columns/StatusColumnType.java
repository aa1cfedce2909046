/*
 * Holds status column settings read from XML and reports them as a settings map with notEditable
 * and preset.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;

import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Status column type specific settings object
 */
@Root(strict = false)
public class StatusColumnType extends DefaultColumnType {

    @Element(name = "notEditable", required = false)
    protected Boolean notEditable;

    @Element(name = "preset", required = false)
    private Boolean preset;

    public StatusColumnType() {
        super("status");
    }

    @Override
    protected Map<String, Object> getSettings(ApplicationContent applicationContent) {
        Map<String, Object> result = new HashMap<>();
        result.put("notEditable", isNotEditable());
        // preset stays a nullable Boolean in the map, so a missing element reaches it as null.
        // notEditable, by contrast, is resolved to false when its element is missing.
        result.put("preset", getPreset());
        return result;
    }

    public boolean isNotEditable() {
        return Boolean.TRUE.equals(notEditable);
    }

    public void setNotEditable(final boolean value) {
        this.notEditable = value;
    }

    public Boolean getPreset() {
        return preset;
    }

    public void setPreset(Boolean preset) {
        this.preset = preset;
    }
}
