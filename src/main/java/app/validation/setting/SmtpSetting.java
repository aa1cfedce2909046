/*
 * Validates SMTP option columns according to the setting's name: "port", "ssl" and "auth" check
 * membership in the matching DataTypeRegistry collection, and any other name rejects every value.
 * The setting value is not consulted, and isDecreased always returns false.
 */
package app.validation.setting;

import java.util.List;

import column.definition.DataTypeRegistry;

public class SmtpSetting extends AbstractValidationSetting {

    public SmtpSetting(String name, boolean required, List targetFields, String errorMessage, List fields) {
        super(name, required, false, fields, targetFields, errorMessage);
    }


    @Override
    public String getType() {
        return "smtp";
    }

    @Override
    protected boolean matchesSetting(Object columnValue, Object settingValue) {
        String name = this.getName();
        if("port".equals(name)){
            return DataTypeRegistry.smtpPortOptions.contains(columnValue);
        } else if ("ssl".equals(name)){
            return DataTypeRegistry.sslModes.contains(columnValue);
        } else if ("auth".equals(name)){
            return DataTypeRegistry.mailAuthModes.contains(columnValue);
        }
        return false;
    }

    @Override
    protected boolean isDecreased(Object oldSettingValue, Object newSettingValue) {
        return false;
    }
}
