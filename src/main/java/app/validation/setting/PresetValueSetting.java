/*
 * A non-validating setting with one form field and a target field name. The target field is only
 * reported by toString, which, unlike the base toString, omits the name, fields and required flag.
 */
package app.validation.setting;

import java.util.Collections;

import app.form.FormField;

public class PresetValueSetting extends AbstractSetting {

    private String targetField;

    public PresetValueSetting(String name, boolean required, String targetField, FormField field) {
        super(name, required, false, Collections.singletonList(field));
        this.targetField = targetField;
    }

    @Override
    public String getType() {
        return "presetValue";
    }

    @Override
    public boolean isValidation() {
        return false;
    }

    @Override
    public String toString() {
        return "PresetValueSetting{" +
                "targetField='" + targetField + '\'' +
                '}';
    }
}
