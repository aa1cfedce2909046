/*
 * Turns a sensor payload into typed sensor rows plus one metadata record. map finds a mapping for
 * each typed payload key and converts that payload with a mapper from mapperFor. It then passes
 * the raw metadata and the mapped rows to metadataFrom, which attaches the rows and the collected
 * invalid-data errors as JSON.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.ag.storage.api.entity.Table;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IoTPayloadMapper extends IoTPayloadHandler {

    private final static Logger logger = LoggerFactory.getLogger(IoTPayloadMapper.class);

    public IoTPayloadMapper(Table table, Pair<IoTDevice, IoTDeviceCustomer> deviceTechData, Pair<IoTDevice, IoTDeviceCustomer> gatewayTechData) {
        super(table, deviceTechData, gatewayTechData);
    }

    public Pair<List<IotSensorData.TypedIotSensorData>, IotMetadata> map(SensorPayloadAPI sensors, Function<String, IoTSensorFunctionMapping> mappings) {

        List<IotSensorData.TypedIotSensorData> data = new LinkedList<>();
        // An entry with no mapping is logged and skipped. The return inside the lambda ends only
        // that entry, and the remaining entries are still mapped.
        sensors.getTypedPayloads().entrySet().stream().forEach(entry -> {
            IoTSensorFunctionMapping desc = mappings.apply(entry.getKey());
            if (desc == null) {
                logger.error("No mapping found for {}", entry.getKey());
                return;
            }
            List<Map<String, Object>> payload = entry.getValue();
            data.addAll(mapperFor(desc).map(payload, desc));
        });

        // metadataFrom runs only after every entry is mapped, so the errors it reads from _invalid
        // include those recorded by all the sensor mappers.
        return Pair.of(data, metadataFrom(sensors.getMetadata(), data.stream().map(d -> d.getRow()).collect(Collectors.toList())));
    }

    protected IotMetadata metadataFrom(Map<String, Object> rawMetadata, List<Map<String, Object>> data) {
        IotMetadata metadata;
        // With no raw metadata an empty IotMetadata is created, so the payload and the errors are
        // still attached.
        if (rawMetadata == null) {
            metadata = new IotMetadata();
        } else {
            metadata = new MetdataMapper(_invalid, _table, data).map(rawMetadata);
        }
        try {
            // Uses a new plain ObjectMapper rather than the shared configured one. If
            // serialization fails, the error is only logged, the payload stays unset, and the
            // method still returns the metadata.
            metadata.setPayload(new ObjectMapper().writeValueAsString(data));
        } catch (JsonProcessingException e) {
            logger.error(e.getMessage());
        }

        try {
            // Errors are read after MetdataMapper has run with the same _invalid, and they are
            // serialized with the shared mapper and its introspector.
            metadata.setErrors(mapper.writeValueAsString(_invalid.getErrors()));
        } catch (JsonProcessingException e) {
            logger.error(e.getMessage());
        }
        return metadata;
    }
}
