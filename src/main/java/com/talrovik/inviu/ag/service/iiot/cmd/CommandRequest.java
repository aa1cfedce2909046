/*
 * Incoming command request for one device serial number. It holds a command with type and data
 * strings, an optional non-negative timeout, and external params with a sender and a command id;
 * validation requires every field except the timeout.
 */
package com.talrovik.inviu.ag.service.iiot.cmd;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
public class CommandRequest {

    @NotNull
    private String dsn;

    @Min(0)
    private Integer timeoutSeconds;

    @NotNull
    private Command command;

    @NotNull
    private ExternalParams externalParams;

    public CommandRequest() {

    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class Command {

        @NotNull
        private String type;

        @NotNull
        private String data;

    }

    @NoArgsConstructor
    @AllArgsConstructor
    @Data
    public static class NonMandatoryExternalParams implements ExternalParams {

        private String sender;
        private String commandId;

    }

    /**
     * When a field typed ExternalParams is read from JSON, Jackson builds
     * ExternalCommandRequest.MandatoryExternalParams, not NonMandatoryExternalParams.
     */
    @JsonDeserialize(as = ExternalCommandRequest.MandatoryExternalParams.class)
    public static interface ExternalParams {

        String getSender();

        String getCommandId();

    }

}
