/*
 * A GeneralConstraint that is enabled from construction, reports the type "optionOrderingSetting"
 * and is excluded from value validation; it never restricts input to single values.
 */
package app.validation.setting;

import app.form.FormField;

public class OptionOrderingSetting extends GeneralConstraint {

    public OptionOrderingSetting(String name, boolean required, FormField... fields) {
        super(name, required, false, fields);
        this.setEnabled(true);
    }

    @Override
    public String getType() {
        return "optionOrderingSetting";
    }

    @Override
    public boolean isValidation() {
        return false;
    }
}
