/*
 * Contract shared by the payload containers: accept readings per sensor function, then read them
 * back flat (getData), grouped by function (getTypedPayloads), or by one function name, with
 * metadata alongside.
 */
package com.talrovik.inviu.ag.service.iiot;

import java.util.List;
import java.util.Map;

public interface SensorPayloadAPI {

    public abstract void accept(String sensorFunction, List<Map<String, Object>> payloads);

    public abstract String firstSensorFunction();

    public abstract List<Map<String, Object>> getData();

    public abstract Map<String, Object> getMetadata();

    public abstract Map<String, List<Map<String, Object>>> getTypedPayloads();

    public abstract void setMetadata(Map<String, Object> metadata);
}
