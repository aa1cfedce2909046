package calendar;

/**
 * Gives the day-of-week number (Monday 1 to Sunday 7) for a day name or day key.
 */
public interface DayNumberSource {

    int dayNumberFor(String day);
}
