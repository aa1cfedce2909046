package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import enums.NamedValue;
import enums.EnumValues;

import org.apache.commons.lang3.StringUtils;

/**
 * Poiner column available table type
 */
public enum RefTableType implements NamedValue {
    /**
     * Application RefTableType.
     */
    APPLICATION("application"),
    /**
     * System RefTableType.
     */
    SYSTEM("system");
    private final String value;

    RefTableType(final String value) {
        this.value = value;
    }

    /**
     * Creates enumeration value from string
     *
     * @param value string representation
     * @return related enumeration value
     */
    public static RefTableType fromValue(final String value) {
        return EnumValues.findByValue(RefTableType.class, value, true);
    }

    /**
     * Extracts related schema id from format (APPLICATION or SYSTEM)[$appId]$_tableId string representation
     *
     * @param format Schema id string representation
     * @return appId if available
     */
    public static String readAppId(final String format) {
        if (StringUtils.isEmpty(format)) {
            return null;
        }
        String[] split = format.split("\\$");
        if (split.length > 2 && APPLICATION == RefTableType.fromValue(split[0])) {
            return split[1];
        }

        return null;
    }

    /**
     * Extracts tableId from [$appId]$tableName string representation
     *
     * @param format tableId string representation
     * @return tableId
     */
    public static String readTableName(final String format) {
        if (StringUtils.isEmpty(format)) {
            return null;
        }
        String[] split = format.split("\\$");
        if (split.length > 2 && APPLICATION == RefTableType.fromValue(split[0])) {
            return split[2];
        }
        if (split.length > 1) {
            return split[1];
        }

        return null;
    }

    /**
     * Create correct db table format from formatted settings
     *
     * @param table table name
     * @param appId application identifier
     * @return complete table string for db
     */
    public String formatTableToReference(String table, String appId) {
        return value + "$" + appId + "$" + table;
    }

    /**
     * Create correct db table format from formatted settings
     *
     * @param table table name
     * @return complete table string for db
     */
    public String formatTableToReference(String table) {
        return value + "$" + table;
    }

    @Override
    public String value() {
        return value;
    }
}
