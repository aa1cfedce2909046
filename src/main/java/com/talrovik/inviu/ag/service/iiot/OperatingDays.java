/*
 * Describes an operating day that can be compared with another day, a date-time or a device clock
 * reading, with the helper methods left out of JSON.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.joda.time.DateTime;

import calendar.DayNumberSource;

public interface OperatingDays extends DayNumberSource {
    @Override
    @JsonIgnore
    int dayNumberFor(String day);

    String getDay();

    @JsonIgnore
    boolean isDayMatch(DateTime dateTime, int otherDayNumber);

    @JsonIgnore
    boolean isSameDay(OperatingDays other);

    @JsonIgnore
    boolean isSameDay(Long deviceRTC);
}
