/*
 * Maps a batch of raw reading maps into typed readings for one device. Each entry goes through the
 * mapping's reading factory. An entry that fails is passed to the invalid-data handler, logged,
 * and dropped. Every reading that survives is then tagged with the device and gateway pairs before
 * the list is returned.
 */
package com.talrovik.inviu.ag.service.iiot;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.talrovik.inviu.ag.service.iiot.IotSensorData.TypedIotSensorData;

public class SensorTypeMapperImpl extends SensorTypeMapper<TypedIotSensorData> {

    private static final long serialVersionUID = 1L;

    private final static Logger logger = LoggerFactory.getLogger(SensorTypeMapperImpl.class);

    public SensorTypeMapperImpl(Pair<IoTDevice, IoTDeviceCustomer> device,
            Pair<IoTDevice, IoTDeviceCustomer> gatewayDevice, IoTInvalidDataHandler invalidDataHandler) {
        super(device, gatewayDevice, invalidDataHandler);
    }

    @Override
    List<TypedIotSensorData> map(List<Map<String, Object>> entry, IoTSensorFunctionMapping mapping) {

        // Failed entries become null placeholders here so the stream can continue past them; the
        // output keeps input order.
        List<TypedIotSensorData> collect = entry.stream().map(each -> {
            try {
                return new TypedIotSensorData(mapping.newReading(each, _invalid), mapping.getSensorType());
            }

            catch (InvalidIotSensorDataException exception) {
                _invalid.handle(exception);
                logger.error(exception.getMessage());
                return null;
            }
        }).collect(Collectors.toList());

        // Removes those placeholders; for example, 5 entries with 2 invalid give 3 readings.
        List<TypedIotSensorData> clean = collect.stream().filter(Objects::nonNull).collect(Collectors.toList());
        clean.stream().forEach(each -> {
            // Only readings that mapped successfully are bound to the device and gateway.
            each.accept(_device, _gatewayDevice);
        });
        return clean;
    }

}
