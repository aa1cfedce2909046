/*
 * Holds text column settings read from XML and converts them into a settings map in getSettings,
 * resolving defaults on the way: missing flags become false, a missing alignment becomes LEFT and
 * an empty values list becomes null. The pattern is trimmed, and its error message, when present,
 * is looked up through ApplicationContent as an i18n resource. Unique-inside references are added
 * by the inherited addUniqueInside, and the metadata object is placed in the map unchanged.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class TextColumnType extends DefaultColumnType {

    @Element(name = "displaySeparateLinesWithPipe", required = false)
    protected Boolean displaySeparateLinesWithPipe;

    @Element(name = "horizontalAlignment", required = false)
    protected HorizontalAlignment horizontalAlignment;

    /**
     * Bound from the XML element named len and written back under the same key; null when the
     * element is missing.
     */
    @Element(name = "len", required = false)
    protected Integer maxLength;

    @Element(name = "metadata", required = false)
    private TextMetadata metadata;

    @Element(name = "multiline", required = false)
    protected Boolean multiline;

    @Element(name = "notEditable", required = false)
    protected Boolean notEditable;

    @Element(name = "pattern", required = false)
    protected PatternFormat pattern;

    @Element(name = "preset", required = false)
    private String preset;

    /**
     * Bound from the element named flavour but stored in the map under textFlavour.
     */
    @Element(name = "flavour", required = false)
    private String textFlavour;

    @ElementList(entry = "reference", name = "uniqueInsideList", required = false)
    protected List<UniqueInsideColumn> uniqueInsideList;

    @ElementList(entry = "value", name = "valuesList", required = false)
    protected List<String> valuesList;

    public TextColumnType() {
        super("text");
    }

    public HorizontalAlignment getHorizontalAlignment() {
        // LEFT is the default here, whereas TimeColumnType defaults to CENTER.
        return ObjectUtils.defaultIfNull(horizontalAlignment, HorizontalAlignment.LEFT);
    }

    @Override
    protected Map<String, Object> getSettings(ApplicationContent applicationContent) {
        Map<String, Object> result = new HashMap<>();
        result.put("len", getMaxLength());
        result.put("multiline", isMultiline());
        result.put("displaySeparateLinesWithPipe", isDisplaySeparateLinesWithPipe());
        // value() gives the string form of the alignment rather than the enum itself.
        result.put("horizontalAlignment", getHorizontalAlignment().value());

        PatternFormat pattern = getPattern();
        // A pattern that is blank after trimming is written as null. For example, "  " gives null
        // and " ^a+$ " gives "^a+$".
        result.put("pattern", pattern != null ? StringUtils.trimToNull(pattern.getValue()) : null);
        // The error message is trimmed before the lookup. The lookup is skipped, leaving a null
        // entry, when there is no pattern or the message is blank. The pattern null check comes
        // first, so getErrorMessage is never called on null.
        result.put(
                "patternErrors",
                pattern != null && StringUtils.trimToNull(pattern.getErrorMessage()) != null ? applicationContent
                        .getI18nResourceValues(StringUtils.trimToNull(pattern.getErrorMessage())) : null);

        // The negated check means an empty or null list is stored as null; otherwise the list
        // itself is stored.
        result.put("valuesList", !CollectionUtils.isNotEmpty(getValuesList()) ? null : getValuesList());
        result.put("notEditable", isNotEditable());
        // Adds the unique-inside entries to the same map through the inherited helper; the list
        // passed in may be null.
        addUniqueInside(result, getUniqueInsideList());

        result.put("preset", getPreset());
        result.put("textFlavour", getTextFlavour());

        // The metadata object goes in as it is, possibly null, not as a string.
        result.put("metadata", getMetadata());
        return result;
    }

    public boolean isDisplaySeparateLinesWithPipe() {
        return Boolean.TRUE.equals(displaySeparateLinesWithPipe);
    }

    public boolean isMultiline() {
        return Boolean.TRUE.equals(multiline);
    }

    public boolean isNotEditable() {
        return Boolean.TRUE.equals(notEditable);
    }

    public void setDisplaySeparateLinesWithPipe(final boolean displaySeparateLinesWithPipe) {
        this.displaySeparateLinesWithPipe = displaySeparateLinesWithPipe;
    }

    public void setMultiline(final boolean multiline) {
        this.multiline = multiline;
    }

    public void setNotEditable(final boolean notEditable) {
        this.notEditable = notEditable;
    }

    public Integer getMaxLength() {
        return maxLength;
    }

    public TextMetadata getMetadata() {
        return metadata;
    }

    public PatternFormat getPattern() {
        return pattern;
    }

    public String getPreset() {
        return preset;
    }

    public String getTextFlavour() {
        return textFlavour;
    }

    public List<UniqueInsideColumn> getUniqueInsideList() {
        return uniqueInsideList;
    }

    public List<String> getValuesList() {
        return valuesList;
    }

    public void setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }

    public void setMaxLength(Integer maxLength) {
        this.maxLength = maxLength;
    }

    public void setMetadata(TextMetadata metadata) {
        this.metadata = metadata;
    }

    public void setPattern(PatternFormat pattern) {
        this.pattern = pattern;
    }

    public void setPreset(String preset) {
        this.preset = preset;
    }

    public void setTextFlavour(String textFlavour) {
        this.textFlavour = textFlavour;
    }

    public void setUniqueInsideList(List<UniqueInsideColumn> uniqueInsideList) {
        this.uniqueInsideList = uniqueInsideList;
    }

    public void setValuesList(List<String> valuesList) {
        this.valuesList = valuesList;
    }
}
