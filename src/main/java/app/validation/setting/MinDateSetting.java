/*
 * Rejects a date value that falls before a limit day. Both values are millisecond numbers, and the
 * limit's form field uses the date type the caller passes.
 */
package app.validation.setting;

import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import app.form.FormField;

public class MinDateSetting extends AbstractValidationSetting {

    public MinDateSetting(String name, boolean enabled, List targetFields, String message,
            FormField.FieldType dateType) {
        super(name, enabled, false, Collections.singletonList(new FormField(dateType, "_root")), targetFields, message);
    }

    @Override
    public String getType() {
        return "minDate";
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

        // Truncating to the start of the UTC day lets any time on the limit day pass. With a limit
        // of 86_400_000, the value 86_405_000 truncates to 86_400_000 and passes.
        Long dateValue = new DateTime(value, DateTimeZone.UTC).withTimeAtStartOfDay().getMillis();

        return toLong(settingValue).compareTo(dateValue) <= 0;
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
        // For a minimum the comparison is reversed: raising the limit from 100 to 200 returns
        // true. A null old value against a set new one also returns true.
        return toLong(oldValue).compareTo(toLong(newValue)) < 0;
    }
}
