package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.base.AbstractDateTime;
import org.simpleframework.xml.Root;

import app.form.FormField;

/**
 * Settings for autoEnter values in DateTimeColumn.
 *
 */
@Root(strict = false)
public class AutoEnterDateTime extends AutoEnterDate {

    /**
     * Validation for singleDateOnly option to have time equal to 00:00:00 only.
     *
     * @param fieldValue value to validate
     *
     * @return {@code true} if value is validate. {@code false} otherwise.
     */
    private boolean validateSingleDateOnly(Long fieldValue) {
        // Accepts only timestamps at UTC midnight, e.g. 86400000 (1970-01-02T00:00Z) passes,
        // 86400000 + 3600000 does not. Null passes.
        return (fieldValue == null) || (new DateTime(fieldValue, DateTimeZone.UTC)).getSecondOfDay() == 0;
    }

    /**
     * Validation for singleTimeOnly option having date equal to January 1, 1970 UTC.
     *
     * @param fieldValue value to validate
     *
     * @return {@code true} if value is validate. {@code false} otherwise.
     */
    private boolean validateSingleTimeOnly(Long fieldValue) {
        // Accepts only timestamps on 1970-01-01 UTC, i.e. 0 to 86399999 ms. Negative values fall
        // in 1969 and fail.
        if (fieldValue != null) {
            final AbstractDateTime dateTime = (new DateTime(fieldValue, DateTimeZone.UTC));
            return dateTime.getDayOfMonth() == 1 && dateTime.getMonthOfYear() == 1 && dateTime.getYear() == 1970;
        }
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean validatePresetValue(Object presetValue, FormField formField) {
        // Adds the date-only and time-only checks. Unlike singleDate, these two accept a missing
        // value.
        if (AUTO_ENTER_DATE_OPTION.equals(formField.getName())) {

            final String option = autoEnterDateOption;
            if (option == null) {
                return true;
            }

            switch (option) {
            case "singleDate":
                return validateSingleDate((Long) presetValue);
            case "singleDateOnly":
                return validateSingleDateOnly((Long) presetValue);
            case "singleTimeOnly":
                return validateSingleTimeOnly((Long) presetValue);
            default:
                break;
            }
        }

        return true;
    }

}
