/*
 * Static holder for one shared CommandFinder; getCommandFinder returns null until setInstance has
 * been called.
 */
package com.talrovik.inviu.ag.service.iiot.cmd;

public class CommandSupport {

    public static CommandFinder getCommandFinder() {
        return commandFinder;
    }

    private static CommandFinder commandFinder;

    public static void setInstance(CommandFinder finder) {
        commandFinder = finder;
    }


}
