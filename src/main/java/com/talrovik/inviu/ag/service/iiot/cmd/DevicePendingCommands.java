package com.talrovik.inviu.ag.service.iiot.cmd;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import lombok.Data;

import java.util.List;

/**
 * Utility class that should wrap the device related information needed to get an easy serialization of the response
 * JSON payload.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Data
public class DevicePendingCommands {
    /**
     * Serialized under the name "DSN". The class-level NON_NULL setting leaves out any field that
     * is null.
     */
    @JsonProperty("DSN") private String DSN;
    List<DevicePendingCommand> commands;

    public DevicePendingCommands(final String DSN, final List<DevicePendingCommand> commands) {
        this.DSN = DSN;
        this.commands = commands;
    }

    @JsonProperty("DSN")
    public void setDSN(final String DSN) {
        this.DSN = DSN;
    }

    /**
     * Both setStatus and toPayloadResponseCommands iterate this list without a null check, so it
     * must not be null.
     */
    @JsonUnwrapped
    public List<DevicePendingCommand> getCommands() {
        return commands;
    }

    public void setCommands(final List<DevicePendingCommand> commands) {
        this.commands = commands;
    }
}
