package com.talrovik.inviu.ag.service.iiot;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

/**
 * Utility class of default implementations for {@link OperatingDays}.
 */
public abstract class OperatingDaysUtil {

	/**
	 * Matches a Day ID key to a DayOfWeek number (Monday-Sunday <=> 1-7), or -1 if the key
	 * is not known.
	 * 
	 * @param days
	 *            the day specification
	 * @param dayId
	 *            a key corresponding to a Day specification
	 * @return the corresponding DayOfWeek number for mapping through {@link DateTime}.
	 */
	public static int dayNumberFromKey(OperatingDays days, String dayId) {
		// days is not read; the result depends on dayId alone. Three key prefixes per weekday map
		// to the same Joda number.
		int dayNumber;

		// Keys match exactly and case-sensitively; a null dayId throws NullPointerException here.
		switch (dayId) {
		case "sectionAlertingCondition_day_MONDAY":
		case "sectionAlertingConditionOverride_day_MONDAY":
		case "facilityOperatingTime_day_MONDAY":
			dayNumber = DateTimeConstants.MONDAY;
			break;
		case "sectionAlertingCondition_day_TUESDAY":
		case "sectionAlertingConditionOverride_day_TUESDAY":
		case "facilityOperatingTime_day_TUESDAY":
			dayNumber = DateTimeConstants.TUESDAY;
			break;
		case "sectionAlertingCondition_day_WEDNESDAY":
		case "sectionAlertingConditionOverride_day_WEDNESDAY":
		case "facilityOperatingTime_day_WEDNESDAY":
			dayNumber = DateTimeConstants.WEDNESDAY;
			break;
		case "sectionAlertingCondition_day_THURSDAY":
		case "sectionAlertingConditionOverride_day_THURSDAY":
		case "facilityOperatingTime_day_THURSDAY":
			dayNumber = DateTimeConstants.THURSDAY;
			break;
		case "sectionAlertingCondition_day_FRIDAY":
		case "sectionAlertingConditionOverride_day_FRIDAY":
		case "facilityOperatingTime_day_FRIDAY":
			dayNumber = DateTimeConstants.FRIDAY;
			break;
		case "sectionAlertingCondition_day_SATURDAY":
		case "sectionAlertingConditionOverride_day_SATURDAY":
		case "facilityOperatingTime_day_SATURDAY":
			dayNumber = DateTimeConstants.SATURDAY;
			break;
		case "sectionAlertingCondition_day_SUNDAY":
		case "sectionAlertingConditionOverride_day_SUNDAY":
		case "facilityOperatingTime_day_SUNDAY":
			dayNumber = DateTimeConstants.SUNDAY;
			break;
		default:
			// Any other key, including another prefix or casing, gives -1, which no Joda day of
			// week equals.
			dayNumber = -1;
		}

		return dayNumber;
	}

	/**
	 * Determines whether the given DayOfWeek number matches the Day ID of the day
	 * specification.
	 * 
	 * @param days
	 *            the day specification
	 * @param targetTime
	 *            the target DateTime being evaluated
	 * @param dayNumber
	 *            the DayOfWeek number to compare
	 * @return true if the DayOfWeek number corresponds to the Day ID of the specification
	 */
	public static boolean matchesDayNumber(OperatingDays days, DateTime targetTime, int dayNumber) {
		// targetTime is not read; dayNumber is compared with what days.dayNumberFor returns for
		// days.getDay().
		return dayNumber == days.dayNumberFor(days.getDay());
	}

	/**
	 * Returns whether the day parameters are duplicated for the given day of week.
	 * 
	 * @param days
	 *            the day specification
	 * @param that
	 *            a secondary day specification
	 * @return true if they are the same
	 */
	public static boolean isSameDay(OperatingDays days, OperatingDays that) {
		boolean result;

		// A null other specification never counts as the same day; a null getDay() on days throws.
		if (null == that) {
			result = false;
		} else {
			result = days.getDay().equals(that.getDay());
		}

		return result;
	}

	/**
	 * Tests whether the day of the specified timestamp matches the day specification.
	 * 
	 * @param days
	 *            the day specification
	 * @param timestamp
	 *            the timestamp to test
	 * @return true if the specified {@code Day} is configured
	 */
	public static boolean isActiveOn(OperatingDays days, Long timestamp) {
		// A Long selects Joda's Object constructor, where null means the current time; the weekday
		// (1 Monday to 7 Sunday) uses the default time zone.
		final DateTime time = new DateTime(timestamp);
		return days.isDayMatch(time, time.getDayOfWeek());
	}
}
