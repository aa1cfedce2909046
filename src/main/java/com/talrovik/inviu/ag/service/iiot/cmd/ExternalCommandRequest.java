/*
 * CommandRequest for requests that arrive with a sender and a command id; the convenience
 * constructor packs those two into MandatoryExternalParams and hands them to the superclass as its
 * external params.
 */
package com.talrovik.inviu.ag.service.iiot.cmd;

import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
public class ExternalCommandRequest extends CommandRequest {

    public ExternalCommandRequest(final String sender,
                                  final String commandId,
                                  final String id,
                                  final Integer timeout,
                                  final Command command) {
        super(id, timeout, command, new MandatoryExternalParams(sender, commandId));
    }

    @Data
    @NoArgsConstructor
    public static class MandatoryExternalParams implements ExternalParams {
        @NotNull private String sender;
        @NotNull private String commandId;

        public MandatoryExternalParams(final @NotNull String sender,
                                       final @NotNull String commandId) {
            this.sender = sender;
            this.commandId = commandId;
        }

        /**
         * Explicit getters supply the ExternalParams methods that the superclass's external params
         * are read through.
         */
        @Override
        public @NotNull String getCommandId() {
            return commandId;
        }

        @Override
        public @NotNull String getSender() {
            return sender;
        }

        public void setSender(final @NotNull String sender) {
            this.sender = sender;
        }

        public void setCommandId(final @NotNull String commandId) {
            this.commandId = commandId;
        }
    }
}
