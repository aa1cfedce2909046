/*
 * Holds a logical date constraint read from XML: an optional option string and a required integer
 * offset. As compound field settings, it answers form-field lookups by name through valueFor and
 * accepts any preset value. Equality and hashing both use the two values, so instances can serve
 * as map keys or set members.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import java.util.Objects;

import org.apache.commons.collections4.ComparatorUtils;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import app.form.FormField;

@Root(strict = false)
public class LogicalDateConstraint implements CompoundFieldSettings {

    /**
     * These are the field names valueFor matches, and they equal the XML element names of the two
     * fields below.
     */
    private static final String LOGICAL_DATE_CONSTRAINT_OPTION = "logicalDateConstraintOption";
    private static final String LOGICAL_OFFSET = "logicalOffset";
    @Element(name = "logicalDateConstraintOption", required = false)
    protected String logicalDateConstraintOption;
    /**
     * Marked required, so Simple XML fails deserialization when the element is missing; the setter
     * can still leave it null.
     */
    @Element(name = "logicalOffset", required = true)
    protected Integer logicalOffset;

    /**
     * Equal only when both option and offset compare equal. The natural comparator throws on a
     * null value, and the catch turns that into false. Two null options count as equal, while a
     * null offset on either side always yields false.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof LogicalDateConstraint)) {
            return false;
        }
        LogicalDateConstraint castObj = (LogicalDateConstraint) obj;
        boolean equalOption = false;
        try {
            equalOption = Objects.equals(this.logicalDateConstraintOption,
                    castObj.logicalDateConstraintOption);
        } catch (Exception e) {
            equalOption = false;
        }
        boolean equalOffset = false;
        try {
            equalOffset = ComparatorUtils.NATURAL_COMPARATOR.compare(this.logicalOffset,
                    castObj.logicalOffset) == 0;
        } catch (Exception e) {
            equalOffset = false;
        }
        return equalOption && equalOffset;
    }

    /**
     * Starts from 31 and folds in both fields, so equal instances, which need equal values for
     * each field, get the same hash. Example: offset 2 with a null option gives (2 + 1) * 31 = 93,
     * then 31 * 93 = 2883. A null offset skips the first step, and overflow simply wraps as Java
     * defines.
     */
    @Override
    public int hashCode() {
        int hashCode = 31;
        if (this.logicalOffset != null) {
            hashCode = (this.logicalOffset + 1) * hashCode;
        }
        if (this.logicalDateConstraintOption != null) {
            hashCode = this.logicalDateConstraintOption.hashCode() * 31 * hashCode;
        } else {
            hashCode = 31 * hashCode;
        }
        return hashCode;
    }

    @Override
    public boolean validatePresetValue(Object value, FormField field) {
        // every preset value is accepted
        return true;
    }

    /**
     * Chooses a value by the field's name; a field named "logicalOffset", for example, gets the
     * Integer offset. Any other name is logged as a warning and returns null, so callers must
     * handle null.
     */
    @Override
    public Object valueFor(FormField field) {
        final String name = field.getName();
        switch (name) {
            case LOGICAL_DATE_CONSTRAINT_OPTION:
                return this.getLogicalDateConstraintOption();
            case LOGICAL_OFFSET:
                return this.getLogicalOffset();
            default:
                logger.warn("No exact match for field with name {}", name);
                return null;
        }
    }

    public String getLogicalDateConstraintOption() {
        return logicalDateConstraintOption;
    }

    public Integer getLogicalOffset() {
        return logicalOffset;
    }

    public void setLogicalDateConstraintOption(String logicalDateConstraintOption) {
        this.logicalDateConstraintOption = logicalDateConstraintOption;
    }

    public void setLogicalOffset(Integer logicalOffset) {
        this.logicalOffset = logicalOffset;
    }
}
