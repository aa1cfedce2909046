/*
 * Enumerates relative date ranges a date column can start filtered by. Each constant pairs the
 * string used in configuration with the string written to the database settings. Most pairs are
 * identical, but LAST_YEAR, CURRENT_YEAR and LAST_QUARTER are stored under different spellings.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import enums.EnumValues;
import enums.NamedValue;

/**
 * Default date filter for date column.
 * 
 */
public enum DateFilter implements NamedValue {

    TODAY("today", "today"), YESTERDAY("yesterday", "yesterday"), LAST_WEEK("lastWeek", "lastWeek"), CURRENT_WEEK(
            "currentWeek", "currentWeek"), NEXT_WEEK("nextWeek", "nextWeek"), LAST_MONTH("lastMonth", "lastMonth"), CURRENT_MONTH(
            "currentMonth", "currentMonth"), NEXT_MONTH("nextMonth", "nextMonth"), UNTIL_TODAY("untilToday", "untilToday"), UNTIL_YESTERDAY(
            "untilYesterday", "untilYesterday"), FROM_TODAY("fromToday", "fromToday"), UNTIL_TOMORROW("untilTomorrow",
            "untilTomorrow"), FROM_TOMORROW("fromTomorrow", "fromTomorrow"), LAST_YEAR("lastYear", "prevyear"), CURRENT_YEAR(
            "currentYear", "thisyear"), NEXT_YEAR("nextYear", "nextYear"), LAST_QUARTER("lastQuarter", "prevQuarter"), CURRENT_QUARTER(
            "currentQuarter", "currentQuarter"), NEXT_QUARTER("nextQuarter", "nextQuarter");

    /**
     * Configuration-side name, returned by value() for the NamedValue contract.
     */
    private final String value;
    /**
     * Stored spelling that DateTimeColumnType writes under the "defaultFilter" settings key; for
     * example CURRENT_YEAR stores "thisyear" although its value is "currentYear".
     */
    private final String dbValue;

    DateFilter(String v, String dbValue) {
        this.value = v;
        this.dbValue = dbValue;
    }

    /**
     * Delegates the lookup to EnumValues, which decides what the true flag means and what an
     * unmatched string returns.
     */
    public static DateFilter fromValue(String v) {
        return EnumValues.fromValue(DateFilter.class, v, true);
    }

    public String getDbValue() {
        return this.dbValue;
    }

    @Override
    public String value() {
        return this.value;
    }
}
