/*
 * A non-validating setting of type "documentRegeneration"; it carries a name, a required flag and
 * fields, and is never limited to single input.
 */
package app.validation.setting;

import java.util.List;

public class DocumentRegenerationSetting extends AbstractSetting {

    public DocumentRegenerationSetting(String name, boolean required, List fields) {
        super(name, required, false, fields);
    }

    @Override
    public String getType() {
        return "documentRegeneration";
    }
    @Override
    public boolean isValidation() {
        return false;
    }
}
