package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;
import com.talrovik.ag.storage.couch.service.generation.converters.DateConverter;
import com.talrovik.ag.storage.couch.service.generation.converters.DateTimeConverter;
import com.talrovik.ag.storage.couch.service.generation.converters.TimeConverter;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

/**
 * Column type "listOfDateTimes". Date bounds and time bounds are separate values, read with
 * DateConverter and TimeConverter. Only the preset is a full date-time.
 */
@Root(strict = false)
public class ListOfDateTimeColumnType extends DefaultColumnType {

    /**
     * Indicates maximal date value for dateTime field.
     */
    @Element(required = false, name = "maxDate")
    @Convert(DateConverter.class)
    protected Date maxDate;

    /**
     * Specifies the maximum number of list items.
     */
    @Element(required = false, name = "maxItems")
    protected Integer maxItems;

    /**
     * Indicates maximal time value for dateTime field.
     */
    @Element(required = false, name = "maxTime")
    @Convert(TimeConverter.class)
    protected Date maxTime;

    /**
     * Indicates minimal date value for dateTime field.
     */
    @Element(required = false, name = "minDate")
    @Convert(DateConverter.class)
    protected Date minDate;

    /**
     * Indicates minimal time value for dateTime field.
     */
    @Element(required = false, name = "minTime")
    @Convert(TimeConverter.class)
    protected Date minTime;

    /**
     * Indicates that the content of this field can not be edited.
     */
    @Element(required = false, name = "notEditable")
    protected Boolean notEditable;

    /**
     * Indicates preset value for dateTime field.
     */
    @Element(required = false, name = "preset")
    @Convert(DateTimeConverter.class)
    protected Date preset;

    /**
     * Constructor.
     */
    public ListOfDateTimeColumnType() {
        super("listOfDateTimes");
    }

    @Override
    protected Map<String, Object> getSettings(ApplicationContent content) {
        Map<String, Object> result = new HashMap<>();
        // maxItems is written even when it is absent, so the key then holds null.
        result.put("maxItems", getMaxItems());
        // Each value goes through the formatter of the matching single column type. Date bounds
        // use DateColumnType, time bounds use TimeColumnType, and the preset uses
        // DateTimeColumnType. Changing a converter on a field means changing the formatter used
        // here too.
        result.put("minDate", DateColumnType.getCorrectDbDate(getMinDate()));
        result.put("maxDate", DateColumnType.getCorrectDbDate(getMaxDate()));
        result.put("minTime", TimeColumnType.getCorrectDbTime(getMinTime()));
        result.put("maxTime", TimeColumnType.getCorrectDbTime(getMaxTime()));
        result.put("preset", DateTimeColumnType.getCorrectDbDateTime(getPreset()));
        // A missing notEditable element is written as false.
        result.put("notEditable", isNotEditable());

        return result;
    }

    /**
     * Retrieve not editable value.
     * @return not editable
     */
    public boolean isNotEditable() {
        return Boolean.TRUE.equals(notEditable);
    }

    /**
     * Set not editable value.
     * @param notEditable New not editable value.
     */
    public void setNotEditable(boolean notEditable) {
        this.notEditable = notEditable;
    }

    /**
     * Retrieve maxDate.
     *
     * @return the maxDate
     */
    public Date getMaxDate() {
        return maxDate;
    }

    /**
     * Retrieve maxItems.
     *
     * @return the maxItems
     */
    public Integer getMaxItems() {
        return maxItems;
    }

    /**
     * Retrieve maxTime.
     *
     * @return the maxTime
     */
    public Date getMaxTime() {
        return maxTime;
    }

    /**
     * Retrieve minDate.
     *
     * @return the minDate
     */
    public Date getMinDate() {
        return minDate;
    }

    /**
     * Retrieve minTime.
     *
     * @return the minTime
     */
    public Date getMinTime() {
        return minTime;
    }

    /**
     * Retrieve preset date value.
     *
     * @return the preset date value.
     */
    public Date getPreset() {
        return preset;
    }

    /**
     * Set maxDate.
     *
     * @param maxDate the maxDate to set
     */
    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }

    /**
     * Set maxItems.
     *
     * @param maxItems the maxItems to set
     */
    public void setMaxItems(Integer maxItems) {
        this.maxItems = maxItems;
    }

    /**
     * Set maxTime.
     *
     * @param maxTime the maxTime to set
     */
    public void setMaxTime(Date maxTime) {
        this.maxTime = maxTime;
    }

    /**
     * Set minDate.
     *
     * @param minDate the minDate to set
     */
    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }

    /**
     * Set minTime.
     *
     * @param minTime the minTime to set
     */
    public void setMinTime(Date minTime) {
        this.minTime = minTime;
    }

    /**
     * Set preset date value.
     * @param preset the preset to set
     */
    public void setPreset(Date preset) {
        // Stores the caller's Date object itself, not a copy.
        this.preset = preset;
    }

}
