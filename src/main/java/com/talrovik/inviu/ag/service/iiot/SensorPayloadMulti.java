/*
 * Collects readings for any number of sensor functions, grouped per function name in a HashMap.
 * Repeated accept calls accumulate, getData flattens every group into one list, and
 * firstSensorFunction picks one key from the grouping.
 */
package com.talrovik.inviu.ag.service.iiot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = false)
public class SensorPayloadMulti extends AbstractSensorPayload {

    Map<String, List<Map<String, Object>>> data;

    public SensorPayloadMulti() {
        data = new HashMap<>();
    }

    @Override
    public void accept(String sensorFunction, List<Map<String, Object>> payloads) {
        // Appends to the existing list for this function, so duplicate readings are kept; for
        // example, two accepts of 3 and 2 readings under "temp" leave 5.
        data.computeIfAbsent(sensorFunction, s -> new ArrayList<>()).addAll(payloads);
    }

    @Override
    public String firstSensorFunction() {
        // The key returned follows HashMap iteration order, not the order of accept calls; with no
        // data, get() throws NoSuchElementException.
        return getTypedPayloads().entrySet().stream().findFirst().map(entry -> entry.getKey()).get();
    }

    @Override
    public List<Map<String, Object>> getData() {
        // A new list is built on each call, so adding to it does not change the stored groups.
        return data.entrySet().stream().map(entry -> entry.getValue()).flatMap(List::stream)
                .collect(Collectors.toList());
    }

    @Override
    public Map<String, List<Map<String, Object>>> getTypedPayloads() {
        return data;
    }

}
