/*
 * Declares an empty abstract class, so only subclasses can be instantiated.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.plugins;

public abstract class PluginSupportBase {
}
