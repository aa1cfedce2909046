/*
 * Holds a non-validating setting over exactly two form fields, passed in order, reported under the
 * type logicalDateConstraint. isValidation returns false.
 */
package app.validation.setting;

import app.form.FormField;
import app.storage.columns.Lists;

public class LogicalDateConstraint extends AbstractSetting {

    public LogicalDateConstraint(String name, boolean enabled, FormField field1, FormField field2) {
        super(name, enabled, false, Lists.listOf(field1, field2));
    }

    @Override
    public String getType() {
        return "logicalDateConstraint";
    }

    @Override
    public boolean isValidation() {
        return false;
    }

}
