package app.validation.setting;

import java.util.Collections;
import java.util.List;

import app.form.FormField;

/**
 * This class encapsulates a maximum length setting. If the setting is enabled, the length of elements in the target
 * fields must not exceed the given maximum length on save. The setting value is a integer specifying the maximum length
 * to allow.
 * <p/>
 */
public class LengthSetting extends AbstractValidationSetting {

    public LengthSetting(String name, boolean required, boolean onlySingle, List targetFields, String errorMessage) {
        super(name, required, onlySingle,
                Collections.singletonList(new FormField(FormField.FieldType.INTEGER, "_root")),
                targetFields,
                errorMessage);
    }

    /**
     * Any change counts, increases included: null to a limit, a limit to null, or 10 to 20.
     */
    @Override
    protected boolean isDecreased(Object oldSettingValue, Object newSettingValue) {
        if (oldSettingValue == null && newSettingValue == null) {
            return false;
        } else if (oldSettingValue == null || newSettingValue == null) {
            return true;
        }
        if (!isNumber(newSettingValue)) {
            throw new IllegalArgumentException("new settingValue is not a number");
        }
        if (!isNumber(oldSettingValue)) {
            throw new IllegalArgumentException("old settingValue is not a number");
        }

        // Values are compared as longs, so 10 and 10.7 count as equal.
        return toLong(oldSettingValue).compareTo(toLong(newSettingValue)) != 0;
    }

    @Override
    protected boolean matchesSetting(Object columnValue, Object settingValue) {

        if (!isNumber(settingValue)) {
            throw new IllegalArgumentException("settingValue is not a number");
        }

        // The limit is inclusive and applies to the text form: 12345 has length 5 and passes a
        // limit of 5. A fractional limit is truncated.
        return columnValue.toString().length() <= toLong(settingValue);
    }

    @Override
    public String getType() {
        return "len";
    }
}
