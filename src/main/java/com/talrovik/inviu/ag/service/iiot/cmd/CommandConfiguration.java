/*
 * Holds one command's configuration: a required, validated BinaryModelCommand type and a timeout
 * in seconds of zero or more. It can be built from both values, built empty, or copied from
 * another instance.
 */
package com.talrovik.inviu.ag.service.iiot.cmd;

import com.talrovik.inviu.ag.service.iiot.cmd.IoTCommandModels.BinaryModelCommand;

import javax.persistence.Embedded;
import javax.validation.Valid;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class CommandConfiguration {

    @Min(0)
    private Integer timeoutSeconds;

    @Embedded
    @Valid
    @NotNull
            private BinaryModelCommand type;

    public CommandConfiguration(@NotNull BinaryModelCommand type, Integer timeoutSeconds) {
        this.type = type;
        this.timeoutSeconds = timeoutSeconds;
    }

    public CommandConfiguration() {
        // Starts with a timeout of 0 and a null type, so the type must be set before validation
        // passes.
        timeoutSeconds = 0;
    }

    public CommandConfiguration(CommandConfiguration comm) {
        // Builds a new BinaryModelCommand from the source's type instead of sharing that object.
        this.type = new BinaryModelCommand(comm.getType());
        this.timeoutSeconds = comm.getTimeoutSeconds();
    }

    @Override
    public String toString() {
        return "CommandConfiguration(type=" + getType() + ", timeoutSeconds=" + getTimeoutSeconds() + ")";
    }
}
