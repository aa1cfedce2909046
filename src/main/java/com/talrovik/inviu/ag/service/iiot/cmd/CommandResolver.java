package com.talrovik.inviu.ag.service.iiot.cmd;

import com.talrovik.inviu.ag.service.iiot.IoTDeviceCommand;

import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.tuple.Triple;

/**
 * Abstract class that provides methods to support resolving command ids into {@link CommandConfiguration}.
 */
public abstract class CommandResolver {

  public static CommandConfiguration resolveCommand(CommandFinder commandFinder, String code) {
    Integer commandId = commandFinder.commandIdFor(code);
    return commandFinder.byCommandId(commandId);
  }

  /**
   * Returns a triple of the configuration, the command id and the raw parameter string.
   */
  public static Triple parseCommand(CommandFinder commandFinder, IoTDeviceCommand deviceCommand) {
    String commandString = deviceCommand.getCommand();
    deviceCommand.getCommandParameters();

    AtomicInteger i = new AtomicInteger(0);

    Integer commandId = null;
    String commandParametersAsString = null;
    if (commandString != null) {

      // "<commandId>;<parameters>", further tokens are ignored
      StringTokenizer st = new StringTokenizer(commandString, ";");
      while (st.hasMoreTokens()) {
        String token = st.nextToken();
        // StringTokenizer skips empty tokens, so "12;a=1;x" and "12;;a=1" both yield id 12 and
        // parameters "a=1".
        switch (i.get()) {
        case 0:
          // A first token that is not an integer makes parseInt throw NumberFormatException.
          commandId = Integer.parseInt(token);
          break;
        case 1:
          commandParametersAsString = token;
          break;
        default:
          break;
        }
        i.getAndIncrement();
      }
    }

    // With a null command string, both the id and the parameters stay null.
    return Triple.of(commandId == null ? null : commandFinder.byCommandId(commandId), commandId, commandParametersAsString);

  }
}
