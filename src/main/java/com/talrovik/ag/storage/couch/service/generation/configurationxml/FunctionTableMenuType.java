/*
 * Reads a functionMenu element with two required attributes, function and pluginId, and copies
 * both onto a FunctionTableMenuItem when createTableMenuItem is called; getSubType reports the
 * fixed functionMenu name.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import com.talrovik.ag.storage.api.entity.FunctionTableMenuItem;
import com.talrovik.ag.storage.api.entity.TableMenuItem;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Function table menu type.
 */
@Root(name = "functionMenu")
public class FunctionTableMenuType extends TableMenuType {

    /**
     * Sub type.
     */
    public static final String SUB_TYPE = "functionMenu";

    /**
     * Attribute function.
     */
    @Attribute(name = "function", required = true)
    private String function;

    /**
     * Required, so an element without a pluginId attribute fails to parse.
     */
    @Attribute(name = "pluginId", required = true)
    private String pluginId;

    @Override
    protected TableMenuItem createTableMenuItem() {
        // Unlike the export and import menus, this item is filled only from this class's own
        // fields, with no call into the parent.
        FunctionTableMenuItem result = new FunctionTableMenuItem();
        // Values come through the getters, so a subclass overriding them changes what the item
        // holds.
        result.setFunction(getFunction());
        result.setPluginId(getPluginId());
        return result;
    }

    /**
     * Function getter.
     *
     * @return Function.
     */
    public String getFunction() {
        return function;
    }

    public String getPluginId() {
        return pluginId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSubType() {
        return SUB_TYPE;
    }

    /**
     * Function setter.
     *
     * @param function Function.
     */
    public void setFunction(String function) {
        this.function = function;
    }

    public void setPluginId(String pluginId) {
        this.pluginId = pluginId;
    }
}
