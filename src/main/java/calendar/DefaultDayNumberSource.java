package calendar;

import java.util.Locale;

import org.joda.time.DateTimeConstants;

/**
 * Day numbers of the English weekday names ("monday" to "sunday", any case): Monday 1 to Sunday 7, as Joda-Time
 * numbers them.
 */
public class DefaultDayNumberSource implements DayNumberSource {

    @Override
    public int dayNumberFor(String day) {
        switch (day.trim().toLowerCase(Locale.ROOT)) {
            case "monday":
                return DateTimeConstants.MONDAY;
            case "tuesday":
                return DateTimeConstants.TUESDAY;
            case "wednesday":
                return DateTimeConstants.WEDNESDAY;
            case "thursday":
                return DateTimeConstants.THURSDAY;
            case "friday":
                return DateTimeConstants.FRIDAY;
            case "saturday":
                return DateTimeConstants.SATURDAY;
            case "sunday":
                return DateTimeConstants.SUNDAY;
            default:
                throw new IllegalArgumentException("unknown day: " + day);
        }
    }
}
