package com.talrovik.inviu.ag.service.iiot;

/**
 * Interface of IotSensorDataValidator.
 */
public interface IotSensorDataValidator extends IotSensorPayloadValidator<IotSensorData, InvalidIotSensorDataException> {
}
