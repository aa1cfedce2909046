/*
 * Customer-facing view of a device. It holds the serial, NFC tag, name and alert preference flags
 * in a row keyed by the public constants, which also serve as JSON property names.
 * IoTDevice.toCustomerDevice fills a new instance through accept.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.inviu.ag.plugin.service.DataRecord;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Objects;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class IoTDeviceCustomer extends DataRecord {

    public final static String deviceName = "deviceName";
    public final static String device_NFC = "NFC";
    public final static String device_alertOnAppliedCommands = "device_alertOnAppliedCommands";
    public final static String device_alertOnBlockEvents = "device_alertOnBlockEvents";
    public final static String device_alertOnLateStillAlive = "device_alertOnLateStillAlive";
    public final static String device_alertOnNewPayload = "device_alertOnNewPayload";
    public final static String device_alertOnPayloadOutOfRange = "device_alertOnPayloadOutOfRange";
    /**
     * This is the same tDSN key that IoTDevice uses for its serial.
     */
    public final static String device_obrolioSerialNumber = "tDSN";

    public IoTDeviceCustomer(Map<String, Object> sourceData) {
        super(sourceData);
    }

    /**
     * Copies the serial every time and the NFC only when the device has one, leaving the name and
     * alert flags untouched. JsonIgnore keeps this method out of Jackson's mapping.
     */
    @JsonIgnore
    public void accept(IoTDevice body) {
        getRow().put(device_obrolioSerialNumber, body.getSerialNumber());
        String nfc = body.getNFC();
        if (nfc != null)
            getRow().put(device_NFC, nfc);
    }

    /**
     * Objects.toString gives the text "null" for an absent key, so the NON_NULL rule never drops
     * these three properties.
     */
    @JsonProperty(device_NFC)
    public String getNFC() {
        return Objects.toString(getRow().get(device_NFC));
    }

    @JsonProperty(deviceName)
    public String getName() {
        return Objects.toString(getRow().get(deviceName));
    }

    @JsonProperty(device_obrolioSerialNumber)
    public String getSerialNumber() {
        return Objects.toString(getRow().get(device_obrolioSerialNumber));
    }

    /**
     * The alert flags are read straight from the row; accept never sets them.
     */
    public boolean isAlertOnAppliedCommands() {
        return super.getAsBoolean(device_alertOnAppliedCommands);
    }

    public boolean isAlertOnBlockEvents() {
        return super.getAsBoolean(device_alertOnBlockEvents);
    }

    public boolean isAlertOnLateStillAlive() {
        return super.getAsBoolean(device_alertOnLateStillAlive);
    }

    public boolean isAlertOnOutOfRangePayload() {
        return super.getAsBoolean(device_alertOnPayloadOutOfRange);
    }

    public boolean isAlertOnPayload() {
        return super.getAsBoolean(device_alertOnNewPayload);
    }

}
