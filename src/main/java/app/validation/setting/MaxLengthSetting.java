/*
 * Limits the length of a column value's string form to a numeric maximum, held as an integer
 * setting on a _root form field. The caller picks the target fields and the enabled and required
 * flags.
 */
package app.validation.setting;

import java.util.Collections;
import java.util.List;

import app.form.FormField;

public class MaxLengthSetting extends AbstractValidationSetting {

    public MaxLengthSetting(String name, boolean enabled, boolean requiredAttribute, List targetFields,
            String message) {
        super(name, enabled, requiredAttribute, Collections.singletonList(
                new FormField(FormField.FieldType.INTEGER, "_root")), targetFields, message);
    }

    @Override
    public String getType() {
        return "maxLen";
    }

    @Override
    protected boolean matchesSetting(Object columnValue, Object settingValue) {
        if (!isNumber(settingValue)) {
            throw new IllegalArgumentException("settingValue is not a number");
        }
        // Length is taken from toString, so the number 12345 has length 5 and fails a limit of 4.
        return columnValue.toString().length()<=toLong(settingValue);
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
        // A smaller new maximum is a decrease. A null old value with a non-null new one also
        // returns true.
        return toLong(oldValue).compareTo(toLong(newValue)) > 0;
    }
}
