package com.talrovik.ag.storage.couch.service.generation.resourcesxml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * &lt;xsd:complexType name="StringType"> a string resource: &lt;string name="key">value&lt;/string>
 */
@Root(name = "string", strict = false)
public class StringType
{
    @Attribute(name = "name")
    protected String name;

    @Text(required = false)
    protected String value;

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
