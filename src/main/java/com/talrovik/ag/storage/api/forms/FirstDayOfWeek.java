package com.talrovik.ag.storage.api.forms;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import enums.EnumValues;
import enums.NamedValue;

public enum FirstDayOfWeek implements NamedValue {
    SUNDAY("sunday"),
    MONDAY("monday");

    private final String value;

    FirstDayOfWeek(String value) {
        this.value = value;
    }

    /**
     * Returns the first day of week for the given value, with MONDAY as default.
     * 
     * @param value
     *            the value.
     * @return the first day of week.
     */
    @JsonCreator
    public static FirstDayOfWeek fromValue(final String value) {
        // JSON values go through this method, and any value EnumValues does not match becomes
        // MONDAY instead of an error.
        return EnumValues.fromValue(FirstDayOfWeek.class, value, MONDAY);
    }

    @Override
    @JsonValue
    public String value() {
        return value;
    }

}
