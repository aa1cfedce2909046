/*
 * A table menu item that carries a plugin id and a function name as plain strings, which can be
 * set without checks.
 */
package com.talrovik.ag.storage.api.entity;

public class FunctionTableMenuItem extends TableMenuItem {

	private String pluginId;
	private String function;

	public FunctionTableMenuItem() {}

    public String getFunction() { return function; }
    public String getPluginId() { return pluginId; }
    public void setFunction(String function) { this.function = function; }
    public void setPluginId(String pluginId) { this.pluginId = pluginId; }
}
