/*
 * Rejects a value whose UTC time of day is earlier than a limit given in milliseconds since
 * midnight. The limit's form field uses the time type the caller passes.
 */
package app.validation.setting;

import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import app.form.FormField;

public class MinTimeSetting extends AbstractValidationSetting {

    public MinTimeSetting(String name, boolean enabled, List targetFields, String message, FormField.FieldType timeType) {
        super(name, enabled, false, Collections.singletonList(new FormField(timeType, "_root")), targetFields, message);
    }

    @Override
    public String getType() {
        return "minTime";
    }

    @Override
    protected boolean matchesSetting(Object columnValue, Object settingValue) {
        if (!isNumber(settingValue)) {
            throw new IllegalArgumentException("settingValue is not a number");
        }
        if (!isNumber(columnValue)) {
            return false;
        }
        Long value = toLong(columnValue);
        // The date part is dropped: 90_000_000 gives 3_600_000, which passes a limit of 3_600_000
        // but fails one of 3_600_001.
        Long timeValue = (long) new DateTime(value, DateTimeZone.UTC).getMillisOfDay();
        return toLong(settingValue).compareTo(timeValue) <= 0;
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
        // A later new minimum is a decrease, as in MinDateSetting: going from 100 to 200 returns
        // true. A null old value with a non-null new one also returns true.
        return toLong(oldValue).compareTo(toLong(newValue)) < 0;
    }
}
