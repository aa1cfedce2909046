/*
 * Rejects a numeric column value above a maximum, comparing both as doubles parsed from their
 * string forms. withMaxValue enables the setting and stores the maximum, returning this for
 * chaining.
 */
package app.validation.setting;

import java.util.Collections;
import java.util.List;

import app.form.FormField;

public class MaxValueSetting extends AbstractValidationSetting {

    public MaxValueSetting(String name, boolean enabled, List targetFields, String message, FormField.FieldType numberType) {
        super(name, enabled, false, Collections.singletonList(new FormField(numberType, "_root")), targetFields, message);
    }

    public MaxValueSetting withMaxValue(double maxValue) {
        setEnabled(true);
        setSettingValue(maxValue);
        return this;
    }

    @Override
    public String getType() {
        return "maxValue";
    }
    @Override
    protected boolean matchesSetting(Object columnValue, Object settingValue) {
        if (!isNumber(settingValue)) {
            throw new IllegalArgumentException("settingValue is not a number");
        }

        Double setting = Double.valueOf(settingValue.toString());
        // With a maximum of 10, the values 9.5 and 10 pass, 10.5 fails, and any non-numeric value
        // fails.
        return isNumber(columnValue) && (setting >= Double.valueOf(columnValue.toString()));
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
        // Compared as doubles, so lowering 10 to 9.5 is a decrease. A null old value with a set
        // new value also returns true.
        return toDouble(oldValue).compareTo(toDouble(newValue)) > 0;
    }



}
