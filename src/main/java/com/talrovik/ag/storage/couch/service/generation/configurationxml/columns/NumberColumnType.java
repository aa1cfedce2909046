/*
 * Maps an XML number column definition onto the settings map its parent type stores. Simple XML
 * fills the optional fields, including lists of allowed values, number signs and uniqueness
 * references. getSettings copies them under fixed keys, with defaults for alignment and for the
 * boolean flags. An empty values list becomes null, and the deprecated notNegative key is written
 * only when its element was given.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class NumberColumnType extends DefaultColumnType {

    @Element(name = "decimalPlaces", required = false)
    protected Integer decimalPlaces;
    @Element(name = "defaultValue", required = false)
    protected Double defaultValue;
    /**
     * When absent, getHorizontalAlignment reports RIGHT rather than null.
     */
    @Element(name = "horizontalAlignment", required = false)
    protected HorizontalAlignment horizontalAlignment;
    @Element(name = "keepLeadingZeroes", required = false)
    private Integer keepLeadingZeroes;
    @Element(name = "maxValue", required = false)
    private Double maxValue;
    @Element(name = "minValue", required = false)
    private Double minValue;
    @Element(name = "natural", required = false)
    protected Boolean natural;
    @Element(name = "notEditable", required = false)
    protected Boolean notEditable;
    /**
     * getSettings writes this only when it is non-null, so definitions without the element leave
     * out the key entirely instead of storing false.
     */
    @Deprecated
    @Element(name = "notNegative", required = false)
    protected Boolean notNegative;
    @ElementList(entry = "numberSign", name = "numberSigns", required = false)
    private List<NumberSign> numberSigns;
    @Element(name = "presentation", required = false)
    private NumericPresentation presentation;
    @Element(name = "preset", required = false)
    private Double preset;
    /**
     * The field and its accessors keep the spelling "Delimeter", which is also the XML element
     * name, but getSettings writes the value under "thousandsDelimiter".
     */
    @Element(name = "thousandsDelimeter", required = false)
    private ThousandsDelimiter thousandsDelimeter;
    /**
     * Entries come from "reference" elements inside "uniqueInsideList"; the parent's
     * addUniqueInside puts them into the settings.
     */
    @ElementList(entry = "reference", name = "uniqueInsideList", required = false)
    protected List<UniqueInsideColumn> uniqueInsideList;
    /**
     * Each "value" entry under "valuesList" is parsed as a Double.
     */
    @ElementList(entry = "value", name = "valuesList", required = false)
    protected List<Double> valuesList;

    public NumberColumnType()
    {
        super("number");
    }

    /**
     * Defaults to RIGHT, so getSettings can call value() on the result without a null check.
     */
    public HorizontalAlignment getHorizontalAlignment() {
        return ObjectUtils.defaultIfNull(horizontalAlignment, HorizontalAlignment.RIGHT);
    }

    /**
     * Builds a new map on each call and does not use appContent. Most values go in as stored, so
     * absent optional elements appear as keys mapped to null.
     */
    @Override
    protected Map<String, Object> getSettings(ApplicationContent appContent) {
        Map<String, Object> settings = new HashMap<String, Object>();
        settings.put("decimalPlaces", getDecimalPlaces());
        settings.put("natural", isNatural());
        settings.put("horizontalAlignment", getHorizontalAlignment().value());
        settings.put("default", getDefaultValue());
        // A missing list and an empty list both become null, so consumers see one form for no
        // fixed values. Example: a parsed list with zero entries stores null, while [1.0, 2.5] is
        // stored as is.
        settings.put("valuesList", CollectionUtils.isNotEmpty(getValuesList()) ? getValuesList() : null);
        settings.put("notEditable", isNotEditable());
        addUniqueInside(settings, getUniqueInsideList());
        // Reading isNotNegative here instead would turn a missing element into false and add the
        // key for every column.
        if (notNegative != null) settings.put("notNegative", notNegative);
        settings.put("numberSigns", getNumberSigns());
        // The presentation object is stored under the key "units", not "presentation".
        settings.put("units", getPresentation());
        settings.put("keepLeadingZeroes", getKeepLeadingZeroes());
        settings.put("thousandsDelimiter", getThousandsDelimeter());
        settings.put("preset", getPreset());
        settings.put("minValue", getMinValue());
        settings.put("maxValue", getMaxValue());
        return settings;
    }

    /**
     * natural, notEditable and notNegative all read null as false; only an explicit true gives
     * true.
     */
    public boolean isNatural() {
        return Boolean.TRUE.equals(natural);
    }

    public boolean isNotEditable() {
        return Boolean.TRUE.equals(notEditable);
    }

    public boolean isNotNegative() {
        return Boolean.TRUE.equals(notNegative);
    }

    public void setNatural(boolean isNatural) {
        this.natural = isNatural;
    }

    public void setNotEditable(boolean isNotEditable) {
        this.notEditable = isNotEditable;
    }

    public void setNotNegative(boolean isNotNegative) {
        this.notNegative = isNotNegative;
    }

    public Integer getDecimalPlaces() {
        return decimalPlaces;
    }

    public Double getDefaultValue() {
        return defaultValue;
    }

    public Integer getKeepLeadingZeroes() {
        return keepLeadingZeroes;
    }

    public Double getMaxValue() {
        return maxValue;
    }

    public Double getMinValue() {
        return minValue;
    }

    public List<NumberSign> getNumberSigns() {
        return numberSigns;
    }

    public NumericPresentation getPresentation() {
        return presentation;
    }

    public Double getPreset() {
        return preset;
    }

    public ThousandsDelimiter getThousandsDelimeter() {
        return thousandsDelimeter;
    }

    public List<UniqueInsideColumn> getUniqueInsideList() {
        return uniqueInsideList;
    }

    public List<Double> getValuesList() {
        return valuesList;
    }

    public void setDecimalPlaces(Integer decimalPlaces) {
        this.decimalPlaces = decimalPlaces;
    }

    public void setDefaultValue(Double defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }

    public void setKeepLeadingZeroes(Integer keepLeadingZeroes) {
        this.keepLeadingZeroes = keepLeadingZeroes;
    }

    public void setMaxValue(Double maxValue) {
        this.maxValue = maxValue;
    }

    public void setMinValue(Double minValue) {
        this.minValue = minValue;
    }

    public void setNumberSigns(List<NumberSign> numberSigns) {
        this.numberSigns = numberSigns;
    }

    public void setPresentation(NumericPresentation presentation) {
        this.presentation = presentation;
    }

    public void setPreset(Double preset) {
        this.preset = preset;
    }

    public void setThousandsDelimeter(ThousandsDelimiter thousandsDelimeter) {
        this.thousandsDelimeter = thousandsDelimeter;
    }

    public void setUniqueInsideList(List<UniqueInsideColumn> uniqueInsideList) {
        this.uniqueInsideList = uniqueInsideList;
    }

    public void setValuesList(List<Double> valuesList) {
        this.valuesList = valuesList;
    }
}
