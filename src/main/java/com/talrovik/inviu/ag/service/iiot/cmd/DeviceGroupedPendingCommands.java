/*
 * Holds the pending commands grouped per device, together with a map of configuration files keyed
 * by device serial number and a firmware version. setStatus walks every group, changes the status
 * of each underlying command in place and returns all of them in one flat list.
 * toPayloadResponseCommands turns each group into a PayloadResponseCommands carrying that group's
 * response maps and the CRC of its configuration file, then wraps them with the error code and
 * firmware version. Jackson annotations keep the configuration map and the status setter out of
 * the JSON mapping.
 */
package com.talrovik.inviu.ag.service.iiot.cmd;

import com.talrovik.inviu.ag.service.iiot.IoTConfigurationFile;
import com.talrovik.inviu.ag.service.iiot.IoTDeviceCommand;
import com.talrovik.inviu.ag.service.iiot.cmd.response.DevicePayloadResponseCommands;
import com.talrovik.inviu.ag.service.iiot.cmd.response.PayloadResponseCommands;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import app.error.ErrorCode;
import lombok.Data;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 *
 * Utility class that should wrap all the device related information needed to get an easy serialization of the response
 * JSON payload.
 *
 */
@Data
public class DeviceGroupedPendingCommands implements PendingCommands {
    @JsonUnwrapped
    List<DevicePendingCommands> pendingCommands;
    /**
     * Read only in toPayloadResponseCommands, by each group's DSN; a device with no entry gets a
     * CRC of 0.
     */
    @JsonIgnore
    Map<String, IoTConfigurationFile> configurationFiles; // DSN -> IoTConfigurationFile
    String firmwareVersion;

    public DeviceGroupedPendingCommands(final List<DevicePendingCommands> pendingCommands,
                                        final Map<String, IoTConfigurationFile> configurationFiles,
                                        final String firmwareVersion) {
        this.pendingCommands = pendingCommands;
        this.configurationFiles = configurationFiles;
        this.firmwareVersion = firmwareVersion;
    }

    @Override
    @JsonIgnore
    public List<IoTDeviceCommand> setStatus(final IoTDeviceCommand.CommandStatus status) {
        final List<IoTDeviceCommand> flat = new LinkedList<>();
        pendingCommands.stream().forEach(devicePendingCommands ->
                devicePendingCommands.getCommands().stream().forEach(devicePendingCommand -> {
                    final IoTDeviceCommand command = devicePendingCommand.getCommand();
                    // The same IoTDeviceCommand instances the builder received are changed here,
                    // so callers holding the original list see the new status too.
                    command.changeStatus(status);
                    flat.add(command);
                }));
        return flat;
    }

    @Override
    public DevicePayloadResponseCommands toPayloadResponseCommands(final ErrorCode errorCode) {
        final List<PayloadResponseCommands> payloadCommands = new LinkedList<>();
        final List<DevicePendingCommands> pendingCommands = getPendingCommands();

        // when no commands are present, return empty list
        pendingCommands.stream().forEach(dc -> {
            final List<Map<String, Object>> list = new LinkedList<>();
            final String dsn = dc.getDSN();
            final List<DevicePendingCommand> commands = dc.getCommands();
            commands.stream()
                    .map(command -> command.getAsResponseMap())
                    .forEach(command -> list.add(command));
            // Starts at 0 so that, if getCrc throws, the empty catch leaves the CRC at 0 instead
            // of failing the whole response.
            Long crc = 0L;
            final IoTConfigurationFile iotConfigurationFile = configurationFiles.get(dsn);
            try {
                // With no file for the DSN, an anonymous IoTConfigurationFile whose getCrc returns
                // 0 is used; for example, DSN "A" missing from the map yields a CRC of 0, while a
                // file whose getCrc returns 123 yields 123.
                crc = Optional.ofNullable(iotConfigurationFile).orElse(new IoTConfigurationFile(new HashMap<>()) {
                    @Override
                    public Long getCrc() {
                        return 0L;
                    }
                }).getCrc();
            } catch (Exception e) {
            }
            // One payload entry is added per group, in the order the groups appear in
            // pendingCommands.
            payloadCommands.add(new PayloadResponseCommands(dsn, list, crc));
        });
        return new DevicePayloadResponseCommands(errorCode, payloadCommands, firmwareVersion);
    }

    @JsonIgnore
    public void setConfigurationFiles(final Map<String, IoTConfigurationFile> configurationFiles) {
        this.configurationFiles = configurationFiles;
    }

    @JsonUnwrapped
    public void setPendingCommands(final List<DevicePendingCommands> pendingCommands) {
        this.pendingCommands = pendingCommands;
    }
}
