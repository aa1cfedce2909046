package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Column type "listOfText". This holds limits, display options and an optional input pattern for
 * each text item.
 */
@Root(strict = false)
public class ListOfTextColumnType extends DefaultColumnType {

    /**
     * Specifies the horizontal alignment of the list items content.
     */
    @Element(required = false, name = "horizontalAlignment")
    protected HorizontalAlignment horizontalAlignment;

    /**
     * Specifies the maximum number of list items.
     */
    @Element(required = false, name = "maxItems")
    protected Integer maxItems;

    /**
     * Maximum allowed length of one string in the list.
     */
    @Element(required = false, name = "len")
    protected Integer maxLength;

    /**
     * Use multiline view.
     */
    @Element(required = false, name = "multiline")
    protected Boolean multiline;

    /**
     * Indicates that the content of this field can not be edited.
     */
    @Element(required = false, name = "notEditable")
    protected Boolean notEditable;

    /**
     * List of strings in this column will be displayed in one cell, separated by pipe.
     */
    @Element(required = false, name = "displaySeparateLinesWithPipe")
    protected Boolean displaySeparateLinesWithPipe;

    /**
     * Pattern of the text field.
     */
    @Element(required = false, name = "pattern")
    protected PatternFormat pattern;

    /**
     * Constructor.
     */
    public ListOfTextColumnType() {
        super("listOfText");
    }

    /**
     * Retrieves horizontal alignment.
     *
     * @return the horizontal alignment or default alignment.
     */
    public HorizontalAlignment getHorizontalAlignment() {
        // A missing alignment falls back to LEFT, so callers never get null.
        return ObjectUtils.defaultIfNull(horizontalAlignment, HorizontalAlignment.LEFT);
    }

    @Override
    protected Map<String, Object> getSettings(ApplicationContent content) {
        Map<String, Object> result = new HashMap<>();
        result.put("maxItems", getMaxItems());
        // The settings key is "len", matching the XML element name, not the Java field name
        // maxLength.
        result.put("len", getMaxLength());
        result.put("multiline", isMultiline());
        result.put("displaySeparateLinesWithPipe", isDisplaySeparateLinesWithPipe());
        // Safe to call value() here because getHorizontalAlignment never returns null.
        result.put("horizontalAlignment", getHorizontalAlignment().value());
        PatternFormat pattern = getPattern();
        // The pattern is trimmed, and a blank pattern becomes null. Example: " abc " gives "abc",
        // and "   " gives null.
        result.put("pattern", pattern != null ? StringUtils.trimToNull(pattern.getValue()) : null);
        // The error texts are looked up only when the trimmed error resource ID is non-blank, and
        // the lookup uses the trimmed ID. With no pattern or no message, the key holds null.
        result.put("patternErrors", pattern != null && StringUtils.trimToNull(pattern.getErrorMessage()) != null
            ? content.getI18nResourceValues((StringUtils.trimToNull(pattern.getErrorMessage()))) : null);

        // A missing notEditable element is written as false.
        result.put("notEditable", isNotEditable());
        return result;
    }

    /**
     * Retrieve displaySeparateLinesWithPipe value.
     *
     * @return display separated rows with pipe
     */
    public boolean isDisplaySeparateLinesWithPipe() {
        // A null value (element absent) gives false, which means items are not joined with a pipe.
        return Boolean.TRUE.equals(displaySeparateLinesWithPipe);
    }

    /**
     * Check use multiline view.
     *
     * @return multiline view usage.
     */
    public boolean isMultiline() {
        return Boolean.TRUE.equals(multiline);
    }

    /**
     * Retrieve not editable value.
     *
     * @return not editable
     */
    public boolean isNotEditable() {
        return Boolean.TRUE.equals(notEditable);
    }

    /**
     * Set multiline view usage.
     *
     * @param multiline use multiline view.
     */
    public void setMultiline(boolean multiline) {
        this.multiline = multiline;
    }

    /**
     * Set not editable value.
     *
     * @param notEditable New not editable value.
     */
    public void setNotEditable(boolean notEditable) {
        this.notEditable = notEditable;
    }

    /**
     * Set displaySeparateLinesWithPipe value.
     *
     * @param displaySeparateLinesWithPipe value.
     */
    public void setdisplaySeparateLinesWithPipe(boolean displaySeparateLinesWithPipe) {
        this.displaySeparateLinesWithPipe = displaySeparateLinesWithPipe;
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
     * Retrieve maxLength.
     * 
     * @return the maxLength
     */
    public Integer getMaxLength() {
        return maxLength;
    }

    /**
     * Retrieve pattern.
     * 
     * @return the pattern
     */
    public PatternFormat getPattern() {
        return pattern;
    }

    /**
     * Set horizontal alignment.
     * <p>
     * Values: left, right, center. Default: left.
     *
     * @param horizontalAlignment the horizontal alignment to set
     */
    public void setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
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
     * Set maxLength.
     * 
     * @param maxLength the maxLength to set
     */
    public void setMaxLength(Integer maxLength) {
        this.maxLength = maxLength;
    }

    /**
     * Set pattern.
     * 
     * @param pattern the pattern to set
     */
    public void setPattern(PatternFormat pattern) {
        this.pattern = pattern;
    }

}
