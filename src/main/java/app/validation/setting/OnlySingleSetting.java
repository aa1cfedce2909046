/*
 * Marks target columns as holding only one value. allowsMultipleValues reports false, while
 * matchesSetting accepts every column value once the setting value passes isBoolean. During
 * migration, only switching the restriction on counts as a decrease.
 */
package app.validation.setting;

import java.util.Collections;
import java.util.List;

import app.form.FormField;

/**
 * A setting which checks whether columns contain only one value.
 *
 */
public class OnlySingleSetting extends AbstractValidationSetting {

    public OnlySingleSetting(String name, boolean required, boolean onlySingle, List targetFields, String errorMessage) {
        super(name, required, onlySingle, Collections.singletonList(new FormField(FormField.FieldType.BOOLEAN, "_root")),
                targetFields,
                errorMessage);
    }


    @Override
    public String getType() {
        return "onlySingle";
    }

    @Override
    public boolean allowsMultipleValues() {
        return false;
    }

    @Override
    protected boolean matchesSetting(Object columnValue, Object settingValue) {
        if (!isBoolean(settingValue)) {
            throw new IllegalArgumentException("settingValue " + settingValue + "is not a boolean");
        }
        return true;
    }

    @Override
    protected boolean isDecreased(Object oldSettingValue, Object newSettingValue) {
        if (oldSettingValue == null && newSettingValue == null) {
            return false;
        }
        // Both values go through toBooleanResult with FALSE as the fallback, so a missing old
        // value reads as false. Boolean.valueOf maps any text other than "true" (ignoring case) to
        // false.
        Boolean returnOnError = Boolean.FALSE;
        ConversionResult oldField = toBooleanResult(oldSettingValue, returnOnError);
        ConversionResult newField = toBooleanResult(newSettingValue, returnOnError);
        if (oldField.hasValue()) {
            if (!oldField.isValid()) {
                // an invalid old value is tolerated
            }
        }
        // Only a present new value is judged. An old value of true never counts as a decrease,
        // while a false or missing old value changing to true does; for example, null to TRUE
        // returns true and TRUE to FALSE returns false.
        if (newField.hasValue()) {
            if (!newField.isValid()) {
                throw new IllegalArgumentException("new settingValue " + newSettingValue + " is not a boolean");
            }
            Boolean oldSetting = (Boolean) oldField.getValue();
            Boolean newSetting = (Boolean) newField.getValue();
            if (oldSetting) {
                return false;
            }
            //only validate increase not decrease, i.e. only when onlySingle was false before
            if (newSetting) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

}
