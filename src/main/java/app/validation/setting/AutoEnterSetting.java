/*
 * A non-validating setting whose form fields are the source field followed by the target field; it
 * never takes part in column value validation.
 */
package app.validation.setting;

import app.form.FormField;
import app.storage.columns.Lists;

public class AutoEnterSetting extends AbstractSetting {

    public AutoEnterSetting(String name, boolean required, FormField source, FormField target) {
        super(name, required, false, Lists.listOf(source, target));
    }

    @Override
    public String getType() {
        return "autoEnter";
    }
    @Override
    public boolean isValidation() {
        return false;
    }

}
