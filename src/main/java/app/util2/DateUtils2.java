/*
 * Date and time helpers working on epoch milliseconds: locale-aware formatting through a
 * code-to-locale table, same-day checks, hour-and-minute duration text, day boundaries and weekday
 * mapping. formatDate takes its locale from the app's locale tag when none is given. The
 * day-boundary methods use the device's default calendar unless GMT mode is asked for. The
 * next-day variants move ahead a fixed 24 hours through addDays before snapping to the boundary.
 */
package app.util2;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.datatypes.DtWeekDay.WeekDays;

import app.actions.WidgetActions;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import static java.util.Calendar.HOUR_OF_DAY;
import static java.util.Calendar.MILLISECOND;
import static java.util.Calendar.MINUTE;
import static java.util.Calendar.SECOND;

public abstract class DateUtils2 {

    /**
     * formatDate looks up the app's locale tag here and uses the "default" entry, UK, for any tag
     * not in the table.
     */
    public final static HashMap<String, Locale> localeByCode = new HashMap<String, Locale>();

    static {
        localeByCode.put("de", Locale.GERMANY);
        localeByCode.put("default", Locale.UK);
        localeByCode.put("en", Locale.UK);
        localeByCode.put("es", new Locale("es", "ES"));
        localeByCode.put("fr", Locale.FRANCE);
        localeByCode.put("us", Locale.US);
        localeByCode.put("it", Locale.ITALY);
        localeByCode.put("eg", new Locale("ar", "EG"));
        localeByCode.put("pl", new Locale("pl", "PL"));
    }


    /**
     * Returns null instead of throwing on any failure, including a null millis, a null pattern or
     * an invalid pattern; a null timeZone keeps the formatter's default zone.
     */
    public static String formatDate(Long millis, String pattern, Locale locale, TimeZone timeZone) {
        try {
            pattern = pattern.replace("Y", "y"); // week-year "Y" is treated as calendar year "y"
            if (locale == null) {
                locale = localeByCode.get(ObrolioLauncherApplication.getLocaleTag());

                if (locale == null) {
                    locale = localeByCode.get("default");
                }
            }

            DateFormat dateFormat = new SimpleDateFormat(pattern, locale);

            if (timeZone != null) {
                dateFormat.setTimeZone(timeZone);
            }

            Date date = new Date(millis);

            return dateFormat.format(date);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Compares calendar year and day-of-year in the device's default zone, so two instants on
     * either side of local midnight differ even if they are a second apart.
     */
    public static boolean isSameDay(Date date1, Date date2) {
        Calendar cal1 = Calendar.getInstance(),
                cal2 = Calendar.getInstance();

        cal1.setTime(date1);
        cal2.setTime(date2);

        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Truncates to whole minutes: 5,430,000 ms is 90.5 minutes, so with separator "/" it gives "1
     * h /30 m". Seconds are dropped and hours are not capped at 24.
     */
    public static String formatDuration(String separator, long duration) {
        long seconds = duration / 1000;
        long timeInDuration = seconds / 60;

        long hours = timeInDuration / 60;
        long minutes = timeInDuration % 60;

        return hours + " h " + separator + minutes + " m";

    }

    /**
     * Same as startOfDayIn with NO_GMT: midnight in the device's default zone.
     */
    public static long startOfDay(long millis) {
        return startOfDayIn(millis, WidgetActions.TimeZoneMode.NO_GMT);
    }

    public static long startOfDayIn(long millis, WidgetActions.TimeZoneMode mode) {
        Calendar cal = null;

        // mode must not be null; otherwise cal stays null and the set calls below throw.
        if (mode == WidgetActions.TimeZoneMode.NO_GMT) {
            cal = Calendar.getInstance();
            cal.setTimeInMillis(millis);
            cal.set(HOUR_OF_DAY, 0);
        } else if (mode == WidgetActions.TimeZoneMode.LOCAL) {
            cal = Calendar.getInstance();
            cal.setTimeInMillis(millis + cal.getTimeZone().getOffset(millis) / (60 * 60 * 1000));
            cal.set(HOUR_OF_DAY, cal.getTimeZone().getOffset(millis) / (60 * 60 * 1000));
        } else if (mode == WidgetActions.TimeZoneMode.GMT) {
            // A fresh GregorianCalendar in GMT makes the result 00:00:00.000 UTC of the instant's
            // UTC day, whatever the device zone.
            cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
            cal.setTimeInMillis(millis);
            cal.set(HOUR_OF_DAY, 0);
        }

        // Minutes, seconds and milliseconds are cleared for every mode after the hour is set.
        cal.set(MINUTE, 0);
        cal.set(SECOND, 0);
        cal.set(MILLISECOND, 0);

        return cal.getTimeInMillis();
    }

    public static long addDays(long date1, long numsOfDay) {
        // Adds whole 24-hour spans in long arithmetic, so across a daylight-saving change the
        // local wall-clock hour moves by one.
        Date d = new Date(date1 + numsOfDay * 24l * 60l * 60l * 1000l);

        return d.getTime();
    }

    public static long startOfNextDay(long millis) {
        // Moves 24 hours ahead first, then snaps to the start of that local day.
        return startOfDay(addDays(millis, 1));
    }

    public static long startOfNextDayIn(long millis, WidgetActions.TimeZoneMode mode) {
        return startOfDayIn(addDays(millis, 1), mode);
    }

    /**
     * Sets 23:59:59 in the device zone but keeps the input's millisecond field, so the result can
     * fall anywhere from .000 to .999 of that second.
     */
    public static long endOfDay(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        cal.set(HOUR_OF_DAY, 23);
        cal.set(MINUTE, 59);
        cal.set(SECOND, 59);
        return cal.getTimeInMillis();
    }

    public static long endOfNextDay(long millis) {
        return endOfDay(addDays(millis, 1));
    }

    public static String getTimeZoneId() {
        Calendar cal = Calendar.getInstance();

        TimeZone tz = cal.getTimeZone();
        return tz.getID();
    }

    /**
     * Maps Calendar's DAY_OF_WEEK in the device zone to WeekDays; the default branch returning
     * null is never reached for Calendar's seven values.
     */
    public static WeekDays getWeekDay(long d) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(d);

        switch (c.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                return WeekDays.SUNDAY;
            case Calendar.MONDAY:
                return WeekDays.MONDAY;
            case Calendar.TUESDAY:
                return WeekDays.TUESDAY;
            case Calendar.WEDNESDAY:
                return WeekDays.WEDNESDAY;
            case Calendar.THURSDAY:
                return WeekDays.THURSDAY;
            case Calendar.FRIDAY:
                return WeekDays.FRIDAY;
            case Calendar.SATURDAY:
                return WeekDays.SATURDAY;
            default:
                return null;
        }
    }

}
