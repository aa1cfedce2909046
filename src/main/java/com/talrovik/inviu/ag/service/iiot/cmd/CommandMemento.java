/*
 * Serializable snapshot of a command: its hex string, type code, timeout in seconds and creation
 * time. The empty constructor leaves hex null and the numbers at zero.
 */
package com.talrovik.inviu.ag.service.iiot.cmd;

import java.io.Serializable;

import lombok.Data;

@Data
public class CommandMemento implements Serializable {

    private static final long serialVersionUID = 1L;
    String hex;
    int type;
    int timeoutSeconds;
    long creationTime;

    public CommandMemento() {

    }

    public CommandMemento(String hex, int type, int timeoutSeconds, long creationTimestamp) {
        this.hex = hex;
        this.type = type;
        this.timeoutSeconds = timeoutSeconds;
        this.creationTime = creationTimestamp;
    }

}
