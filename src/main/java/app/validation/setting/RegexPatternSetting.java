/*
 * Uses the setting value itself as a regular expression that each whole column value must match;
 * any change to the pattern counts as a decrease during migration.
 */
package app.validation.setting;

import java.util.Collections;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ObjectUtils;

import app.form.FormField;

public class RegexPatternSetting extends AbstractValidationSetting {

    public RegexPatternSetting(String name, boolean required, boolean onlySingle, String errorMessage) {
        super(name, required, onlySingle, Collections.singletonList(new FormField(FormField.FieldType.TEXT, "_root")),
                Collections.<String>singletonList("_root"),
                errorMessage);
    }

    @Override
    protected boolean matchesSetting(Object columnValue, Object settingValue) {
        // When no pattern is set, every value is accepted, and only String values can match. For
        // example, the pattern "[A-Z]{2}" accepts "AB" but rejects "ABC" and the number 12.
        if (settingValue == null) {
            return true;
        }

        if (!(columnValue instanceof String)) {
            return false;
        }

        return Pattern.matches((String) settingValue, (String) columnValue);
    }

    @Override
    protected boolean isDecreased(Object oldSettingValue, Object newSettingValue) {
        return !ObjectUtils.equals(oldSettingValue, newSettingValue);
    }

    @Override
    public String getType() {
        return "regexPattern";
    }

}
