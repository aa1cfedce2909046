/*
 * Wraps one row map as a facility's operating window for a single weekday, with the active flag,
 * day, start, stop and facility reference stored under the key constants below. Reads go through
 * the inherited typed getters. Every time and day comparison is passed to OperatingTimesUtil or
 * OperatingDaysUtil with this record as the first argument, so those helpers see the record only
 * through its OperatingTimes getters. The base class has no setters; the nested edit subclass
 * builds a new row from typed arguments.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.inviu.ag.plugin.service.DataRecord;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.joda.time.DateTime;

import column.definition.DataTypeRegistry;

public class IoTFacilityOperatingTimes extends DataRecord implements OperatingTimes {
    /**
     * Active flag.
     */
    public static final String facilityOperatingTime_active = "facilityOperatingTime_active";

    /**
     * Day of operation.
     */
    public static final String facilityOperatingTime_day = "facilityOperatingTime_day";

    /**
     * Day.
     */
    public static final String facilityOperatingTime_day_FRIDAY = "facilityOperatingTime_day_FRIDAY";

    /**
     * Day.
     */
    public static final String facilityOperatingTime_day_MONDAY = "facilityOperatingTime_day_MONDAY";

    /**
     * Day.
     */
    public static final String facilityOperatingTime_day_SATURDAY = "facilityOperatingTime_day_SATURDAY";

    /**
     * Day.
     */
    public static final String facilityOperatingTime_day_SUNDAY = "facilityOperatingTime_day_SUNDAY";

    /**
     * Day.
     */
    public static final String facilityOperatingTime_day_THURSDAY = "facilityOperatingTime_day_THURSDAY";

    /**
     * Day.
     */
    public static final String facilityOperatingTime_day_TUESDAY = "facilityOperatingTime_day_TUESDAY";

    /**
     * Day.
     */
    public static final String facilityOperatingTime_day_WEDNESDAY = "facilityOperatingTime_day_WEDNESDAY";

    /**
     * Facility.
     */
    public static final String facilityOperatingTime_facilityName = "facilityOperatingTime_facilityName";

    /**
     * Start of operation.
     */
    public static final String facilityOperatingTime_start = "facilityOperatingTime_start";

    /**
     * End of operation.
     */
    public static final String facilityOperatingTime_stop = "facilityOperatingTime_stop";

    /**
     * @param row existing map
     */
    public IoTFacilityOperatingTimes(Map<String, Object> row) {
        super(row);
    }

    @Override
    public boolean contains(Long epochMillis) {
        return OperatingTimesUtil.containsTime(this, epochMillis);
    }

    @Override
    public int dayNumberFor(String day) {
        return OperatingDaysUtil.dayNumberFromKey(this, day);
    }

    @Override
    public String getDay() {
        return super.getAsString(facilityOperatingTime_day);
    }

    public String getFactilityId() {
        // Reads the facility entry as a nested map and returns its "id" value as text. Because the
        // one-argument Objects.toString is used, a missing id gives the string "null" rather than
        // null.
        return Objects.toString(super.getPointer(facilityOperatingTime_facilityName).get("id"));
    }

    @Override
    public Long getStartTime() {
        return getAsLong(facilityOperatingTime_start);
    }

    @Override
    public Long getStopTime() {
        return getAsLong(facilityOperatingTime_stop);
    }

    public boolean isActive() {
        return getAsBoolean(facilityOperatingTime_active);
    }

    @Override
    public boolean isDayMatch(DateTime dateTime, int dayOfWeek) {
        return OperatingDaysUtil.matchesDayNumber(this, dateTime, dayOfWeek);
    }

    @Override
    public boolean isSameDay(OperatingDays day) {
        return OperatingDaysUtil.isSameDay(this, day);
    }

    @Override
    public boolean overlaps(OperatingTimes period) {
        // The two overlap methods go to different helpers, overlapsSameDay here and periodsOverlap
        // below, so callers pick which check they need.
        return OperatingTimesUtil.overlapsSameDay(this, period);
    }

    @Override
    public boolean overlapsPeriod(OperatingTimes period) {
        return OperatingTimesUtil.periodsOverlap(this, period);
    }

    @Override
    public boolean isSameDay(Long epochMillis) {
        // Unlike isSameDay(OperatingDays), this overload takes a timestamp and goes to
        // OperatingDaysUtil.isActiveOn.
        return OperatingDaysUtil.isActiveOn(this, epochMillis);
    }

    /**
     * Builds a complete row from scratch. The constructor hands the base an empty HashMap and then
     * writes all five fields, so the record never wraps caller-owned data.
     */
    public static class IoTFacilityOperatingTimesEdit extends IoTFacilityOperatingTimes {
        /**
         * @param facility   existing facility
         * @param dayOfWeek  day of week
         * @param start      start time of operation
         * @param stop       end time of operation
         * @param active     mark operating time as active
         */
        public IoTFacilityOperatingTimesEdit(
                IoTFacility facility,
                String dayOfWeek,
                int start,
                int stop,
                boolean active
        ) {
            // The super call must come first so that the map exists before the setters write into
            // it.
            super(new HashMap<>());
            setFacility(facility);
            setDay(dayOfWeek);
            // Start and stop are stored as int here, while the base getters read them back through
            // getAsLong.
            setStartTime(start);
            setStopTime(stop);
            setActive(active);
        }

        private void setActive(boolean active) {
            super.nonNullPut(facilityOperatingTime_active, active);
        }

        private void setDay(String day) {
            super.nonNullPut(facilityOperatingTime_day, day);
        }

        private void setFacility(IoTFacility facility) {
            // Stores the facility as the id/name map from DataTypeRegistry.idValueMap, and
            // getFactilityId later reads that map's "id" entry. A null facility fails here with a
            // NullPointerException on getId.
            super.nonNullPut(
                facilityOperatingTime_facilityName,
                DataTypeRegistry.idValueMap(facility.getId(), facility.getName())
            );
        }

        private void setStartTime(int start) {
            super.nonNullPut(facilityOperatingTime_start, start);
        }

        private void setStopTime(int stop) {
            super.nonNullPut(facilityOperatingTime_stop, stop);
        }
    }
}
