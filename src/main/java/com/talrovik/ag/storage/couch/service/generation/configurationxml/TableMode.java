/*
 * Lists the two table data modes, small data and big data, each bound to its XML text; fromValue
 * resolves text to a constant through EnumValues.lookup.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import enums.EnumValues;
import enums.NamedValue;

public enum TableMode implements NamedValue {

    SMALL_DATA("smallData"),
    BIG_DATA("bigData");
    private final String value;

    TableMode(String v) {
        value = v;
    }

    @Override
    public String value() {
        return value;
    }

    public static TableMode fromValue(String v) {
        return EnumValues.lookup(TableMode.class, v, true);
    }

}
