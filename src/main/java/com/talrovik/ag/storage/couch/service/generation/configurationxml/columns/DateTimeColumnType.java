/*
 * Describes a date-and-time column read from configuration XML and turns it into a settings map
 * for storage. Simple XML fills the optional fields, and strict = false lets unlisted elements
 * pass. getSettings converts each field to its stored form: date and time bounds go through the
 * static helpers of DateColumnType and TimeColumnType, the preset through getCorrectDbDateTime,
 * the filter through its dbValue and the alignment through its value. Constraint objects and
 * auto-enter are stored as they are. Absent fields become null entries, except the two flags,
 * which become false, and the alignment, which falls back to CENTER.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;
import com.talrovik.ag.storage.couch.service.generation.converters.DateConverter;
import com.talrovik.ag.storage.couch.service.generation.converters.DateTimeConverter;
import com.talrovik.ag.storage.couch.service.generation.converters.TimeConverter;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

@Root(strict = false)
public class DateTimeColumnType extends DefaultColumnType {
    /**
     * Date bounds are parsed with DateConverter and the time bounds below with TimeConverter, and
     * each pair is stored by its own helper in getSettings.
     */
    @Element(name = "minDate", required = false)
    @Convert(DateConverter.class)
    protected Date                        minDate;
    @Element(name = "maxDate", required = false)
    @Convert(DateConverter.class)
    protected Date                        maxDate;
    @Element(name = "minTime", required = false)
    @Convert(TimeConverter.class)
    protected Date                        minTime;
    @Element(name = "maxTime", required = false)
    @Convert(TimeConverter.class)
    protected Date                        maxTime;
    /**
     * Parsed with DateTimeConverter and stored through getCorrectDbDateTime, unlike the bounds
     * above.
     */
    @Element(name = "preset", required = false)
    @Convert(DateTimeConverter.class)
    protected Date                        preset;
    @Element(name = "defaultFilter", required = false)
    protected DateFilter                  defaultFilter;
    /**
     * Kept as a Boolean so a missing element stays null; the is-methods read null as false.
     */
    @Element(name = "notEditable", required = false)
    protected Boolean                     notEditable;
    @Element(name = "setCurrent", required = false)
    protected Boolean                     setCurrent;
    @Element(name = "horizontalAlignment", required = false)
    protected HorizontalAlignment         horizontalAlignment;
    /**
     * Each reference entry under uniqueInsideList lands in this list, which getSettings passes to
     * the inherited addUniqueInside.
     */
    @ElementList(entry = "reference", name = "uniqueInsideList", required = false)
    protected List<UniqueInsideColumn>    uniqueInsideList;
    @Element(name = "autoEnter", required = false)
    private AutoEnterDateTime             autoEnter;
    @Element(name = "logicalConstraint", required = false)
    private LogicalDateConstraint         logicalConstraint;
    @Element(name = "fieldComparisonConstraint", required = false)
    private FieldComparisonConstraint     fieldComparisonConstraint;
    /**
     * Passes the column type name "dateTime" to the base class.
     */
    public DateTimeColumnType() {
        super("dateTime");
    }
    /**
     * Keeps the wall-clock fields the value shows in the JVM default zone and re-reads them as
     * UTC. For example, with a default zone of UTC+2, an instant showing 10:00 local (08:00 UTC)
     * becomes the millis of 10:00 UTC, two hours later. Null gives null, so an unset preset stays
     * null in the settings.
     */
    static Long getCorrectDbDateTime(Date value) {
        if (value == null) {
            return null;
        }
        return new DateTime(value.getTime()).withZoneRetainFields(DateTimeZone.UTC).getMillis();
    }
    public static HorizontalAlignment getDefaultHorizontalAlignment() {
        return HorizontalAlignment.CENTER;
    }
    /**
     * Falls back to CENTER when no element was given, so getSettings can call value() on the
     * result without a null check.
     */
    public HorizontalAlignment getHorizontalAlignment() {
        HorizontalAlignment horizontalAlignment = this.horizontalAlignment;
        if (horizontalAlignment == null) {
            horizontalAlignment = getDefaultHorizontalAlignment();
        }
        return horizontalAlignment;
    }
    @Override
    protected Map<String, Object> getSettings(ApplicationContent configModule) {
        // A HashMap accepts null values, so unset optional fields are written as keys mapped to
        // null rather than left out.
        Map<String, Object> settings = new HashMap<String, Object>();
        settings.put("minDate", DateColumnType.getCorrectDbDate(getMinDate()));
        settings.put("maxDate", DateColumnType.getCorrectDbDate(getMaxDate()));
        settings.put("minTime", TimeColumnType.getCorrectDbTime(getMinTime()));
        settings.put("maxTime", TimeColumnType.getCorrectDbTime(getMaxTime()));
        settings.put("preset", getCorrectDbDateTime(getPreset()));
        // Stores the filter's database spelling, not its configuration name; with no filter the
        // entry is null.
        settings.put("defaultFilter", getDefaultFilter() != null ? getDefaultFilter().getDbValue() : null);
        settings.put("notEditable", isNotEditable());
        settings.put("setCurrent", isSetCurrent());
        settings.put("horizontalAlignment", getHorizontalAlignment().value());
        addUniqueInside(settings, getUniqueInsideList());
        settings.put("autoEnter", getAutoEnter());
        // Both constraints are stored under keys that differ from their field names
        // (logicalDateConstraint and fieldComparisonDateConstraint), and as the objects themselves
        // rather than converted values.
        settings.put("logicalDateConstraint", getLogicalConstraint());
        settings.put("fieldComparisonDateConstraint", getFieldComparisonConstraint());
        return settings;
    }
    public boolean isNotEditable() {
        return Boolean.TRUE.equals(notEditable);
    }
    public boolean isSetCurrent() {
        return Boolean.TRUE.equals(setCurrent);
    }
    /**
     * Takes a primitive, so once this is called the field is never null again.
     */
    public void setNotEditable(boolean notEditable) {
        this.notEditable = notEditable;
    }
    public void setSetCurrent(boolean setCurrent) {
        this.setCurrent = setCurrent;
    }
    public AutoEnterDateTime getAutoEnter() {
        return autoEnter;
    }
    public DateFilter getDefaultFilter() {
        return defaultFilter;
    }
    public FieldComparisonConstraint getFieldComparisonConstraint() {
        return fieldComparisonConstraint;
    }
    public LogicalDateConstraint getLogicalConstraint() {
        return logicalConstraint;
    }
    public Date getMaxDate() {
        return maxDate;
    }
    public Date getMaxTime() {
        return maxTime;
    }
    public Date getMinDate() {
        return minDate;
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
    public void setAutoEnter(AutoEnterDateTime autoEnter) {
        this.autoEnter = autoEnter;
    }
    public void setDefaultFilter(DateFilter defaultFilter) {
        this.defaultFilter = defaultFilter;
    }
    public void setFieldComparisonConstraint(FieldComparisonConstraint fieldComparisonConstraint) {
        this.fieldComparisonConstraint = fieldComparisonConstraint;
    }
    public void setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }
    public void setLogicalConstraint(LogicalDateConstraint logicalConstraint) {
        this.logicalConstraint = logicalConstraint;
    }
    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }
    public void setMaxTime(Date maxTime) {
        this.maxTime = maxTime;
    }
    public void setMinDate(Date minDate) {
        this.minDate = minDate;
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
