package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import java.util.Comparator;

import org.apache.commons.collections4.ComparatorUtils;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import app.form.FormField;

/**
 * Settings for auto-entered date values.
 * <p>
 */
@Root(strict = false)
public class AutoEnterDate implements CompoundFieldSettings {

    /**
     * Also the name of the form field whose preset is validated; valueFor switches on the same
     * names.
     */
    protected static final String AUTO_ENTER_DATE_OPTION = "autoEnterDateOption";

    private static final String DAY_OFFSET = "dayOffset";

    @Element(required = false, name = AUTO_ENTER_DATE_OPTION)
    protected String autoEnterDateOption;

    /**
     * New instances start with an offset of 0 rather than null.
     */
    @Element(required = false, name = DAY_OFFSET)
    protected Integer dayOffset = Integer.valueOf(0);

    /** {@inheritDoc} */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AutoEnterDate)) {
            return false;
        }

        AutoEnterDate autoEnter = (AutoEnterDate) o;
        // Both fields are compared by natural ordering, with nulls first, so two nulls are equal. A
        // comparison that throws counts as not equal.
        Comparator comparator = ComparatorUtils.nullLowComparator(ComparatorUtils.NATURAL_COMPARATOR);
        boolean autoEnterDateOptionsAreEquals = false;
        boolean dayOffsetAreEquals = false;

        try {
            autoEnterDateOptionsAreEquals = comparator.compare(autoEnterDateOption, autoEnter.autoEnterDateOption) == 0;
        } catch (Exception ex) {
            autoEnterDateOptionsAreEquals = false;
        }

        try {
            dayOffsetAreEquals = comparator.compare(dayOffset, autoEnter.dayOffset) == 0;
        } catch (Exception ex) {
            dayOffsetAreEquals = false;
        }

        return autoEnterDateOptionsAreEquals && dayOffsetAreEquals;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // Multiplicative hash. Example: dayOffset 2 and no option gives 31 * 3 * 31 = 2883. Larger
        // values wrap as int arithmetic.
        int result = 31;

        if (dayOffset != null) {
            result *= dayOffset.intValue() + 1;
        }

        if (autoEnterDateOption != null) {
            result *= autoEnterDateOption.hashCode() * 31;
        } else {
            result *= 31;
        }

        return result;
    }

    /** {@inheritDoc} */
    @Override
    public boolean validatePresetValue(Object presetValue, FormField formField) {
        // Only the option field's preset is checked. Any other field, or an option other than
        // "singleDate", passes.
        if (AUTO_ENTER_DATE_OPTION.equals(formField.getName()) && autoEnterDateOption != null) {
            switch (autoEnterDateOption) {
                case "singleDate":
                    return validateSingleDate((Long)presetValue);
                default:
            }
        }

        return true;
    }

    /** {@inheritDoc} */
    @Override
    public Object valueFor(FormField formField) {
        // Unknown field names log a warning and yield null rather than throwing.
        final String fieldName = formField.getName();
        switch (fieldName) {
            case AUTO_ENTER_DATE_OPTION:
                return getAutoEnterDateOption();

            case DAY_OFFSET:
                return getDayOffset();

            default:
                CompoundFieldSettings.logger.warn("No exact match for field with name {}", fieldName);
                return null;
        }
    }

    /**
     * Returns autoEnterDateOption.
     *
     * @return the autoEnterDateOption
     */
    public String getAutoEnterDateOption() {
        return autoEnterDateOption;
    }

    /**
     * Returns dayOffset.
     *
     * @return the dayOffset
     */
    public Integer getDayOffset() {
        return dayOffset;
    }

    /**
     * Sets the autoEnterDateOption
     *
     * @param autoEnterDateOption the autoEnterDateOption to set
     */
    public void setAutoEnterDateOption(String autoEnterDateOption) {
        this.autoEnterDateOption = autoEnterDateOption;
    }

    /**
     * Sets the dayOffset
     *
     * @param dayOffset the dayOffset to set
     */
    public void setDayOffset(Integer dayOffset) {
        this.dayOffset = dayOffset;
    }

    /**
     * Validates constraint.
     *
     * @param fieldValue {@link Long} constraint value from datetime fields, null if not set
     * @return {@code true} if value is suitable. {@code false} otherwise.
     */
    protected boolean validateSingleDate(Long fieldValue) {
        // singleDate only requires that a value is present; any non-null timestamp passes.
        return (fieldValue != null);
    }

}
