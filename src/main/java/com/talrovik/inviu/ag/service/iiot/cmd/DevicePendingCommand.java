/*
 * Pairs one IoTDeviceCommand with the map that represents it in the response; the command itself
 * is hidden from JSON, and the builder fills the map with command, parameters and tno.
 */
package com.talrovik.inviu.ag.service.iiot.cmd;

import com.talrovik.inviu.ag.service.iiot.IoTDeviceCommand;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import lombok.Data;

import java.util.Map;

/**
 *
 * Utility class that should wrap individual device pending commands information.
 *
 */
@Data
public class DevicePendingCommand {
    /**
     * Kept so setStatus can change the status of the real command object.
     */
    @JsonIgnore IoTDeviceCommand command;
    @JsonUnwrapped Map<String, Object> asResponseMap; // map used to serialize response payload

    public DevicePendingCommand(final IoTDeviceCommand command, final Map<String, Object> asResponseMap) {
        this.command = command;
        this.asResponseMap = asResponseMap;
    }

    @JsonUnwrapped
    public void setAsResponseMap(final Map<String, Object> asResponseMap) {
        this.asResponseMap = asResponseMap;
    }
    @JsonIgnore
    public void setCommand(final IoTDeviceCommand command) {
        this.command = command;
    }
}
