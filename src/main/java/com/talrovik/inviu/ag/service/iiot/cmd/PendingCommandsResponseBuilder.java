/*
 * Defines the builder contract for pending command responses, together with shared orderings of
 * device commands: by status, by creation timestamp, and by status then timestamp.
 */
package com.talrovik.inviu.ag.service.iiot.cmd;

import com.talrovik.inviu.ag.service.iiot.IoTDeviceCommand;

import java.util.Comparator;

import org.apache.commons.collections4.ComparatorUtils;

/**
 * General builder of {@link PendingCommands}
 */
public interface PendingCommandsResponseBuilder<T extends PendingCommands> {

  public static Comparator<IoTDeviceCommand> ByCreationTimestamp = Comparator
      .nullsFirst(Comparator.comparing(IoTDeviceCommand::getCreationTimestamp));

  /**
   * nullsFirst places null commands ahead of all others and keeps them away from the status
   * comparator.
   */
  public static Comparator<IoTDeviceCommand> ByStatus = Comparator.nullsFirst(new CommandStateComparator());

  /**
   * Status decides first and creation timestamps only break ties. For example, two PENDING
   * commands are ordered by creation time, while a TIMEOUT command precedes both.
   */
  public static Comparator<IoTDeviceCommand> ByStateAndTimestamp = ComparatorUtils
      .chainedComparator(ByStatus, ByCreationTimestamp);

  /**
   * Triggers the construction of {@link PendingCommands}.
   */
  public T build();

  /**
   * Comparator placing SENT commands after PENDING ones and both after commands in any other state.
   */
  public static class CommandStateComparator implements Comparator<IoTDeviceCommand> {

    @Override
    public int compare(IoTDeviceCommand o1, IoTDeviceCommand o2) {
      // Status is stored as text; a name that matches no CommandStatus constant makes valueOf
      // throw IllegalArgumentException.
      IoTDeviceCommand.CommandStatus s1 = IoTDeviceCommand.CommandStatus.valueOf(o1.getStatus());
      IoTDeviceCommand.CommandStatus s2 = IoTDeviceCommand.CommandStatus.valueOf(o2.getStatus());
      switch (s1) {
      case SENT:
        if (s1.equals(s2)) {
          return 0;
        } else {
          return 1;
        }
      case PENDING:
        if (s1.equals(s2)) {
          return 0;
        } else {
          switch (s2) {
          case SENT:
            return -1;
          default:
            return 1;
          }
        }
      case CANCELED:
      case RESPONSE_RECEIVED:
      case TIMEOUT:
        if (s1.equals(s2)) {
          return 0;
        } else {
          // Two different statuses from this closing group, such as CANCELED and TIMEOUT, compare
          // as equal, so in the chained comparator only their timestamps order them.
          switch (s2) {
          case SENT:
          case PENDING:
            return -1;
          default:
            return 0;
          }
        }
      default:
        break;
      }
      return 0;
    }
  }

}
