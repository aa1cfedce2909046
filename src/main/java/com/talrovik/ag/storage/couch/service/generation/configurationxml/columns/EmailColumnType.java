/*
 * Describes an email column read from configuration XML: an item limit, a preset value, a
 * read-only flag and unique-inside references. getSettings stores the preset trimmed or as null
 * and the flag as a boolean defaulting to false. It passes the references to the inherited
 * addUniqueInside and stores the limit as it is.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class EmailColumnType extends DefaultColumnType {
    @Element(name = "maxItems", required = false)
    protected Integer                  maxItems;

    @Element(name = "notEditable", required = false)
    protected Boolean                  notEditable;

    @Element(name = "presetEmail", required = false)
    protected String                   presetEmail;

    @ElementList(entry = "reference", name = "uniqueInsideList", required = false)
    protected List<UniqueInsideColumn> uniqueInsideList;

    /**
     * Passes "email" as the type name to the base class.
     */
    public EmailColumnType() {
        super("email");
    }

    @Override
    protected Map<String, Object> getSettings(ApplicationContent configModule) {
        Map<String, Object> settings = new HashMap<String, Object>();
        settings.put("maxItems", getMaxItems());
        // Null, empty and whitespace-only presets all become null; any other value is trimmed, so
        // "  x  " is stored as "x".
        settings.put("presetEmail", StringUtils.isNotBlank(getPresetEmail()) ? getPresetEmail().trim() : null);
        settings.put("notEditable", isNotEditable());
        addUniqueInside(settings, getUniqueInsideList());
        return settings;
    }

    public boolean isNotEditable() {
        return Boolean.TRUE.equals(notEditable);
    }

    /**
     * Stores a boxed value, so after any call the field is no longer null.
     */
    public void setNotEditable(boolean notEditable) {
        this.notEditable = notEditable;
    }

    public Integer getMaxItems() {
        return maxItems;
    }

    public String getPresetEmail() {
        return presetEmail;
    }

    public List<UniqueInsideColumn> getUniqueInsideList() {
        return uniqueInsideList;
    }

    public void setMaxItems(Integer maxItems) {
        this.maxItems = maxItems;
    }

    public void setPresetEmail(String presetEmail) {
        this.presetEmail = presetEmail;
    }

    public void setUniqueInsideList(List<UniqueInsideColumn> uniqueInsideList) {
        this.uniqueInsideList = uniqueInsideList;
    }
}
