/*
 * A non-validating setting of type "delta" that only carries its name, flags and form fields for
 * the configuration.
 */
package app.validation.setting;

import java.util.List;

public class DeltaSetting extends AbstractSetting {
    public DeltaSetting(String name, boolean required, boolean onlySingle, List fields) {
        super(name, required, onlySingle, fields);
    }

    @Override
    public String getType() {
        return "delta";
    }
    @Override
    public boolean isValidation() {
        return false;
    }
}
