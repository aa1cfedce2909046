/*
 * Wraps one device-insights row map, read through getters keyed mostly by "deviceInsights_" names,
 * plus DSN and GSN entries that hold a nested map whose "value" entry is the string. The base
 * class is read-mostly: incrementTNO is its only write. The nested IoTDeviceInsightsEdit adds the
 * setters and clear methods and takes still-alive sensor data. Every read and write goes to the
 * same map exposed by getRow, so changes made through an Edit are seen by any reader of that row.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.inviu.ag.plugin.service.DataRecord;
import com.talrovik.inviu.ag.service.iiot.model.StillAliveSensor;

import java.util.Map;
import java.util.Optional;

import app.error.ErrorCode;
import util.FileNames;

import column.definition.DataTypeRegistry;

/**
 * Insights record of an IoT device, backed by a row map.
 */
public class IoTDeviceInsights extends DataRecord {


    public IoTDeviceInsights(Map<String, Object> row) {
        super(row);

    }

    public Map<String, Object> getAncillary() {
        return super.getAsMap("deviceInsights_ancillary");
    }

    public String getBlockRequest() {
        // Reads the raw row entry and casts it, so a stored value that is not a String raises
        // ClassCastException.
        return (String)getRow().get("deviceInsights_blockInformation");
    }

    public String getComments() {
        return getAsString("deviceInsights_comments");
    }

    public String getCompany() {
        return getAsString("deviceInsights_company");
    }

    public String getDSN() {
        // The DSN entry is a map, and the serial string sits under its "value" key.
        return (String)super.getAsMap("DSN").get("value");
    }

    public ErrorCode getError() {
        final String errorCode = getNullableString("deviceInsights_error");
        // The code is stored by enum constant name, and valueOf throws IllegalArgumentException
        // for a name that is not an ErrorCode constant.
        return errorCode == null ? null : ErrorCode.valueOf(errorCode);
    }

    public String getGSN() {
        return (String)super.getAsMap("GSN").get("value");
    }

    public Integer getProtocolVersionInbound() {
        return super.getAsInteger("deviceInsights_protocolVersionInbound");
    }

    public Integer getProtocolVersionOutbound() {
        try {
            // Unlike the inbound getter, any failure reading the outbound version is turned into 0
            // rather than propagated.
            return super.getAsInteger("deviceInsights_protocolVersionOutbound");
        } catch (final Exception e) {
            return 0;
        }
    }

    public Long getTNO() {
        return getAsLong("deviceInsights_TNO");
    }

    /**
     * Increments the stored TNO and stores the new value.
     * If no value is stored, counting starts from 0.
     *
     * @return the new TNO
     */
    public Long incrementTNO() {
        Long originalValue = null;
        // A read failure is treated the same as a missing value, so counting restarts from 0.
        try {
            originalValue = getTNO();
        } catch (final Exception e) {
            // do nothing: this exception can be ignored as the null value is catered for
        }
        if (originalValue == null) {
            originalValue = 0L;
        }

        // Worked example: with no stored value the result is 1, and with 41 stored it is 42. The
        // new value is written with a direct put, so the key always holds the new Long afterwards.
        final Long newValue = ++originalValue;
        getRow().put("deviceInsights_TNO", newValue);
        return newValue;
    }

    public void setProtocolVersionInbound(Integer protocolVersion) {
        super.nonNullPut("deviceInsights_protocolVersionInbound", protocolVersion);
    }

    public void setProtocolVersionOutbound(Integer protocolVersion) {
        super.nonNullPut("deviceInsights_protocolVersionOutbound", protocolVersion);
    }

    /**
     * Adds the mutating operations, and through StillAliveAware it can take a StillAliveSensor.
     */
    public static class IoTDeviceInsightsEdit extends IoTDeviceInsights implements StillAliveAware {

        public IoTDeviceInsightsEdit(Map<String, Object> row) {
            super(row);
        }

        public void clearBlockRequest() {
            getRow().remove("deviceInsights_blockInformation");
        }

        public void clearErrorCode() {
            getRow().remove("deviceInsights_error");
        }

        @Override
        public void record(StillAliveSensor sensor) {
            setLastStillAlive(sensor.getRecordCreationTimestamp());
            // Optional.ofNullable(...).orElse(null) passes the battery level through unchanged,
            // null included.
            setLastStillAliveBattery(Optional.ofNullable(sensor.getBatteryLevel()).orElse(null));

        }

        public void setAncillary(Map<String, Object> ancillary) {
            super.nonNullPut("deviceInsights_ancillary", ancillary);
        }

        /**
         * <p>Setter for the block request.</p>
         *
         * @param blockRequest a {@link java.lang.String} object.
         */
        public void setBlockRequest(String blockRequest) {
            super.nonNullPut("deviceInsights_blockInformation", blockRequest);
        }

        public void setComments(String comments) {
            super.nonNullPut("deviceInsights_comments", comments);
        }

        public void setCompany(String company) {
            super.nonNullPut("deviceInsights_company", company);
        }

        public void setDSN(String DSN) {
            // A null or empty DSN leaves any existing entry untouched. Otherwise the string is
            // wrapped by DataTypeRegistry.valueMap, and getDSN reads the "value" entry of that
            // wrapper.
            if (!FileNames.isNullOrEmpty(DSN)) {
                getRow().put("DSN", DataTypeRegistry.valueMap(DSN));
            }
        }

        public void setError(ErrorCode error) {
            // A null error removes the key instead of writing anything, so getError then returns
            // null.
            if (error != null) {
                super.nonNullPut("deviceInsights_error", error.name());
            } else {
                clearErrorCode();
            }
        }

        public void setGSN(String GSN) {
            if (!FileNames.isNullOrEmpty(GSN)) {
                getRow().put("GSN", DataTypeRegistry.valueMap(GSN));
            }
        }

        public void setLastStillAlive(long lastStillAlive) {
            super.nonNullPut("deviceInsights_lastStillAlive", lastStillAlive);
        }

        public void setLastStillAliveBattery(Object battery) {
            super.nonNullPut("deviceInsights_lastStillAliveBattery", battery);
        }

    }

}
