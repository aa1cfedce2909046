/*
 * Validates that each targeted column value is a well-formed BIC using iban4j. Construction
 * enables the setting and stores TRUE as its value, so the non-null setting value check in
 * matchesColumnValue passes.
 */
package app.validation.setting;

import java.util.List;

import org.iban4j.BicUtil;
import org.iban4j.Iban4jException;

public class BankingSetting extends AbstractValidationSetting {

    public BankingSetting(String name, boolean required, List targetFields, String errorMessage, List fields) {
        super(name, required, false, fields, targetFields, errorMessage);
        this.setEnabled(true);
        setSettingValue(Boolean.TRUE);
    }

    /**
     * Whitespace is removed first, so "DEUT DE FF" is checked as "DEUTDEFF"; any Iban4jException
     * from BicUtil means rejection.
     */
    public static boolean isValidBic(String bic) {
        bic = bic.replaceAll("\\s+", "");
        try {
            BicUtil.validate(bic);
        } catch (Iban4jException e) {
            return false;
        }
        return true;
    }

    @Override
    public String getType() {
        return "banking";
    }

    @Override
    protected boolean matchesSetting(Object columnValue, Object settingValue) {
        // A null value, as a missing map entry can give, is validated as an empty string.
        String bic = columnValue != null ? columnValue.toString() : "";
        return isValidBic(bic);
    }

    @Override
    protected boolean isDecreased(Object oldSettingValue, Object newSettingValue) {
        return false;
    }
}
