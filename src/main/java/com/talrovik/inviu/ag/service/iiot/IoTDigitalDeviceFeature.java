/*
 * Wraps a row map as a device feature record whose serial number is read from the DSN key and
 * serialized to JSON under that same key.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.inviu.ag.plugin.service.DataRecord;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Objects;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class IoTDigitalDeviceFeature extends DataRecord
    {public static final String DSN = "DSN";
    public static final String editHistory = "editHistory";

    public IoTDigitalDeviceFeature(Map<String, Object> row)
        {super(row);
        }

    /**
     * Objects.toString yields the text null for a missing value, so NON_NULL never omits this
     * property.
     */
    @JsonProperty(value = DSN)
    public String getSerialNumber()
        {return Objects.toString(getRow().get(DSN));
        }
    }
