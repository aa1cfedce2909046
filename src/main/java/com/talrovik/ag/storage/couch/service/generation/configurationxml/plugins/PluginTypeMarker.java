/*
 * Declares a memberless abstract class; only its subclasses can have instances.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.plugins;

public abstract class PluginTypeMarker {

}
