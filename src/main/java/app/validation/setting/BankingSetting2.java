/*
 * Validates a column value as an IBAN using the iban4j library. The setting is switched on at
 * construction with a Boolean.TRUE value, and that value plays no part in the check.
 */
package app.validation.setting;

import java.util.List;

import org.iban4j.Iban4jException;
import org.iban4j.IbanUtil;

public class BankingSetting2 extends AbstractValidationSetting {



    public BankingSetting2 (String name, boolean requiredAttribute, List targetFields, String message, List fields)
    {
        super(name, requiredAttribute, false, fields, targetFields, message);
        setEnabled(true);
        setSettingValue(Boolean.TRUE);
    }






    /**
     * Removes every run of whitespace first, so an IBAN written in groups of four is checked as
     * one string. Any Iban4jException from validation becomes false.
     */
    public static boolean isValidIban(String iban) {
        try
        {
            IbanUtil.validate(iban.replaceAll("\\s+", ""));
            return true;
        }
        catch (Iban4jException e)
        {
            return false;
        }

    }




    @Override
    public String getType() {
        return "banking";
    }

    @Override
    protected boolean matchesSetting(Object columnValue, Object settingValue)
    {
        return isValidIban(columnValue.toString());
    }

    @Override
    protected boolean isDecreased(Object oldValue, Object newValue) {
        return false;
    }

}
