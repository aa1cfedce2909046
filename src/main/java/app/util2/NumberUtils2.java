/*
 * String helpers for numbers: formatting a numeric string with a DecimalFormat pattern and US
 * symbols, an optional dot-to-comma switch for non-English locales, and integer, decimal and
 * digit-only checks.
 */
package app.util2;

import com.obrolio.ObrolioLauncherApplication;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public abstract class NumberUtils2 {

    /**
     * US symbols keep the decimal dot whatever the device locale, so pattern "0.00" on "3.14159"
     * gives "3.14"; null or non-numeric input returns null.
     */
    public static String formatNumber(String format, String var) {
        if (var == null) {
            return null;
        }
        DecimalFormatSymbols unusualSymbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df = new DecimalFormat(format, unusualSymbols);

        if (isDecimal(var)) {
            Double decimal = Double.parseDouble(var);

            return df.format(decimal);
        }

        return null;
    }

    public static String formatNumberLocalized(String format, String var) {
        String value = formatNumber(format, var);

        return localizeDecimalSeparator(value);
    }

    public static String localizeDecimalSeparator(String value) {
        if (value == null) {
            return value;
        }

        // Any tag other than "en" turns every dot into a comma, so "3.14" becomes "3,14".
        if (!ObrolioLauncherApplication.getLocaleTag().equals("en")) {
            return value.replace(".", ",");
        } else {
            return value;
        }
    }

    /**
     * Integer.valueOf fails outside the int range, so "2147483648" gives false.
     */
    public static boolean isInteger(String intStr) {
        try {
            Integer i = Integer.valueOf(intStr);

            return true;
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Accepts anything Double.parseDouble accepts, such as "1e3" or "NaN"; null or malformed text
     * gives false.
     */
    public static boolean isDecimal(String decStr) {
        try {
            Double d = Double.parseDouble(decStr);

            return true;
        } catch (NumberFormatException | NullPointerException e) {
        }

        return false;
    }

    /**
     * str must not be null. Any minus sign is rejected, and StringUtils.isNumeric then needs every
     * character to be a digit; an empty string gives false.
     */
    public static boolean isDigitsOnly(String str) {
        if (str.contains("-")) {
            return false;
        }
        return StringUtils.isNumeric(str);
    }
}
