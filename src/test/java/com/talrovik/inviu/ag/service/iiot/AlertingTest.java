package com.talrovik.inviu.ag.service.iiot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talrovik.inviu.ag.service.iiot.IoTServiceRequest.IoTServiceRequestEdit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.junit.Test;

/** Operating days and times, alert service requests. */
public class AlertingTest {

    static final String[] DAYS = {"MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY", "SUNDAY"};

    /** Monday 15 January 2024 at the given local time. */
    static long monday(int hour, int minute) {
        return new DateTime(2024, 1, 15, hour, minute).getMillis();
    }

    static IoTFacilityOperatingTimes facilityTimes(String day, long start, long stop) {
        Map<String, Object> row = new HashMap<>();
        row.put("facilityOperatingTime_day", "facilityOperatingTime_day_" + day);
        row.put("facilityOperatingTime_start", start);
        row.put("facilityOperatingTime_stop", stop);
        return new IoTFacilityOperatingTimes(row);
    }

    static IoTSectionAlertCondition condition(String day, String section, int period, int count) {
        Map<String, Object> row = new HashMap<>();
        row.put("sectionAlertingCondition_day", "sectionAlertingCondition_day_" + day);
        row.put("sectionAlertingCondition_sectionName", new HashMap<>(Collections.singletonMap("id", section)));
        row.put("sectionAlertingCondition_alertAfterPeriod", period);
        row.put("sectionAlertingCondition_alertAfterProximityCount", count);
        row.put("sectionAlertingCondition_requestReOpenAfterPeriodMinutes", 60);
        return new IoTSectionAlertCondition(row);
    }

    static IoTSectionAlertConditionOverride override(String day, String section, long start, long stop, int period, int count) {
        Map<String, Object> dayPointer = new HashMap<>();
        dayPointer.put("id", "d-" + day);
        dayPointer.put("value", "sectionAlertingConditionOverride_day_" + day);
        Map<String, Object> row = new HashMap<>();
        row.put("sectionAlertingConditionOverride_day", dayPointer);
        row.put("sectionAlertingConditionOverride_section", new HashMap<>(Collections.singletonMap("id", section)));
        row.put("sectionAlertingConditionOverride_start", start);
        row.put("sectionAlertingConditionOverride_stop", stop);
        row.put("sectionAlertingConditionOverride_alertAfterPeriod", period);
        row.put("sectionAlertingConditionOverride_alertAfterProximityCount", count);
        return new IoTSectionAlertConditionOverride(row);
    }

    static IoTSection section() {
        Map<String, Object> row = new HashMap<>();
        row.put("_id", "S1");
        row.put("section_name", "Hall");
        return new IoTSection(row);
    }

    static IoTFacility facility() {
        Map<String, Object> row = new HashMap<>();
        row.put("_id", "F1");
        row.put("facility_name", "Plant");
        return new IoTFacility(row);
    }

    static final long H8 = 8 * 3600_000L, H17 = 17 * 3600_000L;

    /** A time is inside the hours only on the row's day and between start and stop, both inclusive. */
    @Test
    public void operatingDaysAndTimes() {
        IoTFacilityOperatingTimes mondayHours = facilityTimes("MONDAY", H8, H17);
        assertTrue(new IsWithinOperatingTimes(monday(10, 0)).test(mondayHours));
        assertTrue(new IsWithinOperatingTimes(monday(17, 0)).test(mondayHours));
        assertFalse(new IsWithinOperatingTimes(monday(18, 0)).test(mondayHours));
        assertFalse(new IsWithinOperatingTimes(monday(10, 0) + DateTimeConstants.MILLIS_PER_DAY).test(mondayHours));

        IoTSectionAlertCondition mondayCondition = condition("MONDAY", "S1", 30, 3);
        assertTrue(new IsOnOperatingDay(monday(23, 59)).test(mondayCondition));
        assertFalse(new IsOnOperatingDay(monday(12, 0) - DateTimeConstants.MILLIS_PER_DAY).test(mondayCondition));

        IoTSectionAlertConditionOverride lateShift = override("MONDAY", "S1", 16 * 3600_000L, 20 * 3600_000L, 5, 1);
        assertTrue(lateShift.contains(monday(19, 0)));
        assertEquals("d-MONDAY", lateShift.getDayId());
        IoTFacilityOperatingTimes mondayEvening = facilityTimes("MONDAY", 16 * 3600_000L, 20 * 3600_000L);
        assertTrue(OperatingTimesUtil.overlapsSameDay(mondayHours, mondayEvening));
        assertFalse(OperatingTimesUtil.overlapsSameDay(facilityTimes("TUESDAY", H8, H17), mondayEvening));
        assertFalse(OperatingTimesUtil.periodsOverlap(mondayHours, facilityTimes("MONDAY", H17, 20 * 3600_000L)));
    }

    /** Day keys of all three tables map to Joda's day numbers; anything else gives -1. */
    @Test
    public void dayKeys() {
        assertEquals(DateTimeConstants.MONDAY, OperatingDaysUtil.dayNumberFromKey(null, "facilityOperatingTime_day_MONDAY"));
        assertEquals(DateTimeConstants.SUNDAY, OperatingDaysUtil.dayNumberFromKey(null, "sectionAlertingConditionOverride_day_SUNDAY"));
        assertEquals(-1, OperatingDaysUtil.dayNumberFromKey(null, "sectionAlertingCondition_day_monday"));
        assertTrue(OperatingDaysUtil.isSameDay(condition("FRIDAY", "S1", 1, 1), condition("FRIDAY", "S2", 2, 2)));
        assertFalse(OperatingDaysUtil.isSameDay(condition("FRIDAY", "S1", 1, 1), null));
    }

    /** A proximity event in operating hours opens a request with the day's condition, or the override in force. */
    @Test
    public void createsAndUpdatesServiceRequest() {
        List<IoTFacilityOperatingTimes> allDay = new ArrayList<>();
        List<IoTSectionAlertCondition> conditions = new ArrayList<>();
        for (String day : DAYS) {
            allDay.add(facilityTimes(day, 0, DateTimeConstants.MILLIS_PER_DAY - 1));
            conditions.add(condition(day, "S2", 99, 99));
            conditions.add(condition(day, "S1", 30, 3));
        }
        IoTBusinessItem item = new IoTBusinessItem(null, section(), facility(), allDay, conditions, new ArrayList<>());

        IoTServiceRequestEdit request = new IoTServiceRequestEdit(item);
        assertEquals("S1", request.getSectionId());
        assertEquals(Integer.valueOf(30), request.getAlertAfterPeriod());
        assertEquals(Integer.valueOf(3), request.getAlertAfterProximityCount());
        assertEquals(Integer.valueOf(1), request.getAlertCount());
        assertEquals(IoTServiceRequest.serviceRequest_status_NEW, request.getStatus());
        assertEquals(Long.valueOf(request.getSRCreatedOn()), request.getAlertProximityTriggerTime());

        request.incrementAlertCounter(request.getSRCreatedOn() + 1000);
        request.setStatus(IoTServiceRequest.serviceRequest_status_PENDING);
        assertEquals(Integer.valueOf(2), request.getAlertCount());
        assertEquals(Long.valueOf(request.getSRCreatedOn() + 1000), request.getLastAlertIncrementTime());
        assertEquals(IoTServiceRequest.serviceRequest_status_PENDING, request.getStatus());

        List<IoTSectionAlertConditionOverride> overrides = new ArrayList<>();
        for (String day : DAYS) {
            overrides.add(override(day, "S1", 0, DateTimeConstants.MILLIS_PER_DAY - 1, 5, 1));
        }
        IoTServiceRequestEdit overridden = new IoTServiceRequestEdit(new IoTBusinessItem(null, section(), facility(), allDay, conditions, overrides));
        assertEquals(Integer.valueOf(5), overridden.getAlertAfterPeriod());
        assertEquals(Integer.valueOf(1), overridden.getAlertAfterProximityCount());

        IoTServiceRequestEdit timer = new IoTServiceRequestEdit(section(), new TimerCondition("c1", 45, 60, "sectionAlertingCondition_day_MONDAY", 0));
        assertEquals(Integer.valueOf(45), timer.getAlertAfterPeriod());
        assertFalse(timer.getRow().containsKey(IoTServiceRequest.serviceRequest_alertAfterProximityCount));
    }

    /** No request outside the operating hours, nor for a section without conditions. */
    @Test
    public void serviceRequestRefusedOutsideHoursOrWithoutConditions() {
        List<IoTSectionAlertCondition> conditions = new ArrayList<>();
        for (String day : DAYS) {
            conditions.add(condition(day, "S1", 30, 3));
        }
        assertRefused(new IoTBusinessItem(null, section(), facility(), new ArrayList<>(), conditions, new ArrayList<>()),
                "does not fit into the Facility Operating Times");

        List<IoTFacilityOperatingTimes> allDay = new ArrayList<>();
        for (String day : DAYS) {
            allDay.add(facilityTimes(day, 0, DateTimeConstants.MILLIS_PER_DAY - 1));
        }
        assertRefused(new IoTBusinessItem(null, section(), facility(), allDay, new ArrayList<>(), new ArrayList<>()),
                "has not defined Alert Conditions");
    }

    private static void assertRefused(IoTBusinessItem item, String reason) {
        try {
            new IoTServiceRequestEdit(item);
            throw new AssertionError("request created");
        } catch (Exception e) {
            assertTrue(e instanceof ServiceRequestNotPossibleNow);
            assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains(reason));
        }
    }
}
