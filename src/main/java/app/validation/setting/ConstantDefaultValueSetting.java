/*
 * A default-value setting that ignores the column's stored settings and always yields the value
 * fixed at construction; it is neither required nor limited to single input.
 */
package app.validation.setting;

import com.talrovik.ag.storage.api.entity.Column;

import app.form.FormField;

public class ConstantDefaultValueSetting extends DefaultValueSetting {

    private Object value;

    public ConstantDefaultValueSetting(String name, Object value, FormField... fields) {
        super(name, false, false, fields);
        this.value = value;
    }

    @Override
    public Object getDefaultValue(Column column) {
        return this.value;
    }
}
