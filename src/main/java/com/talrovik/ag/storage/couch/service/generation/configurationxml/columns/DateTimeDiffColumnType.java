/*
 * Describes a column configured by a start string, an end string, an optional format and optional
 * periods to exclude, read from configuration XML. getSettings copies the strings as they are. It
 * rewrites each exclude period into a plain map with fieldStart and fieldEnd keys, so the stored
 * exclude list holds only strings. Unique-inside references are handed to the inherited
 * addUniqueInside.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class DateTimeDiffColumnType extends DefaultColumnType {

    @Element(name = "fieldStart", required = false)
    protected String                   fieldStart;

    @Element(name = "fieldEnd", required = false)
    protected String                   fieldEnd;

    @Element(name = "format", required = false)
    private String                     format;

    /**
     * Read from an exclude element, where each period entry becomes one ExcludePeriod.
     */
    @ElementList(entry = "period", name = "exclude", required = false)
    protected List<ExcludePeriod>      excludePeriodsList;

    @ElementList(entry = "reference", name = "uniqueInsideList", required = false)
    protected List<UniqueInsideColumn> uniqueInsideList;

    /**
     * Registers the type name "dateTimeDiff" with the base class.
     */
    public DateTimeDiffColumnType() {
        super("dateTimeDiff");
    }

    @Override
    protected Map<String, Object> getSettings(ApplicationContent configModule) {
        Map<String, Object> settings = new HashMap<String, Object>();
        settings.put("fieldStart", getFieldStart());
        settings.put("fieldEnd", getFieldEnd());
        // The exclude key is written only when there is at least one period; a null or empty list
        // leaves it out entirely, unlike format, which is written even when null.
        if (CollectionUtils.isNotEmpty(excludePeriodsList)) {
            // Example: two periods give a list of two maps, each holding fieldStart and fieldEnd,
            // in the order of the configured list.
            List<Map<String, String>> valuesList = new ArrayList<Map<String, String>>(excludePeriodsList.size());
            Map<String, String> fields = null;
            for (ExcludePeriod excludePeriod : excludePeriodsList) {
                // A new map is made for each period; reusing one would make every list entry the
                // same object holding the last period.
                fields = new HashMap<String, String>();
                fields.put("fieldStart", excludePeriod.getFieldStart());
                fields.put("fieldEnd", excludePeriod.getFieldEnd());
                valuesList.add(fields);
            }
            settings.put("exclude", valuesList);
        }
        addUniqueInside(settings, getUniqueInsideList());
        settings.put("format", getFormat());
        return settings;
    }

    public List<ExcludePeriod> getExcludePeriodsList() {
        return excludePeriodsList;
    }

    public String getFieldEnd() {
        return fieldEnd;
    }

    public String getFieldStart() {
        return fieldStart;
    }

    public String getFormat() {
        return format;
    }

    public List<UniqueInsideColumn> getUniqueInsideList() {
        return uniqueInsideList;
    }

    public void setExcludePeriodsList(List<ExcludePeriod> excludePeriodsList) {
        this.excludePeriodsList = excludePeriodsList;
    }

    public void setFieldEnd(String fieldEnd) {
        this.fieldEnd = fieldEnd;
    }

    public void setFieldStart(String fieldStart) {
        this.fieldStart = fieldStart;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setUniqueInsideList(List<UniqueInsideColumn> uniqueInsideList) {
        this.uniqueInsideList = uniqueInsideList;
    }

}
