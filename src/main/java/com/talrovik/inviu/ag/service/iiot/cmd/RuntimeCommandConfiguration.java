package com.talrovik.inviu.ag.service.iiot.cmd;

import java.util.function.Function;
import java.util.function.Supplier;

/**
 * A pojo representing data only known during the processing of the command and not present in the command
 * configuration.
 */
public class RuntimeCommandConfiguration {
  /**
   * Command configuration.
   */
  private final CommandConfiguration config;
  /**
   * Sender of the command.
   */
  private String sender;
  /**
   * External id of the command.
   */
  private String externalCommandId;

  /**
   * Create runtime command configuration.
   * @param config command configuration
   * @param timeoutModifierSupplier function giving the timeout in seconds for the command type
   * @param senderSupplier supplier of the command sender
   * @param externalCommandIdSupplier supplier of the command id
   */
  public RuntimeCommandConfiguration(CommandConfiguration config,
                                     Function<IoTCommandModels.BinaryModelCommand, Integer> timeoutModifierSupplier,
                                     Supplier<String> senderSupplier,
                                     Supplier<String> externalCommandIdSupplier) {

    // The timeout is set on a new CommandConfiguration built from the argument, not on the
    // argument itself.
    this.config = new CommandConfiguration(config);
    // The type-specific timeout from the function replaces whatever timeout the copied
    // configuration held.
    this.config.setTimeoutSeconds(timeoutModifierSupplier.apply(this.config.getType()));
    // Each supplier is called exactly once, here. Later changes behind a supplier are not seen by
    // this instance.
    this.sender = senderSupplier.get();
    this.externalCommandId = externalCommandIdSupplier.get();
  }

  public CommandConfiguration getConfig() {
    return config;
  }

  public String getExternalCommandId() {
    return externalCommandId;
  }

  public String getSender() {
    return sender;
  }
}
