/*
 * Validates targeted column values as phone numbers with libphonenumber. Construction enables the
 * setting and stores TRUE, so matchesColumnValue's non-null setting value check passes.
 * isDecreased always returns false, so migrations never block.
 */
package app.validation.setting;

import java.util.List;
import java.util.regex.Pattern;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

public class PhoneNumberSetting extends AbstractValidationSetting {

    /**
     * Letters and the characters , . * # ; / cause rejection even when libphonenumber accepts the
     * number.
     */
    private static final Pattern invalidCharPattern = Pattern.compile("[A-Za-z,.*#;/]");

    public PhoneNumberSetting(String name, boolean required, List targetFields, String errorMessage, List fields) {
        super(name, required, false, fields, targetFields, errorMessage);
        this.setEnabled(true);
        setSettingValue(Boolean.TRUE);
    }

    public static boolean isValidPhone(String number) {
        final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            // "DE" is the default region, used to read numbers written without a leading + and
            // country code; parse errors count as invalid.
            if (!phoneUtil.isValidNumber(phoneUtil.parse(number, "DE")))
                return false;
            else {
                //is denied
                if (invalidCharPattern.matcher(number).find())
                    return false;
            }
        } catch (NumberParseException e) {
            return false;
        }
        return true;
    }

    @Override
    public String getType() {
        return "phoneNumber";
    }

    @Override
    protected boolean matchesSetting(Object columnValue, Object settingValue) {
        String phoneNumber = columnValue.toString();
        return isValidPhone(phoneNumber);
    }

    @Override
    protected boolean isDecreased(Object oldSettingValue, Object newSettingValue) {
        return false;
    }

}
