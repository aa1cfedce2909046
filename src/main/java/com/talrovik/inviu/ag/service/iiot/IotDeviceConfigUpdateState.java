/*
 * Maps a device record's stored config-update text to one of these constants, with pending as the
 * fallback.
 */
package com.talrovik.inviu.ag.service.iiot;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum IotDeviceConfigUpdateState {
    pending,
    applied,
    failed,
    aborted,
    refused;
    final static Logger logger = LoggerFactory.getLogger(IotDeviceConfigUpdateState.class);

    public static IotDeviceConfigUpdateState configUpdateStatusOf(IoTDevice record) {
        String state = record.getConfigUpdateStatus();
        try {

            // valueOf needs an exact, case-sensitive match, so "applied" yields applied but
            // "Applied" or null goes to the fallback.
            return valueOf(state);
        } catch (IllegalArgumentException | NullPointerException e) {
            logger.warn("Device {} had state {} associated with it",record.getSerialNumber(),state);
            return pending;
        }
    }
}
