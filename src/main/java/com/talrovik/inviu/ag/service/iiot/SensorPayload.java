/*
 * Holds sensor readings for a single sensor function: a list of key/value maps serialized as
 * "data", plus a function name kept out of JSON. Callers fill it either through accept, which sets
 * both together, or through the setters. getTypedPayloads then exposes the list as a one-entry map
 * keyed by that function.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = false)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SensorPayload extends AbstractSensorPayload {

    @JsonProperty("data")
    @NotNull
    List<Map<String, Object>> data;
    /**
     * Not serialized, so after JSON deserialization this stays null until accept or
     * setSensorFunction is called.
     */
    @JsonIgnore
    private String sensorFunction;

    @Override
    public void accept(String sensorFunction, List<Map<String, Object>> payloads) {
        // Replaces any earlier function and list rather than merging with them.
        this.sensorFunction = sensorFunction;
        this.data = payloads;
    }

    @Override
    public String firstSensorFunction() {
        return sensorFunction;
    }

    @Override
    public List<Map<String, Object>> getData() {
        return data;
    }

    @JsonProperty("data")
    public void setData(@NotNull List<Map<String, Object>> data) {
        this.data = data;
    }

    @JsonIgnore
    public void setSensorFunction(String sensorFunction) {
        this.sensorFunction = sensorFunction;
    }

    @Override
    public Map<String, List<Map<String, Object>>> getTypedPayloads() {
        Map<String, List<Map<String, Object>>> result = new HashMap<>();
        // If sensorFunction is still null, the single entry goes under a null key, which HashMap
        // permits.
        result.put(sensorFunction, data);
        return result;
    }
}
