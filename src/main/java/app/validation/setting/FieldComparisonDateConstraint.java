/*
 * Holds a non-validating setting over exactly two form fields, passed in order, reported under the
 * type fieldComparisonDateConstraint. isValidation returns false.
 */
package app.validation.setting;

import app.form.FormField;
import app.storage.columns.Lists;

public class FieldComparisonDateConstraint extends AbstractSetting {

    public FieldComparisonDateConstraint(String name, boolean enabled, FormField field1, FormField field2) {
        super(name, enabled, false, Lists.listOf(field1, field2));
    }

    @Override
    public String getType() {
        return "fieldComparisonDateConstraint";
    }

    @Override
    public boolean isValidation() {
        return false;
    }

}
