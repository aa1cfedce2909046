/*
 * Lists the field datatypes, each paired with the string that names it, and resolves such a string
 * back to a constant.
 */
package com.obrolio.entities;

public enum DataType {
    TEXT("text"),
    NUMBER("number"),
    STATUS("status"),
    DATETIME("dateTime"),
    PHONENUMBERS("phoneNumbers"),
    POINTER("pointer"),
    ASSIGNMENT("assignment"),
    DATE("date"),
    /**
     * The value is singular "signature" though the constant is plural, so lookups must use the
     * singular.
     */
    SIGNATURES("signature"),
    PICTURES("pictures"),
    AUDIO("audio"),
    VIDEO("video"),
    DOCUMENTS("documents"),
    EMAIL("email"),
    GPS("GPS"),
    TIME("time"),
    IBEACON("iBeacon"),
    ROWS("rows"),
    ROWSCOLUMN("rowsColumn"),
    DATETIMEDIFF("dateTimeDiff"),
    COUNTER("counter"),
    ENUM("enum"),
    WEEKDAY("weekday"),
    FREQUENCY("frequency"),
    BANKDETAILS("banking"),
    LOOKUP("lookup");
    
    private final String value;

    DataType(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    public static DataType getDataTypeByValue(String value) {
        // Primitive-style names are aliased before the scan: null and "string" become TEXT,
        // "boolean" STATUS, "integer" and "long" NUMBER.
        if (value == null || value.equals("string")) {
            return TEXT;
        }
        if (value.equals("boolean")) {
            return STATUS;
        }
        if (value.equals("integer")) {
            return NUMBER;
        }
        if (value.equals("long")) {
            return NUMBER;
        }
        // Matching is case-sensitive, so "gps" finds nothing, because the constant's value is
        // "GPS", and null is returned.
        for (DataType tt : values()) {
            if (tt.getValue().equals(value)) {
                return tt;
            }
        }
        return null;
    }
}
