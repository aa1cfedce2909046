package com.talrovik.ag.storage.couch.service.generation.configurationxml.plugins;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * One argument of a plugin: &lt;argument id="name">value&lt;/argument>.
 */
@Root(name = "argument", strict = false)
public class PluginArgument {

    /** Argument id */
    @Attribute(name = "id")
    protected String id;

    /** Argument value */
    @Text(required = false)
    protected String value;

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
