/*
 * Rejects a value whose time of day is later than a limit. The limit is a number of milliseconds
 * since midnight, and its form field uses the time type the caller passes.
 */
package app.validation.setting;

import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import app.form.FormField;

public class MaxTimeSetting extends AbstractValidationSetting {

    public MaxTimeSetting(String name, boolean enabled, List targetFields, String message, FormField.FieldType timeType) {
        super(name, enabled, false, Collections.singletonList(new FormField(timeType, "_root")), targetFields, message);
    }

    @Override
    public String getType() {
        return "maxTime";
    }

    @Override
    protected boolean matchesSetting(Object columnValue, Object settingValue) {
        if (!isNumber(settingValue)) {
            throw new IllegalArgumentException("settingValue is not a number");
        }
        if (!isNumber(columnValue)) {
            return false;
        }
        // Only the UTC time of day counts: 90_000_000 is one day plus 3_600_000, so it passes any
        // limit of 3_600_000 or more. Non-numeric column values fail.
        return Long.valueOf(new DateTime(toLong(columnValue), DateTimeZone.UTC).getMillisOfDay()).compareTo(toLong(settingValue)) <= 0;
    }

    @Override
    protected boolean isDecreased(Object oldValue, Object newValue) {
        if ( (oldValue == null) && (newValue == null))
        {
            return false;
        }
        if (oldValue == null)
        {
            return true;
        }
        if (newValue == null)
        {
            return false;
        }
        if (!isNumber(newValue)) {
            throw new IllegalArgumentException("new settingValue is not a number");
        }
        if (!isNumber(oldValue)) {
            throw new IllegalArgumentException("old settingValue is not a number");
        }
        // An earlier new limit is a decrease. A null old value against a non-null new one also
        // counts.
        return toLong(oldValue).compareTo(toLong(newValue)) > 0;
    }
}
