/*
 * Enumerates the two device model types the code distinguishes.
 */
package com.talrovik.inviu.ag.service.iiot;

public enum IotDeviceModelType {
    MB,
    EXT1
}
