package com.talrovik.ag.storage.couch.service.generation.configurationxml.plugins;

import org.simpleframework.xml.Attribute;

/**
 * Abstract triggered plugin
 * 
 */
public abstract class AbstractTriggeredPluginType extends BasePluginType {

    /**
     * Indicates whether the plugin supports asynchronous execution.
     */
    @Attribute(name = "supportsAsync", required = false)
    private boolean supportsAsync = false;

    /**
     * Sets supportsAsync attribute
     * 
     * @param supportsAsync
     *            the supportsAsync to set
     */
    public void setSupportsAsync(boolean supportsAsync) {
        // The field defaults to false, so plugins whose XML omits supportsAsync are treated as not
        // async.
        this.supportsAsync = supportsAsync;
    }

    /**
     * Returns supportsAsync attribute
     * 
     * @return the supportsAsync
     */
    public boolean supportsAsync() {
        // False unless the supportsAsync attribute or the setter set it.
        return supportsAsync;
    }
}
