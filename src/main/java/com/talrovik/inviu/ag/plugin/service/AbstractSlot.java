package com.talrovik.inviu.ag.plugin.service;

/**
 * Superclass of all slots
 * 
 */
public abstract class AbstractSlot
{
    // NO-OP
}
