package com.talrovik.inviu.ag.service.iiot.cmd;

/**
 * Empty marker class.
 */
public abstract class CommandMarkerG {
}
