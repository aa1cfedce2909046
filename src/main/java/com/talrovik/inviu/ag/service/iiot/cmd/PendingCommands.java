package com.talrovik.inviu.ag.service.iiot.cmd;

import app.error.ErrorCode;
import com.talrovik.inviu.ag.service.iiot.IoTDeviceCommand;
import com.talrovik.inviu.ag.service.iiot.cmd.response.DevicePayloadResponseCommands;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

/**
 * Pending command interface.
 */
public interface PendingCommands {

  /**
   * Changes the status of the pending commands to the given {@link IoTDeviceCommand.CommandStatus}.
   * 
   * @return the list of affected commands
   */
  @JsonIgnore
  List<IoTDeviceCommand> setStatus(IoTDeviceCommand.CommandStatus status);

  /**
   * Generates the response about the state of device commands represented by this instance of pending command.
   * 
   * @param errorCode resulting error code of the request
   * @return response commands for the payload request
   */
  @JsonIgnore
  DevicePayloadResponseCommands toPayloadResponseCommands(ErrorCode errorCode);

}
