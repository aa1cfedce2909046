/*
 * Builds one sensor reading from a raw key/value entry, with an invalid-data handler passed in
 * alongside.
 */
package com.talrovik.inviu.ag.service.iiot;

import java.util.Map;

public interface SensorReadingFactory {
    IotSensorData newReading(Map<String, Object> entry, IoTInvalidDataHandler invalid) throws InvalidIotSensorDataException;
}
