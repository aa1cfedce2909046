package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;
import com.talrovik.ag.storage.couch.service.generation.converters.DateConverter;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

/**
 * Column type "listOfDates". Bounds and preset are parsed with DateConverter, so they are dates
 * without a time part.
 */
@Root(strict = false)
public class ListOfDateColumnType extends DefaultColumnType {
    
    /**
     * Indicates maximal date value for date field.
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
     * Indicates minimal date value for date field.
     */
    @Element(required = false, name = "minDate")
    @Convert(DateConverter.class)
    protected Date minDate;

    /**
     * Indicates that the content of this field can not be edited.
     */
    @Element(required = false, name = "notEditable")
    protected Boolean notEditable;

    /**
     * Indicates preset value for date field.
     */
    @Element(required = false, name = "preset")
    @Convert(DateConverter.class)
    protected Date preset;

    /**
     * Constructor.
     */
    public ListOfDateColumnType() {
        super("listOfDates");
    }

    @Override
    protected Map<String, Object> getSettings(ApplicationContent content) {
        Map<String, Object> result = new HashMap<>();
        // maxItems is written even when it is absent, so the key then holds null.
        result.put("maxItems", getMaxItems());
        // All three dates use DateColumnType's database format, the same form a single date column
        // writes. The preset is also a plain date here, unlike in the date-time list.
        result.put("minDate", DateColumnType.getCorrectDbDate(getMinDate()));
        result.put("maxDate", DateColumnType.getCorrectDbDate(getMaxDate()));
        result.put("preset", DateColumnType.getCorrectDbDate(getPreset()));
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
     * Retrieve minDate.
     *
     * @return the minDate
     */
    public Date getMinDate() {
        return minDate;
    }

    /**
     * Get preset date value.
     * @return the preset value
     */
    public Date getPreset() {
        // Returns the stored Date object itself, not a copy.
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
     * Set minDate.
     *
     * @param minDate the minDate to set
     */
    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }

    /**
     * Set preset value.
     *
     * @param preset the preset value
     */
    public void setPreset(Date preset) {
        // Stores the caller's Date object itself, so later changes to it show up here.
        this.preset = preset;
    }
}
