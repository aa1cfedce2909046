/*
 * Lookup contract for command configurations. It resolves a configuration by BinaryModelCommand
 * type, name or numeric id, converts between command names and ids, lists all BinaryModelCommand
 * values, and derives a configuration, Integer and String triple from a device command.
 */
package com.talrovik.inviu.ag.service.iiot.cmd;

import com.talrovik.inviu.ag.service.iiot.IoTDeviceCommand;
import com.talrovik.inviu.ag.service.iiot.cmd.IoTCommandModels.BinaryModelCommand;

import java.util.List;

import org.apache.commons.lang3.tuple.Triple;

public interface CommandFinder {

    CommandConfiguration forType(BinaryModelCommand type);

    CommandConfiguration byCommandName(String commandName);

    CommandConfiguration byCommandId(int commandId);

    String commandNameFor(Integer commandId);

    int commandIdFor(String commandName);

    Triple<CommandConfiguration, Integer, String> determineCommandPayload(IoTDeviceCommand command);

    List<BinaryModelCommand> allOf();
}
