package com.talrovik.ag.storage.couch.service.generation.configurationxml.plugins;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Transient;

/**
 * Base class for plugin type definitions
 * 
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({ @JsonSubTypes.Type(value = ScheduledPluginType.class, name = ScheduledPluginType.SUB_TYPE),
        @JsonSubTypes.Type(value = TriggeredPluginType.class, name = TriggeredPluginType.SUB_TYPE),
        @JsonSubTypes.Type(value = TriggeredMultiPluginType.class, name = TriggeredMultiPluginType.SUB_TYPE) })
public abstract class BasePluginType {

    /**
     * JSONparameter for sub type name
     */
    public static final String PARAM_SUBTYPE = "type";

    /**
     * Class to be instantiated.
     */
    @Attribute(name = "className", required = false)
    protected String className;

    /**
     * Plugin ID.
     */
    @Attribute(name = "id", required = false)
    protected String id;

    /**
     * Plugin call parameters.
     */
    @ElementList(empty = false, entry = "argument", name = "arguments", required = false)
    protected List<PluginArgument> arguments = new ArrayList<>();

    /**
     * Determines if the plugin is hidden. Default is false.
     */
    @Attribute(name = "hidden", required = false)
    private boolean hidden = false;

    /**
     * Determines if the plugin is disableable. Default is true.
     */
    @Attribute(name = "disableable", required = false)
    private boolean disableable = true;

    /**
     * @return Map of plugin argument pairs
     */
    public Map<String, String> getArgumentsMap() {
        // LinkedHashMap keeps argument order. With duplicate ids, the later value replaces the
        // earlier one, but the key keeps its first position.
        Map<String, String> map = new LinkedHashMap<>();
        for (PluginArgument argument : arguments) {
            map.put(argument.getId(), argument.getValue());
        }

        return map;
    }

    /**
     * Get argument by id and set its value
     * 
     * @param id
     *            Argument id
     * @param val
     *            new Argument value
     */
    public void replaceArgumentValue(String id, String val) {
        // Only the first argument with a matching id is changed. With duplicate ids this differs
        // from getArgumentsMap, which reports the last value.
        Optional<PluginArgument> foundArgument = arguments.stream().filter(argument -> argument.getId().equals(id))
                .findFirst();
        // An unknown id adds no argument and is silently ignored.
        if (foundArgument.isPresent()) {
            foundArgument.get().setValue(val);
        }
    }

    /**
     * @return the arguments
     */
    public List<PluginArgument> getArguments() {
        // Returns the live list, so changes made through it change this plugin.
        return arguments;
    }

    /**
     * @return the className
     */
    public String getClassName() {
        return className;
    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @return can be used to identify different plugin triggers from all plugins sent to app
     */
    @JsonProperty(BasePluginType.PARAM_SUBTYPE)
    @Transient
    public abstract String getSubType();

    /**
     * @return the disableable
     */
    public boolean isDisableable() {
        // Defaults to true when the XML omits the disableable attribute.
        return disableable;
    }

    /**
     * @return the hidden
     */
    public boolean isHidden() {
        // Defaults to false when the XML omits the hidden attribute.
        return hidden;
    }

    /**
     * @param className
     *            the className to set
     */
    public void setClassName(String className) {
        this.className = className;
    }

    /**
     * @param disableable
     *            the disableable to set
     */
    public void setDisableable(boolean disableable) {
        this.disableable = disableable;
    }

    /**
     * @param isHidden
     *            the hidden to set
     */
    public void setHidden(boolean isHidden) {
        this.hidden = isHidden;
    }

    /**
     * @param id
     *            the id to set
     */
    public void setId(String id) {
        this.id = id;
    }
}
