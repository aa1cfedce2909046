/*
 * Validates that each targeted column value is a number no smaller than the configured minimum.
 * During migration, raising the minimum counts as a tightening that needs an empty table.
 */
package app.validation.setting;

import java.util.Collections;
import java.util.List;

import app.form.FormField;

public class MinValueSetting extends AbstractValidationSetting {

    public MinValueSetting(String name, boolean required, List targetFields, String errorMessage, FormField.FieldType fieldType) {
        super(name, required, false,
                Collections.singletonList(new FormField(fieldType, "_root")),
                targetFields,
                errorMessage);

    }

    public MinValueSetting withMinValue(double minValue) {
        this.setEnabled(true);
        setSettingValue(Double.valueOf(minValue));
        return this;
    }

    @Override
    public String getType() {
        return "minValue";
    }

    @Override
    protected boolean matchesSetting(Object columnValue, Object settingValue) {

        if (!isNumber(settingValue)) {
            throw new IllegalArgumentException("settingValue is not a number");
        }

        Double min_value = toDouble(settingValue);

        // Non-numeric column values, including numeric strings such as "5", fail; with a minimum
        // of 2.0, the value 3 passes and 1.5 fails.
        return isNumber(columnValue) && min_value <= toDouble(columnValue);
    }

    @Override
    protected boolean isDecreased(Object oldSettingValue, Object newSettingValue) {
        // Adding a minimum where none existed is a tightening, while removing one is not; with
        // both set, 0 to 5 returns true and 5 to 0 returns false.
        if (oldSettingValue == null && newSettingValue == null) {
            return false;
        } else if (oldSettingValue == null) {
            return true;
        } else if (newSettingValue == null) {
            return false;
        }
        if (!isNumber(newSettingValue)) {
            throw new IllegalArgumentException("new settingValue is not a number");
        }
        if (!isNumber(oldSettingValue)) {
            throw new IllegalArgumentException("old settingValue is not a number");
        }
        return toDouble(oldSettingValue).compareTo(toDouble(newSettingValue)) < 0;
    }
}
