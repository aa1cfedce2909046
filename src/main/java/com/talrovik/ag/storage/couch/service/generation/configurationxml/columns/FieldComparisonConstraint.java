package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import java.util.Objects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import app.form.FormField;

/**
 * Setting that compares this field with another field. Only comparisonField is required; the date
 * option may be absent.
 */
@Root(strict = false)
public class FieldComparisonConstraint implements CompoundFieldSettings {

    private static final String COMPARISON_FIELD = "comparisonField";

    private static final String FIELD_COMPARISON_DATE_CONSTRAINT_OPTION = "fieldComparisonDateConstraintOption";

    /**
     * Because required = true, Simple fails the parse when the comparisonField element is missing.
     */
    @Element(required = true, name = COMPARISON_FIELD)
    protected String comparisonField;

    @Element(required = false, name = FIELD_COMPARISON_DATE_CONSTRAINT_OPTION)
    protected String fieldComparisonDateConstraintOption;

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FieldComparisonConstraint)) {
            return false;
        }
        FieldComparisonConstraint column = (FieldComparisonConstraint) obj;
        // Objects.equals treats two nulls as equal, so a null option or field matches another
        // null and never matches a non-null value.
        boolean sameOption;
        try {
            sameOption = Objects.equals(fieldComparisonDateConstraintOption,
                column.fieldComparisonDateConstraintOption);
        } catch (Exception e) {
            sameOption = false;
        }
        boolean sameField;
        try {
            sameField = Objects.equals(comparisonField, column.comparisonField);
        } catch (Exception e) {
            sameField = false;
        }

        return sameOption && sameField;
    }

    @Override
    public int hashCode() {
        // Example: if both values are null, the hash is 31 * 31 = 961. If hashes h and g are
        // present, it is 31 * h * 31 * g, and overflow wraps. Equal objects have equal strings
        // or nulls in the same places, so their hashes match.
        int result = 31;
        result = comparisonField != null ? result * comparisonField.hashCode() : result;
        result = fieldComparisonDateConstraintOption != null
            ? result * (31 * fieldComparisonDateConstraintOption.hashCode())
            : result * 31;
        return result;
    }

    @Override
    public boolean validatePresetValue(Object presetValue, FormField field) {
        return true;
    }

    @Override
    public Object valueFor(FormField formField) {
        // The name must not be null, because a switch on a null String throws
        // NullPointerException.
        String name = formField.getName();
        // Form field names are matched against the XML element names, so renaming a constant
        // changes both.
        switch (name) {
        case FIELD_COMPARISON_DATE_CONSTRAINT_OPTION:
            return getFieldComparisonDateConstraintOption();
        case COMPARISON_FIELD:
            return getComparisonField();
        default:
            logger.warn("No exact match for field with name {}", name);
            // An unknown name gives null after the warning is logged. It does not throw.
            return null;
        }

    }

    /**
     * Retrieve comparisonField.
     * 
     * @return the comparisonField
     */
    public String getComparisonField() {
        return comparisonField;
    }

    /**
     * Retrieve fieldComparisonDateConstraintOption.
     * 
     * @return the fieldComparisonDateConstraintOption
     */
    public String getFieldComparisonDateConstraintOption() {
        return fieldComparisonDateConstraintOption;
    }

    /**
     * Set comparisonField.
     * 
     * @param comparisonField the comparisonField to set
     */
    public void setComparisonField(String comparisonField) {
        this.comparisonField = comparisonField;
    }

    /**
     * Set fieldComparisonDateConstraintOption.
     * 
     * @param fieldComparisonDateConstraintOption the fieldComparisonDateConstraintOption to set
     */
    public void setFieldComparisonDateConstraintOption(String fieldComparisonDateConstraintOption) {
        this.fieldComparisonDateConstraintOption = fieldComparisonDateConstraintOption;
    }

}
