/*
 * Turns a flat list of IoTDeviceCommand into a DeviceGroupedPendingCommands. build sorts the list
 * by ByCreationTimestamp, groups it by device serial number and wraps each command with the map
 * that represents it in the response. The configuration files and firmware version are passed
 * through unchanged; an empty list gives an empty set of groups.
 */
package com.talrovik.inviu.ag.service.iiot.cmd;

import com.talrovik.inviu.ag.service.iiot.IoTConfigurationFile;
import com.talrovik.inviu.ag.service.iiot.IoTDeviceCommand;

import lombok.Data;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 *
 * Utility class building an instance of DeviceGroupedPendingCommands.
 *
 */
@Data
public class DeviceGroupedPendingCommandsResponseBuilderImpl implements PendingCommandsResponseBuilder<DeviceGroupedPendingCommands> {
    List<IoTDeviceCommand> commands;
    Map<String, IoTConfigurationFile> configurationFiles; // dsn -> IoTConfigurationFile
    String firmwareVersion;

    public DeviceGroupedPendingCommandsResponseBuilderImpl(final List<IoTDeviceCommand> commands,
                                                           final Map<String, IoTConfigurationFile> configurationFiles,
                                                           final String firmwareVersion) {
        this.commands = commands;
        this.configurationFiles = configurationFiles;
        this.firmwareVersion = firmwareVersion;
    }
    /**
     * Builds an object to hold the pending commands together with their info.
     */
    @Override
    public DeviceGroupedPendingCommands build() {
        // Sorts the caller's list in place, so it must be mutable; because groupingBy keeps
        // encounter order within each group, every device's commands stay in creation-timestamp
        // order.
        Collections.sort(commands, ByCreationTimestamp);

        // The default groupingBy map is a HashMap, so the order of devices in the result is not
        // defined; a command with a null serial number makes groupingBy throw
        // NullPointerException.
        final Map<String, List<IoTDeviceCommand>> groups = commands.stream()
                .collect(Collectors.groupingBy(IoTDeviceCommand::getDeviceSerialNumber));
        final List<DevicePendingCommands> result = groups.entrySet().stream().map(e -> {
            final List<DevicePendingCommand> devicePendingCommands = e.getValue().stream()
                    .map(p -> {
                        // These "command", "parameters" and "tno" entries are what
                        // toPayloadResponseCommands later copies, map by map, into the payload for
                        // the device.
                        final Map<String, Object> asResponseMap = new HashMap<>();
                        asResponseMap.put("command", p.getCommand());
                        asResponseMap.put("parameters", p.getCommandParameters());
                        asResponseMap.put("tno", p.getTNO());
                        return new DevicePendingCommand(p, asResponseMap);
                    })
                    .collect(Collectors.toList());
            return new DevicePendingCommands(e.getKey(), devicePendingCommands);
        }).collect(Collectors.toList());

        return new DeviceGroupedPendingCommands(result, configurationFiles, firmwareVersion);
    }
}
