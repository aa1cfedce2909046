/*
 * Enumerates the two firmware types, named in lower case.
 */
package com.talrovik.inviu.ag.service.iiot;

public enum IotFirmwareType {
    mb,
    ext1
}
