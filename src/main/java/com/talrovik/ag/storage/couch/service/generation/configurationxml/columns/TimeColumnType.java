/*
 * Holds time column settings read from XML, where TimeConverter turns the minTime, maxTime and
 * preset elements into Date values, and converts them into a settings map for the base class.
 * getCorrectDbTime reduces each Date to milliseconds since midnight before it is stored, so the
 * map holds integers or null rather than dates. Flags default to false, alignment defaults to
 * CENTER, and unique-inside references are added by the inherited addUniqueInside.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;
import com.talrovik.ag.storage.couch.service.generation.converters.TimeConverter;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.joda.time.DateTime;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

/**
 * Time column type specific settings object
 */
@Root(strict = false)
public class TimeColumnType extends DefaultColumnType {

    @Element(name = "horizontalAlignment", required = false)
    protected HorizontalAlignment horizontalAlignment;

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

    @Element(name = "setCurrent", required = false)
    protected Boolean setCurrent;

    @ElementList(entry = "reference", name = "uniqueInsideList", required = false)
    protected List<UniqueInsideColumn> uniqueInsideList;

    public TimeColumnType() {
        super("time");
    }

    /**
     * Static and package-private; a null Date gives null.
     */
    static Integer getCorrectDbTime(Date minTime) {
        if (minTime == null) {
            return null;
        }
        // Joda's DateTime built from epoch milliseconds uses the JVM default time zone, so the
        // result is the time of day in that zone, from 0 to 86,399,999. For example, 01:30:00
        // gives 5,400,000.
        return new DateTime(minTime.getTime()).getMillisOfDay();
    }

    /**
     * Gets default horizontal alignment for time fields.
     *
     * @return default horizontal alignment
     */
    public static HorizontalAlignment getDefaultHorizontalAlignment() {
        return HorizontalAlignment.CENTER;
    }

    /**
     * Horizontal alignment of cell content. Center by default.
     */
    public HorizontalAlignment getHorizontalAlignment() {
        return ObjectUtils.defaultIfNull(horizontalAlignment, getDefaultHorizontalAlignment());
    }

    @Override
    protected Map<String, Object> getSettings(ApplicationContent applicationContent) {
        Map<String, Object> result = new HashMap<>();
        result.put("minTime", getCorrectDbTime(getMinTime()));
        result.put("maxTime", getCorrectDbTime(getMaxTime()));
        // preset goes through the same millisecond conversion as the two bounds, so all three
        // share one unit and can be compared directly.
        result.put("preset", getCorrectDbTime(getPreset()));
        result.put("notEditable", isNotEditable());
        // A missing setCurrent element resolves to false, as notEditable does on the line above.
        result.put("setCurrent", isSetCurrent());
        // Stored as the alignment's string value, CENTER when none was given.
        result.put("horizontalAlignment", getHorizontalAlignment().value());

        addUniqueInside(result, getUniqueInsideList());

        return result;
    }

    public boolean isNotEditable() {
        return Boolean.TRUE.equals(notEditable);
    }

    public boolean isSetCurrent() {
        return Boolean.TRUE.equals(setCurrent);
    }

    public void setNotEditable(final boolean notEditable) {
        this.notEditable = notEditable;
    }

    public void setSetCurrent(final boolean setCurrent) {
        this.setCurrent = setCurrent;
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

    public List<UniqueInsideColumn> getUniqueInsideList() {
        return uniqueInsideList;
    }

    public void setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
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

    public void setUniqueInsideList(List<UniqueInsideColumn> uniqueInsideList) {
        this.uniqueInsideList = uniqueInsideList;
    }
}
