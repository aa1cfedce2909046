package com.talrovik.ag.storage.couch.service.generation.configurationxml.filter;

import enums.EnumValues;
import enums.NamedValue;

/**
 * Type defines when data can be replicated from server.
 *
 */
public enum ReplicateFromServer  implements NamedValue {

    /** Indicates that all data can be replicated. */
    ALL("all"),

    /** Indicates that no data can be replicated. */
    NONE("none"),

    /**
     * Indicates that only data "of the table" can be replicated.
     */
    TABLE("table");

    /**
     * Enumeration value.
     */
    private final String value;

    /**
     * Creates enum constant with given value.
     * 
     * @param string
     *            enumeration value.
     */
    private ReplicateFromServer(final String string) {
        // The value is the lowercase platform string, e.g. TABLE maps to "table"; it is not the
        // constant name.
        value = string;
    }

    /**
     * Gets enumeration value from string .
     * 
     * @param string
     *            enumeration values in platform specific format.
     * @return enumeration values.
     */
    public static ReplicateFromServer fromValue(final String string) {
        // This is the reverse of value(), e.g. "none" yields NONE.
        return EnumValues.fromValue(ReplicateFromServer.class, string, true);
    }

    /**
     * Gets string value.
     * 
     * @return string representation of enum
     */
    @Override
    public String value() {
        // Returns the stored lowercase string rather than name().
        return value;
    }
}
