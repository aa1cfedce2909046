/*
 * Represents one equal-width slice of an hour, identified and ordered by its WindowId. The static
 * factories cut the hour holding a timestamp into equal windows and build the one containing it,
 * with begin and end in epoch millis.
 */
package com.talrovik.inviu.ag.service.iiot;

import java.io.Serializable;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.TimeUnit;

public class Window implements Serializable, Comparable<Window>
{
    private static final long serialVersionUID = 1L;

    WindowId windowId;

    public Window()
    {
    }

    public Window(WindowId windowId)
    {
        this.windowId = windowId;
    }

    /**
     * Example: windowSizeInSeconds 60 gives windowWidth 60000 ms; a timestamp 450500 ms past the
     * hour divides to 7 (long division truncates before the float cast), so the window spans
     * 420000 to 480000 ms past the hour.
     */
    private static Window from(Integer windowSizeInSeconds, long timestamp)
    {
        Instant whole = Instant.ofEpochMilli(timestamp).truncatedTo(ChronoUnit.HOURS);
        long millisFraction = timestamp - whole.toEpochMilli();

        long windowWidth = TimeUnit.HOURS.toMillis(1) / windowSizeInSeconds;
        Float fractionMultiplier = (float) (millisFraction / windowWidth);
        long windowNumber = fractionMultiplier.intValue();
        long millisBegin = (long) (fractionMultiplier * windowWidth);

        WindowId windowId = WindowId.from(
            whole.plusMillis(millisBegin).toEpochMilli(),
            whole.plusMillis(millisBegin + windowWidth).toEpochMilli());

        return new Window(windowId);
    }

    public static Window fromMinutes(long timestamp, Integer windowNumber)
    {
        // Gives windows of windowNumber minutes when 60 divides evenly: 4 yields 15, then width
        // 3600000 / 15 = 240000 ms. Zero, or anything above 60, ends in division by zero.
        int windowSizeInSeconds = (int) (TimeUnit.MINUTES.toSeconds(1) / windowNumber);
        return from(windowSizeInSeconds, timestamp);
    }

    public static Window fromSeconds(long timestamp, Integer windowNumber)
    {
        int windowSizeInSeconds = (int) (TimeUnit.HOURS.toSeconds(1) / windowNumber);
        return from(windowSizeInSeconds, timestamp);
    }

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof Window))
        {
            return false;
        }

        return compareTo((Window) other) == 0 ? true : false;
    }

    @Override
    public int hashCode()
    {
        return windowId.hashCode();
    }

    @Override
    public String toString()
    {
        return windowId.toString();
    }

    @Override
    public int compareTo(Window other)
    {
        return getWindowId().compareTo(other.getWindowId());
    }

    public WindowId getWindowId()
    {
        return windowId;
    }

    public void setWindowId(WindowId windowId)
    {
        this.windowId = windowId;
    }

}
