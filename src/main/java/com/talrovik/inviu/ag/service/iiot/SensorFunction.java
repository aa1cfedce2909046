/*
 * Names the kinds of sensor function, with all but binary deprecated. identifiers() maps each
 * constant to the identifier list of its model class. value() gives the constant's name, which
 * lets the enum serve as a NamedValue.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.inviu.ag.service.iiot.model.BinarySensorData;
import com.talrovik.inviu.ag.service.iiot.model.ErrorEvent;
import com.talrovik.inviu.ag.service.iiot.model.OperatingTimesSensor;
import com.talrovik.inviu.ag.service.iiot.model.ProximityCounter;
import com.talrovik.inviu.ag.service.iiot.model.ProximitySensor;
import com.talrovik.inviu.ag.service.iiot.model.StillAliveSensor;
import com.talrovik.inviu.ag.service.iiot.model.TemperatureSensor;
import com.talrovik.inviu.ag.service.iiot.model.TrackingEventsSensor;

import enums.NamedValue;

import java.util.Arrays;
import java.util.List;

public enum SensorFunction implements NamedValue {
    @Deprecated
    proximityEvents,
    @Deprecated
    temperatureMeasurements,
    @Deprecated
    trackingEvents,
    @Deprecated
    operatingTimes,
    @Deprecated
    stillAliveEvents,
    @Deprecated
    proximityCounters,
    @Deprecated
    errorEvents,
    binary;

    public List<String> identifiers() {
        List<String> output;
        // Every constant has its own case, so none of the current eight reaches the empty-list
        // default; binary, for instance, returns BinarySensorData.identifiers().
        switch (this) {
            case proximityEvents:
                output = ProximitySensor.identifiers();
                break;
            case temperatureMeasurements:
                output = TemperatureSensor.identifiers();
                break;
            case trackingEvents:
                output = TrackingEventsSensor.identifiers();
                break;
            case operatingTimes:
                output = OperatingTimesSensor.identifiers();
                break;
            case stillAliveEvents:
                output = StillAliveSensor.identifiers();
                break;
            case proximityCounters:
                output = ProximityCounter.identifiers();
                break;
            case errorEvents:
                output = ErrorEvent.identifiers();
                break;
            case binary:
                output = BinarySensorData.identifiers();
                break;
            default:
                output = Arrays.asList();
                break;
        }

        return output;
    }

    @Override
    public String value() {
        // The value is the constant's name, e.g. "binary" for binary, so it matches what valueOf
        // expects.
        return this.name();
    }
}
