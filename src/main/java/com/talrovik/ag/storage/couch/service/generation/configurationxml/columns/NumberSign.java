/*
 * Names the three sign classes a number can have, each with a regex over its text form and a value
 * string used in settings. The static helpers turn a not-negative flag into the list of allowed
 * sign names.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import enums.EnumValues;
import enums.NamedValue;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Limits the numeric input to the provided numeric signs (number constraints, positive or negative number)
 */
public enum NumberSign implements NamedValue {

    /**
     * Matches a minus sign followed by a nonzero number: "-5", "-0.5" and "-007" match, while "-0"
     * and "-0.0" do not.
     */
    lessThanZero("lessThanZero", "^-(0*[1-9][0-9]*(\\.[0-9]+)?|0+\\.[0-9]*[1-9][0-9]*)$"),
    greaterThanZero("greaterThanZero", "^(0*[1-9][0-9]*(\\.[0-9]+)?|0+\\.[0-9]*[1-9][0-9]*)$"),
    /**
     * Accepts text made only of zeros and dots, such as "0", "0.00" or ".0".
     */
    equalToZero("equalToZero", "^[\\.0]*$");
    private final String value;
    private String _regex;

    NumberSign(String value, String regex) {
        this.value = value;
        this._regex = regex;
    }

    /**
     * null reads as true; otherwise only the text "true", in any letter case, gives true. Example:
     * "yes" gives false, and so all three signs.
     */
    public static Pair<Boolean, List<String>> convertToNumberSigns(Object value) {
        Boolean notNegative = (value == null) ? true : Boolean.parseBoolean(value.toString());
        return Pair.of(notNegative, convertToNumberSigns(notNegative));
    }

    public static NumberSign fromValue(String value) {
        return EnumValues.findByValue(NumberSign.class, value);
    }


    /**
     * equalToZero always comes first, then greaterThanZero, and lessThanZero is added only when
     * notNegative is false.
     */
    public static List<String> convertToNumberSigns(Boolean notNegative) {
        List<String> converted = new ArrayList<>();
        converted.add(NumberSign.equalToZero.value());
        if (notNegative) {
            converted.add(NumberSign.greaterThanZero.value());
        } else {
            converted.add(NumberSign.greaterThanZero.value());
            converted.add(NumberSign.lessThanZero.value());
        }
        return converted;
    }

    public String getRegex() {
        return _regex;
    }

    @Override
    public String value() {
        return value;
    }
}
