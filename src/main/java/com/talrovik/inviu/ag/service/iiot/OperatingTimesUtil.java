package com.talrovik.inviu.ag.service.iiot;

import org.joda.time.DateTime;
import org.joda.time.Interval;

public abstract class OperatingTimesUtil {

	/**
	 * Returns whether the specified time is contained within a scheduled operating day
	 * and time.
	 * 
	 * @param times
	 *            the operating times specification of a day of the week
	 * @param timestamp
	 *            the timestamp to test
	 * @return true if the timestamp matches a day and time from the operating times
	 */
	public static boolean containsTime(OperatingTimes times, Long timestamp) {

		final DateTime time = new DateTime(timestamp);
		// The day check runs first, so timestamps on other days are rejected before any clock
		// comparison.
		if (!times.isDayMatch(time, time.getDayOfWeek())) {
			// not a match for this day
			return false;
		}

		boolean result;
		// Milliseconds since midnight in the default zone, e.g. 08:30 is 30,600,000; both bounds
		// are inclusive, so a start above stop never matches.
		final long millisOfDay = time.getMillisOfDay();
		if (millisOfDay >= times.getStartTime() && millisOfDay <= times.getStopTime()) {
			// matched the start and stop times
			result = true;
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * Returns true if this operating times overlap the specified other operating times on
	 * the same day.
	 * 
	 * @param times
	 *            the operating times specification of a day of the week
	 * @param other
	 *            the other operating times to compare
	 * @return true if the specifications overlap for the same day
	 */
	public static boolean overlapsSameDay(OperatingTimes times, OperatingTimes other) {

		boolean result;
		// Periods are compared only when both specifications name the same day.
		if (times.isSameDay(other)) {
			result = times.overlapsPeriod(other);
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * Returns whether two operating time periods overlap.
	 * 
	 * @param times
	 *            the operating times specification of a day of the week
	 * @param other
	 *            the other operating times to compare
	 * @return true if the specifications overlap
	 */
	public static boolean periodsOverlap(OperatingTimes times, OperatingTimes other) {

		// Joda intervals are half-open, so a stop equal to the other's start is no overlap, unlike
		// inclusive containsTime. A stop before its start throws IllegalArgumentException.
		final Interval thisInterval = new Interval(times.getStartTime().longValue(), times.getStopTime().longValue());
		final Interval otherInterval = new Interval(other.getStartTime().longValue(), other.getStopTime().longValue());

		return thisInterval.overlaps(otherInterval);
	}

	/**
	 * Default (no-op) constructor for class that only represents a utility to be
	 * statically reached.
	 */
	public OperatingTimesUtil() {
		// no-op for static class
	}
}
