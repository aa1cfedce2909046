/*
 * Checks column values against a regex template whose ${name} placeholders are filled from the
 * setting value. matchesSetting renders the column value with formatNumber, builds the pattern
 * through replacePlaceholders and requires a whole-string match. During migration, a setting that
 * is null or FALSE counts as off. Switching it on is a decrease and switching it off is not, while
 * any other change of value is a decrease.
 */
package app.validation.setting;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

import app.form.FormField;

/**
 * This class implements a setting containing a regular expression to apply to a column value. If the setting is
 * enabled, the regular expression in this setting is applied to the column value.
 * <p/>
 */
public class RegexSetting extends AbstractValidationSetting {

    /**
     * This row stores the regular expression to check
     */
    private String regex;

    public RegexSetting(String name, boolean required, String regex, List targetFields, String errorMessage, List fields) {
        super(name, required, false,
                fields,
                targetFields,
                errorMessage);
        this.regex = regex;
    }

    @Override
    protected boolean matchesSetting(Object columnValue, Object settingValue) {
        // Because matching covers the whole string, the way numbers are rendered decides the
        // outcome; formatNumber avoids forms such as "5.0" or scientific notation.
        final String inputString = formatNumber(columnValue);
        //WARNING: for number have to be careful with formatting e.g. Double to String
        //use formatNumber to force correct parsing with regex
        return inputString.matches(resolveRegex(settingValue));
    }

    public static String formatNumber(Object columnValue) {

        // Values whose text contains "E", such as 1.2E-5, use a pattern formatter with up to 15
        // fraction digits and the default locale's symbols, giving 0.000012 or 0,000012.
        if (columnValue instanceof Number) {
            // scientific notation, e.g. 1.2E-5, is written out in plain digits
            if (columnValue.toString().toUpperCase().contains("E")) {
                DecimalFormat df = new DecimalFormat("#.###############");
                return df.format(columnValue);
            }
            final Double dNumber = ((Number) columnValue).doubleValue();
            // Otherwise an English formatter with no grouping and no forced leading zero is used.
            // It keeps at most three fraction digits, so 1.23456 becomes "1.235", 0.5 becomes ".5"
            // and 5.0 becomes "5".
            final DecimalFormat decimalFormat = ((DecimalFormat) NumberFormat.getInstance(Locale.ENGLISH));
            decimalFormat.setGroupingUsed(false);
            decimalFormat.setMinimumIntegerDigits(0);
            if (dNumber == dNumber.longValue()) {
                //round values
                decimalFormat.setMaximumFractionDigits(0);
            }
            return decimalFormat.format(dNumber);
        }
        return columnValue.toString();
    }

    private boolean isEmptyOrFalse(final Object oldSettingValue) {
        return (oldSettingValue == null || Boolean.FALSE.equals(oldSettingValue));
    }

    protected boolean valuesEqual(Object oldSetting, Object newSetting) {
        if (oldSetting == null)
            return newSetting == null;
        return oldSetting.equals(newSetting);
    }

    private String resolveRegex(Object settingValue) {
        return replacePlaceholders(regex, settingValue);
    }

    protected String replacePlaceholders(final String s, Object settingValue) {
        String ret = s;
        List fields = getFields();
        if (fields.size() == 1 && "_root".equals(((FormField) fields.get(0)).getName())) {
            // quoteReplacement keeps any $ and \ in the setting value literal in the replacement.
            // The value is still inserted as regex text, so "[0-9]{${_root}}" with the value 4
            // becomes "[0-9]{4}".
            ret = ret.replaceAll(String.format("\\$\\{%s\\}", "_root"), Matcher.quoteReplacement(settingValue.toString()));
        } else {
            // With several fields, the setting value must be a Map holding a non-null entry for
            // every field name; otherwise IllegalArgumentException is thrown.
            if (!(settingValue instanceof Map)) {
                throw new IllegalArgumentException("settingValue is not a Map");
            }
            Map settingValueMap = (Map) settingValue;
            for (Object field : fields) {
                FormField formField = (FormField) field;
                if (settingValueMap.get(formField.getName()) != null) {
                    ret = ret.replaceAll(String.format("\\$\\{%s\\}", formField.getName()), Matcher.quoteReplacement(settingValueMap.get(formField.getName()).toString()));
                } else {
                    throw new IllegalArgumentException("settingValue doesn't contain values for all setting fields");
                }
            }
        }
        return ret;
    }


    @Override
    protected boolean isDecreased(final Object oldSettingValue, final Object newSettingValue) {
        if (isEmptyOrFalse(oldSettingValue) && isEmptyOrFalse(newSettingValue)) {
            return false;
        }
        if (isEmptyOrFalse(oldSettingValue)) {
            return true;
        }
        if (isEmptyOrFalse(newSettingValue)) {
            return false;
        }
        return !valuesEqual(oldSettingValue, newSettingValue);
    }

    @Override
    public String getType() {
        return "regex";
    }

    @Override
    public String toString() {
        return "RegexSetting{" +
                "regex='" + regex + '\'' +
                '}';
    }

    /**
     * Fluent setup that enables the setting and stores TRUE, which isDecreased treats as switched
     * on.
     */
    public RegexSetting enable() {
        this.setEnabled(true);
        setSettingValue(Boolean.TRUE);
        return this;
    }
}
