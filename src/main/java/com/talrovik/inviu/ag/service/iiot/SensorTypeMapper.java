/*
 * Base for mappers that turn raw reading maps into typed sensor data for one device. Each instance
 * is bound to a device and its gateway, each paired with a customer, and to an invalid-data
 * handler that subclasses use while mapping.
 */
package com.talrovik.inviu.ag.service.iiot;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

public abstract class SensorTypeMapper<T extends IotSensorData> implements Serializable {

    protected final Pair<IoTDevice, IoTDeviceCustomer> _device;
    protected final Pair<IoTDevice, IoTDeviceCustomer> _gatewayDevice;
    /**
     * Unlike the device pairs, this field is not final.
     */
    protected IoTInvalidDataHandler _invalid;

    public SensorTypeMapper(Pair<IoTDevice, IoTDeviceCustomer> device, Pair<IoTDevice, IoTDeviceCustomer> gatewayDevice,
            IoTInvalidDataHandler invalidDataHandler) {
        super();
        this._device = device;
        this._gatewayDevice = gatewayDevice;
        this._invalid = invalidDataHandler;
    }

    abstract List<T> map(List<Map<String, Object>> entry, IoTSensorFunctionMapping mapping);

}
