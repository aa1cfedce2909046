/*
 * Lists the platform values a role may target, each bound to its lowercase XML text; fromValue
 * resolves such text through EnumValues.lookup.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import enums.EnumValues;
import enums.NamedValue;

public enum RolePlatform implements NamedValue {

    LAUNCHER("launcher"),
    ALL("all");
    private final String value;

    RolePlatform(String v) {
        value = v;
    }

    @Override
    public String value() {
        return value;
    }

    public static RolePlatform fromValue(String v) {
        return EnumValues.lookup(RolePlatform.class, v, true);
    }

}
