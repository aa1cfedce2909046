/*
 * Accepts a column value when its text can be parsed as a number by commons-lang
 * NumberUtils.isCreatable. It is built over an integer form field and a target, both named _root.
 */
package app.validation.setting;

import java.util.Collections;

import org.apache.commons.lang3.math.NumberUtils;

import app.form.FormField;

public class KeepLeadingZeroesSetting extends AbstractValidationSetting {

    private final boolean leadingZeroesKept;

    public KeepLeadingZeroesSetting(String message) {

        super("keepLeadingZeroes", false, false, Collections.singletonList(
                new FormField(FormField.FieldType.INTEGER, "_root")), Collections.singletonList("_root"), message);
        leadingZeroesKept = true;
    }

    @Override
    public String getType() {
        return "keepLeadingZeroes";
    }

    @Override
    protected boolean matchesSetting(Object columnValue, Object settingValue) {
        // Null always passes; otherwise 123 passes and 12a fails.
        return (columnValue == null) ? true : NumberUtils.isCreatable(columnValue.toString());
    }

    @Override
    protected boolean isDecreased(Object oldValue, Object newValue) {
        return false;
    }
}
