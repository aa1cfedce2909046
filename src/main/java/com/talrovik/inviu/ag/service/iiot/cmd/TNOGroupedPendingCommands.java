/*
 * Holds commands already grouped into named lists, plus the tno label and the grouping name they
 * were built with. It only carries data: both PendingCommands operations refuse to run.
 */
package com.talrovik.inviu.ag.service.iiot.cmd;

import app.error.ErrorCode;
import com.talrovik.inviu.ag.service.iiot.IoTDeviceCommand;
import com.talrovik.inviu.ag.service.iiot.cmd.response.DevicePayloadResponseCommands;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * Implementation of {@link PendingCommands} grouped by TNO.
 */
@Data
@Deprecated
public class TNOGroupedPendingCommands implements PendingCommands {

  String tno;
  String groupedBy;

  /**
   * Maps each group name to its commands, in the form produced by the location-grouping builder.
   */
  Map<String, List<IoTDeviceCommand>> grouped;

  public TNOGroupedPendingCommands(String tno,
                                   String groupedBy,
                                   Map<String, List<IoTDeviceCommand>> grouped) {
    this.tno = tno;
    this.groupedBy = groupedBy;
    this.grouped = grouped;
  }

  @Override
  public List<IoTDeviceCommand> setStatus(IoTDeviceCommand.CommandStatus status) {
    // Every call throws UnsupportedOperationException, whatever status is given.
    throw new UnsupportedOperationException("Use DeviceGroupedPendingCommands");
  }

  @Override
  public DevicePayloadResponseCommands toPayloadResponseCommands(ErrorCode errorCode) {
    throw new UnsupportedOperationException("Use DeviceGroupedPendingCommands");
  }
}
