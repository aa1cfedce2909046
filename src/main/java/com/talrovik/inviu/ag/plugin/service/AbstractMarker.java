package com.talrovik.inviu.ag.plugin.service;

/**
 * Superclass of all markers.
 * 
 * 
 */
public abstract class AbstractMarker
{
    // NO-OP
}
