/*
 * A non-validating setting whose default value is read from the column's settings map under this
 * setting's own name. Subclasses such as ConstantDefaultValueSetting override getDefaultValue to
 * supply it another way.
 */
package app.validation.setting;

import com.talrovik.ag.storage.api.entity.Column;

import app.form.FormField;

import java.util.Arrays;

public class DefaultValueSetting extends AbstractSetting {
    public DefaultValueSetting(String name, boolean required, boolean onlySingle, FormField... fields) {
        super(name, required, onlySingle, Arrays.asList(fields));
    }

    @Override
    public String getType() {
        return "defaultValue";
    }

    @Override
    public boolean isValidation() {
        return false;
    }

    public Object getDefaultValue(Column column) {
        return column.getSettings().get(getName());
    }

}
