/*
 * Maps an XML definition of a list-of-times column onto the settings map its parent class stores.
 * Simple XML fills the fields, and TimeConverter parses the three time elements into Dates.
 * getSettings then passes each Date through TimeColumnType.getCorrectDbTime and adds the item
 * limit and the flag. The type name given to the parent is "listOfTimes".
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;
import com.talrovik.ag.storage.couch.service.generation.converters.TimeConverter;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

/**
 * <p>Java class for ListOfTimeColumnType complex type.
 */
@Root(strict = false)
public class ListOfTimeColumnType extends DefaultColumnType {

    /**
     * Optional cap on the number of items. It stays null when the element is absent, and that null
     * goes into the settings unchanged.
     */
    @Element(name = "maxItems", required = false)
    protected Integer maxItems;
    @Element(name = "maxTime", required = false)
    @Convert(value = TimeConverter.class)
    protected Date maxTime;
    @Element(name = "minTime", required = false)
    @Convert(value = TimeConverter.class)
    protected Date minTime;
    @Element(name = "notEditable", required = false)
    protected Boolean notEditable;
    @Element(name = "preset", required = false)
    @Convert(value = TimeConverter.class)
    protected Date preset;

    /**
     * Passes the fixed type name to DefaultColumnType. The fields stay null until deserialization
     * or the setters fill them.
     */
    public ListOfTimeColumnType()
    {
        super("listOfTimes");
    }

    /**
     * Builds a new map on each call and does not use appContent. Each Date goes to
     * getCorrectDbTime even when it is null, so that method decides what an absent time is stored
     * as.
     */
    @Override
    protected Map<String, Object> getSettings(ApplicationContent appContent) {
        Map<String, Object> settings = new HashMap<String, Object>();
        settings.put("maxItems", getMaxItems());
        settings.put("minTime", TimeColumnType.getCorrectDbTime(getMinTime()));
        settings.put("maxTime", TimeColumnType.getCorrectDbTime(getMaxTime()));
        settings.put("preset", TimeColumnType.getCorrectDbTime(getPreset()));
        settings.put("notEditable", isNotEditable());
        return settings;
    }

    /**
     * A missing element leaves the field null, which reads as false here; only an explicit true
     * gives true.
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

    public Date getMaxTime() {
        return maxTime;
    }

    public Date getMinTime() {
        return minTime;
    }

    public Date getPreset() {
        return preset;
    }

    public void setMaxItems(Integer maxItems) {
        this.maxItems = maxItems;
    }

    public void setMaxTime(Date maxTime) {
        this.maxTime = maxTime;
    }

    public void setMinTime(Date minTime) {
        this.minTime = minTime;
    }

    public void setPreset(Date preset) {
        this.preset = preset;
    }
}
