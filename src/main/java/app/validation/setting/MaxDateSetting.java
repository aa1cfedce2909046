/*
 * Rejects a date value that falls after a limit day. Both values are numbers of milliseconds, and
 * the limit's form field uses the date type the caller passes.
 */
package app.validation.setting;

import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import app.form.FormField;

public class MaxDateSetting extends AbstractValidationSetting {

    public MaxDateSetting(String name, boolean enabled, List targetFields, String message,
            FormField.FieldType dateType) {
        super(name, enabled, false,
                Collections.singletonList(new FormField(dateType, "_root")),
                targetFields, message);
    }

    @Override
    public String getType() {
        return "maxDate";
    }

    @Override
    protected boolean matchesSetting(Object columnValue, Object settingValue) {
        if (!isNumber(settingValue)) {
            throw new IllegalArgumentException("settingValue is not a number");
        }
        if (!isNumber(columnValue)) {
            return false;
        }
        // The column value is cut to the start of its UTC day before comparing, so 86_405_000
        // counts as 86_400_000 and passes against a limit of 86_400_000. A non-numeric column
        // value fails; a non-numeric limit throws.
        return Long.valueOf(new DateTime(toLong(columnValue), DateTimeZone.UTC).withTimeAtStartOfDay().getMillis())
                .compareTo(toLong(settingValue)) <= 0;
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
        // An earlier new limit is a decrease. A null old value against a set new one also counts;
        // a null new value does not.
        return toLong(oldValue).compareTo(toLong(newValue)) > 0;
    }
}
