/*
 * Names the kinds of table menu action, import, export and plugin function, each bound to the text
 * used in XML; fromValue resolves that text through EnumValues.lookup.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import enums.EnumValues;
import enums.NamedValue;

public enum TableMenuFunction implements NamedValue {

    IMPORT("import"),
    EXPORT("export"),
    PLUGIN_FUNCTION("pluginFunction");
    private final String value;

    TableMenuFunction(String v) {
        value = v;
    }

    @Override
    public String value() {
        return value;
    }

    public static TableMenuFunction fromValue(String v) {
        return EnumValues.lookup(TableMenuFunction.class, v, true);
    }

}
