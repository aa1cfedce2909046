/*
 * Caps the number of entries in a list-valued column, with the cap held as an integer setting on a
 * _root form field and no target fields. The check lives in matchesColumnValue, which is
 * overridden directly; matchesSetting always returns true.
 */
package app.validation.setting;

import java.util.Collections;
import java.util.List;

import app.form.FormField;

public class MaxItemsSetting extends AbstractValidationSetting {

    public MaxItemsSetting(String name, boolean enabled, String message) {
        super(name, enabled, false, Collections.singletonList(
                new FormField(FormField.FieldType.INTEGER, "_root")), Collections.emptyList(), message);
    }

    @Override
    public String getType() {
        return "maxItems";
    }

    /**
     * Null arguments throw rather than fail, and a column value that is not a List fails. A cap of
     * 3 accepts [a, b, c] and rejects four items.
     */
    @Override
    public boolean matchesColumnValue(Object columnValue, Object settingValue) {
        if (columnValue == null) {
            throw new IllegalArgumentException("columnValue is null");
        }
        if (settingValue == null) {
            throw new IllegalArgumentException("settingValue is null");
        }
        if (!isNumber(settingValue)) {
            throw new IllegalArgumentException("settingValue is not a number");
        }
        if (!(columnValue instanceof List)) {
            return false;
        }
        return ((List) columnValue).size() <= toLong(settingValue);
    }

    @Override
    protected boolean matchesSetting(Object columnValue, Object settingValue) {
        return true;
    }

    @Override
    protected boolean isDecreased(Object oldValue, Object newValue) {
        if ( (oldValue == null) && (newValue == null))
        {
            return false;
        }
        if (oldValue == null)
        {
            return true;
        }
        if (newValue == null)
        {
            return false;
        }
        if (!isNumber(newValue)) {
            throw new IllegalArgumentException("new settingValue is not a number");
        }
        if (!isNumber(oldValue)) {
            throw new IllegalArgumentException("old settingValue is not a number");
        }
        // Lowering the cap, say from 5 to 3, is a decrease. Setting a cap where there was none
        // also returns true.
        return toLong(oldValue).compareTo(toLong(newValue)) > 0;
    }
}
