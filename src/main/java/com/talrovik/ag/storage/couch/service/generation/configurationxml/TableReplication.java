/*
 * Lists the table replication settings none, table and all with their XML text; fromValue passes
 * ALL to EnumValues.lookupOrDefault as its default constant.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import enums.EnumValues;
import enums.NamedValue;

public enum TableReplication implements NamedValue {

    NONE("none"),
    TABLE("table"),
    ALL("all");
    private final String value;

    TableReplication(String v) {
        value = v;
    }

    @Override
    public String value() {
        return value;
    }

    public static TableReplication fromValue(String v) {
        return EnumValues.lookupOrDefault(TableReplication.class, v, ALL);
    }

}
