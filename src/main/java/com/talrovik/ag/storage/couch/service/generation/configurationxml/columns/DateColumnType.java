package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;
import com.talrovik.ag.storage.couch.service.generation.converters.DateConverter;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

/**
 * Column type for dates
 * <p>
 *
 */
@Root(strict = false)
public class DateColumnType extends DefaultColumnType {

    /**
     * Field autoEnter
     */
    @Element(required = false, name = "autoEnter")
    protected AutoEnterDate autoEnter;

    /**
     * Field defaultFilter
     */
    @Element(required = false, name = "defaultFilter")
    protected DateFilter defaultFilter;

    /**
     * Field fieldComparisonConstraint
     */
    @Element(required = false, name = "fieldComparisonConstraint")
    private FieldComparisonConstraint fieldComparisonConstraint;

    /**
     * Field horizontalAlignment
     */
    @Element(required = false, name = "horizontalAlignment")
    protected HorizontalAlignment horizontalAlignment;

    /**
     * Field logicalConstraint
     */
    @Element(required = false, name = "logicalConstraint")
    private LogicalDateConstraint logicalConstraint;

    /**
     * Field maxDate
     */
    @Element(required = false, name = "maxDate")
    @Convert(DateConverter.class)
    protected Date maxDate;

    /**
     * Field minDate
     */
    @Element(required = false, name = "minDate")
    @Convert(DateConverter.class)
    protected Date minDate;

    /**
     * Field notEditable
     */
    @Element(required = false, name = "notEditable")
    protected Boolean notEditable;

    /**
     * Field preset
     */
    @Element(required = false, name = "preset")
    @Convert(DateConverter.class)
    protected Date preset;

    /**
     * Field setCurrent
     */
    @Element(required = false, name = "setCurrent")
    protected Boolean setCurrent;

    /**
     * Written under "uniqueInside" by addUniqueInside, as null when absent or empty.
     */
    @ElementList(required = false, name = "uniqueInsideList", inline = false, entry = "reference")
    protected List<UniqueInsideColumn> uniqueInsideList;

    public DateColumnType() {
        super("date");
    }

    /**
     * Method returns correct date value for database.
     *
     * @param date the date to correct
     *
     * @return corrected date value
     */
    static Long getCorrectDbDate(Date date) {
        // Null passes through, so unset bounds and preset are stored as null.
        if (date == null) {
            return null;
        }
        // Keeps the wall-clock fields in the JVM default zone and reinterprets them as UTC.
        // Example: at UTC+2, a Date at local 2000-01-01 00:00 (946677600000 ms) becomes
        // 946684800000 ms, which is 2000-01-01T00:00Z. The stored value is the same calendar time
        // whatever the server's offset.
        return (new DateTime(date.getTime())).withZoneRetainFields(DateTimeZone.UTC).getMillis();
    }

    /**
     * Date columns center by default; static so the default can be read without an instance.
     */
    public static HorizontalAlignment getDefaultHorizontalAlignment() {
        return HorizontalAlignment.CENTER;
    }

    public HorizontalAlignment getHorizontalAlignment() {
        return ObjectUtils.defaultIfNull(this.horizontalAlignment, getDefaultHorizontalAlignment());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Map<String, Object> getSettings(ApplicationContent content) {
        Map<String, Object> settings = new HashMap<String, Object>();

        // minDate, maxDate and preset are stored as UTC-normalized epoch milliseconds, or null.
        settings.put("minDate", getCorrectDbDate(getMinDate()));
        settings.put("maxDate", getCorrectDbDate(getMaxDate()));
        settings.put("preset", getCorrectDbDate(getPreset()));
        // The filter is stored by its database value, or null when unset.
        settings.put("defaultFilter", getDefaultFilter() != null ? getDefaultFilter().getDbValue() : null);
        settings.put("notEditable", isNotEditable());
        settings.put("setCurrent", isSetCurrent());
        // autoEnter is stored as the object itself, without conversion, and may be null.
        settings.put("autoEnter", getAutoEnter());

        // These keys differ from the XML element names: logicalConstraint becomes
        // "logicalDateConstraint" and fieldComparisonConstraint becomes
        // "fieldComparisonDateConstraint". Both are stored as objects and may be null.
        settings.put("logicalDateConstraint", getLogicalConstraint());
        settings.put("fieldComparisonDateConstraint", getFieldComparisonConstraint());
        // Always present, because the getter falls back to CENTER.
        settings.put("horizontalAlignment", getHorizontalAlignment().value());
        addUniqueInside(settings, getUniqueInsideList());
        return settings;
    }

    /**
     * Returns notEditable.
     *
     * @return the notEditable
     */
    public boolean isNotEditable() {
        // Absent notEditable and setCurrent both mean false.
        return Boolean.TRUE.equals(notEditable);
    }

    /**
     * Returns setCurrent.
     *
     * @return the setCurrent
     */
    public boolean isSetCurrent() {
        return Boolean.TRUE.equals(setCurrent);
    }

    /**
     * Sets the notEditable
     *
     * @param notEditable the notEditable to set
     */
    public void setNotEditable(boolean notEditable) {
        this.notEditable = Boolean.valueOf(notEditable);
    }

    /**
     * Sets the setCurrent
     *
     * @param setCurrent the setCurrent to set
     */
    public void setSetCurrent(boolean setCurrent) {
        this.setCurrent = Boolean.valueOf(setCurrent);
    }

    /**
     * Returns autoEnter.
     *
     * @return the autoEnter
     */
    public AutoEnterDate getAutoEnter() {
        return autoEnter;
    }

    /**
     * Returns defaultFilter.
     *
     * @return the defaultFilter
     */
    public DateFilter getDefaultFilter() {
        return defaultFilter;
    }

    /**
     * Gets the fieldComparisonConstraint
     *
     * @return the fieldComparisonConstraint
     */
    public FieldComparisonConstraint getFieldComparisonConstraint() {
        return fieldComparisonConstraint;
    }

    /**
     * Gets the logicalConstraint
     *
     * @return the logicalConstraint
     */
    public LogicalDateConstraint getLogicalConstraint() {
        return logicalConstraint;
    }

    /**
     * Returns maxDate.
     *
     * @return the maxDate
     */
    public Date getMaxDate() {
        return maxDate;
    }

    /**
     * Returns minDate.
     *
     * @return the minDate
     */
    public Date getMinDate() {
        return minDate;
    }

    /**
     * Returns preset.
     *
     * @return the preset
     */
    public Date getPreset() {
        return preset;
    }

    /**
     * Returns uniqueInsideList.
     *
     * @return the uniqueInsideList
     */
    public List<UniqueInsideColumn> getUniqueInsideList() {
        // Returns the live list, which is null when the element is absent.
        return uniqueInsideList;
    }

    /**
     * Sets the autoEnter
     *
     * @param autoEnter the autoEnter to set
     */
    public void setAutoEnter(AutoEnterDate autoEnter) {
        this.autoEnter = autoEnter;
    }

    /**
     * Sets the defaultFilter
     *
     * @param defaultFilter the defaultFilter to set
     */
    public void setDefaultFilter(DateFilter defaultFilter) {
        this.defaultFilter = defaultFilter;
    }

    /**
     * Sets the fieldComparisonDate
     *
     * @param fieldComparisonDate the fieldComparisonDate to set
     */
    public void setFieldComparisonConstraint(FieldComparisonConstraint fieldComparisonDate) {
        this.fieldComparisonConstraint = fieldComparisonDate;
    }

    /**
     * Sets the horizontalAlignment
     *
     * @param horizontalAlignment the horizontalAlignment to set
     */
    public void setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }

    /**
     * Sets the logicalDate
     *
     * @param logicalDate the logicalDate to set
     */
    public void setLogicalConstraint(LogicalDateConstraint logicalDate) {
        this.logicalConstraint = logicalDate;
    }

    /**
     * Sets the maxDate
     *
     * @param maxDate the maxDate to set
     */
    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }

    /**
     * Sets the minDate
     *
     * @param minDate the minDate to set
     */
    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }

    /**
     * Sets the preset
     *
     * @param preset the preset to set
     */
    public void setPreset(Date preset) {
        this.preset = preset;
    }

    /**
     * Sets the uniqueInsideList
     * 
     * @param uniqueInsideList
     *            the uniqueInsideList to set
     */
    public void setUniqueInsideList(List<UniqueInsideColumn> uniqueInsideList) {
        this.uniqueInsideList = uniqueInsideList;
    }

}
