/*
 * Maps an XML phone-number column definition onto settings. Simple XML fills an item limit, a
 * flag, three preset strings and an optional uniqueness list. getSettings copies these under fixed
 * keys and hands the list to the parent's addUniqueInside. The type name given to the parent is
 * "phoneNumbers".
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class PhoneColumnType extends DefaultColumnType {

    @Element(name = "maxItems", required = false)
    protected Integer maxItems;
    @Element(name = "notEditable", required = false)
    protected Boolean notEditable;
    @Element(name = "presetInfo", required = false)
    private String presetInfo;
    @Element(name = "presetName", required = false)
    private String presetName;
    /**
     * Read from the "presetNumber" element but written to the settings under "presetPhone".
     */
    @Element(name = "presetNumber", required = false)
    private String presetNumber;
    @ElementList(entry = "reference", name = "uniqueInsideList", required = false)
    protected List<UniqueInsideColumn> uniqueInsideList;

    public PhoneColumnType()
    {
        super("phoneNumbers");
    }

    /**
     * Builds a new map on each call and does not use appContent. Absent optional elements appear
     * as keys mapped to null, except notEditable, which becomes false.
     */
    @Override
    protected Map<String, Object> getSettings(ApplicationContent appContent) {
        Map<String, Object> settings = new HashMap<String, Object>();
        settings.put("notEditable", isNotEditable());
        addUniqueInside(settings, getUniqueInsideList());
        settings.put("maxItems", getMaxItems());
        settings.put("presetInfo", getPresetInfo());
        settings.put("presetName", getPresetName());
        // The key differs from the element and getter name, so consumers read the preset number as
        // "presetPhone".
        settings.put("presetPhone", getPresetNumber());
        return settings;
    }

    /**
     * Only an explicit true gives true; an absent element reads as false.
     */
    public boolean isNotEditable() {
        return Boolean.TRUE.equals(notEditable);
    }

    public void setNotEditable(boolean isNotEditable) {
        this.notEditable = isNotEditable;
    }

    public Integer getMaxItems() {
        return maxItems;
    }

    public String getPresetInfo() {
        return presetInfo;
    }

    public String getPresetName() {
        return presetName;
    }

    public String getPresetNumber() {
        return presetNumber;
    }

    public List<UniqueInsideColumn> getUniqueInsideList() {
        return uniqueInsideList;
    }

    public void setMaxItems(Integer maxItems) {
        this.maxItems = maxItems;
    }

    public void setPresetInfo(String presetInfo) {
        this.presetInfo = presetInfo;
    }

    public void setPresetName(String presetName) {
        this.presetName = presetName;
    }

    public void setPresetNumber(String presetNumber) {
        this.presetNumber = presetNumber;
    }

    public void setUniqueInsideList(List<UniqueInsideColumn> uniqueInsideList) {
        this.uniqueInsideList = uniqueInsideList;
    }
}
