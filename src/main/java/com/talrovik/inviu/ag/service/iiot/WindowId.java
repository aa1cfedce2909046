/*
 * Holds a time window as begin and end epoch millis. Ordering and equality look at begin only, so
 * ids sharing a begin but differing in end are equal; contains treats both bounds as inclusive,
 * while hasEnded and precedes compare strictly.
 */
package com.talrovik.inviu.ag.service.iiot;

import java.io.Serializable;
import java.util.Date;

public class WindowId implements Serializable, Comparable<WindowId>
{

    private static final long serialVersionUID = 1L;

    long begin;
    long end;

    public WindowId()
    {
    }

    public WindowId(long begin, long end)
    {
        this.begin = begin;
        this.end = end;
    }

    public static WindowId from(long begin, long end)
    {
        return new WindowId(begin, end);
    }

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof WindowId))
        {
            return false;
        }

        return compareTo((WindowId) other) == 0 ? true : false;
    }

    @Override
    public int hashCode()
    {
        // intValue keeps only the low 32 bits of begin; end is ignored, as in equals.
        return new Long(begin).intValue() * 31;
    }

    @Override
    public String toString()
    {
        // Both bounds are rendered through java.util.Date, so the text follows the JVM default
        // time zone.
        return new StringBuffer().append("start:").append(new Date(begin).toString()).append(" -> end:")
                .append(new Date(end).toString()).toString();
    }

    @Override
    public int compareTo(WindowId other)
    {
        return Long.compare(getBegin(), other.getBegin());
    }

    public boolean contains(long timestamp)
    {
        return begin <= timestamp && timestamp <= end;
    }

    /**
     * A timestamp equal to end is still contained, so this turns true only one millisecond later.
     */
    public boolean hasEnded(long timestamp)
    {
        return end < timestamp;
    }

    public boolean precedes(long timestamp)
    {
        return begin < timestamp;
    }

    public long getBegin()
    {
        return begin;
    }

    public void setBegin(long begin)
    {
        this.begin = begin;
    }

    public long getEnd()
    {
        return end;
    }

    public void setEnd(long end)
    {
        this.end = end;
    }

}
