/*
 * Names the two features a device model can have: gateway or sensor.
 */
package com.talrovik.inviu.ag.service.iiot;

public enum IotDeviceModelFeature {
    Gateway,
    Sensor
}
