/*
 * CommandRequest built from a numeric id that is passed on as its decimal string, for example 42
 * becomes "42"; a null id throws NullPointerException.
 */
package com.talrovik.inviu.ag.service.iiot.cmd;

import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
public class InternalCommandRequest extends CommandRequest {

    public InternalCommandRequest(final Long id,
                                  final Integer timeout,
                                  final Command command,
                                  final ExternalParams externalParams) {
        super(id.toString(), timeout, command, externalParams);
    }
}
