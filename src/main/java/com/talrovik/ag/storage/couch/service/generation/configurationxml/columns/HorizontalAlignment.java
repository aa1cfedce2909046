/*
 * Lists horizontal alignments, each holding the lowercase string that value() returns; fromValue
 * turns such a string back into a constant through the shared EnumValues lookup.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import enums.NamedValue;
import enums.EnumValues;

public enum HorizontalAlignment implements NamedValue {

    LEFT("left"),
    CENTER("center"),
    RIGHT("right");

    /**
     * This is a string equal to LEFT's value, not the LEFT constant itself.
     */
    public static final String DEFAULT = "left";

    private final String value;

    private HorizontalAlignment(String v) {
        value = v;
    }

    @Override
    public String value() {
        return value;
    }

    public static HorizontalAlignment fromValue(String v) {
        return EnumValues.fromValue(HorizontalAlignment.class, v, true);
    }
}
