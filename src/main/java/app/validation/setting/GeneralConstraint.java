/*
 * Holds a non-validating setting with a caller-chosen name, enabled flag, required flag and field
 * list, reported under the type general. The varargs constructor wraps its fields with
 * Arrays.asList and delegates to the list form.
 */
package app.validation.setting;

import java.util.Arrays;
import java.util.List;

import app.form.FormField;

public class GeneralConstraint extends AbstractSetting {

    public GeneralConstraint(String name, boolean enabled, boolean required, List fields) {
        super(name, enabled, required, fields);
    }

    @Override
    public String getType() {
        return "general";
    }

    @Override
    public boolean isValidation() {
        return false;
    }

    public GeneralConstraint(String name, boolean enabled, boolean required, FormField... fields) {
        this(name, enabled, required, Arrays.asList(fields));
    }


}
