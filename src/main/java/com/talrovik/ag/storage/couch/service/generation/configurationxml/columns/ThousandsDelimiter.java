package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import enums.NamedValue;
import enums.EnumValues;

/**
 * Display mode of the thousands delimiter
 */
public enum ThousandsDelimiter implements NamedValue {
    /**
     * Show
     */
    SHOW("show"),
    /**
     * Hide
     */
    HIDE("hide"),
    /**
     * Account
     */
    ACCOUNT("account");
    private final String value;

    ThousandsDelimiter(final String value) {
        this.value = value;
    }

    /**
     * Creates enumeration value from string
     *
     * @param value string representation
     * @return related enumeration value
     */
    public static ThousandsDelimiter fromValue(String value) {
        return EnumValues.findByValue(ThousandsDelimiter.class, value, true);
    }

    @Override
    public String value() {
        return value;
    }
}
