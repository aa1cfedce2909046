/*
 * Base for payload handlers that holds the target table, the device and gateway pairs, and one
 * IoTInvalidDataHandler per instance. Every sensor mapper from mapperFor receives that same
 * _invalid, so invalid-data records from all mappings of one handler collect in one place. The
 * static ObjectMapper is configured once at class load with ThrowableIgnoreIntrospector and is
 * shared by all instances.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.ag.storage.api.entity.Table;
import com.fasterxml.jackson.databind.ObjectMapper;

import app.json.ThrowableIgnoreIntrospector;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class IoTPayloadHandler {

    private final static Logger logger = LoggerFactory.getLogger(IoTPayloadHandler.class);

    static final ObjectMapper mapper = new ObjectMapper();

    static {
        mapper.setAnnotationIntrospector(new ThrowableIgnoreIntrospector());
    }

    protected final IoTInvalidDataHandler _invalid = new IoTInvalidDataHandler();

    protected final Pair<IoTDevice, IoTDeviceCustomer> _device;

    protected final Table _table;

    private final Pair<IoTDevice, IoTDeviceCustomer> _gatewayDevice;

    public IoTPayloadHandler(Table table, Pair<IoTDevice, IoTDeviceCustomer> deviceTechData, Pair<IoTDevice, IoTDeviceCustomer> gatewayTechData) {
        this._table = table;
        this._device = deviceTechData;
        this._gatewayDevice = gatewayTechData;
    }

    /**
     * desc does not affect the result: each call builds a new SensorTypeMapperImpl over the same
     * device, gateway and _invalid.
     */
    protected SensorTypeMapper<IotSensorData.TypedIotSensorData> mapperFor(IoTSensorFunctionMapping desc) {
        return new SensorTypeMapperImpl(_device, _gatewayDevice, _invalid);
    }
}
