/*
 * Wraps a row map as a facility record and exposes it through Grouping, whose name is the
 * facility_name value.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.inviu.ag.plugin.service.DataRecord;

import java.util.Map;

public class IoTFacility extends DataRecord implements Grouping
    {
    public static final String facility_name = "facility_name";
    public static final String facility_comment = "facility_comment";
    public static final String facility_timeZone = "facility_timeZone";

    public IoTFacility(Map<String, Object> row)
        {super(row);
        }

    public String getFacilityName()
        {return getAsString(facility_name);
        }

    @Override public String getName()
        {return getFacilityName();}

    /**
     * The time zone comes back as a map read from facility_timeZone, not as a string.
     */
    public Map<String, Object> getTimeZone()
        {return super.getAsMap(facility_timeZone);
        }

    /**
     * Writes facility_name, the same key that getName reads.
     */
    public void setName(String name)
        {super.nonNullPut(facility_name, name);
        }
    }
