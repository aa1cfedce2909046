/*
 * Limits how many decimal places a number may have by handing the check to
 * EntryValidator.checkDecimal, with the allowed count held as the setting value. The short
 * constructor builds an integer form field and a target, both named _root. withDecimalPlaces then
 * enables the setting and stores the count, returning the same object for chaining.
 */
package app.validation.setting;

import java.util.Collections;

import app.form.FormField;
import app.table.error.ComparisonException;
import app.table.error.TableException;
import app.validation.EntryValidator;

public class DecimalPlacesSetting extends AbstractValidationSetting {

    public DecimalPlacesSetting(String message) {
        this(new FormField(FormField.FieldType.INTEGER, "_root"), "_root", message);
    }

    public DecimalPlacesSetting withDecimalPlaces(int decimalPlaces) {
        setEnabled(true);
        setSettingValue(decimalPlaces);
        return this;
    }

    @Override
    public String getType() {
        return "decimalPlaces";
    }
    @Override
    protected boolean matchesSetting(Object columnValue, Object settingValue) {
        try {
            // Passes the first target field's name along with both values. A ComparisonException
            // or TableException means the value breaks the limit, so it maps to false.
            EntryValidator.checkDecimal((getTargetFields().get(0)).toString(), columnValue, settingValue);
            return true;
        } catch (ComparisonException | TableException e) {
            return false;
        }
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
        // A smaller new count is a decrease: old 3, new 2 gives true. A null old value with a
        // non-null new one counts as a decrease; a null new value does not.
        return toInteger(oldValue).compareTo(toInteger(newValue)) > 0;
    }


    public DecimalPlacesSetting(FormField field, String fieldForValidation, String message) {
        super("decimalPlaces", false, false, Collections.singletonList(field),
                Collections.singletonList(fieldForValidation), message);
    }
}
