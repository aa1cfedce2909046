/*
 * Simple XML mapping for a namespaced resources element holding repeated string children as
 * StringType objects; with strict set to false, unknown content in the element is ignored during
 * reading.
 */
package com.talrovik.ag.storage.couch.service.generation.resourcesxml;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * &lt;xsd:complexType name="ResourcesType"> &lt;xsd:element 
 * maxOccurs="unbounded" minOccurs="0" name="string" type="StringType"> &lt;/xsd:element> &lt;/xsd:complexType> 
 */
@Root(name ="resources", strict = false)
@Namespace(reference = "http://www.obrolio.com/schema/configuration")
public class ResourcesType
{

    /**
     * Inline means each string element sits directly under resources with no wrapper; required
     * false means that with no such elements the list may stay null.
     */
    @ElementList(inline = true, required = false, empty = false, entry = "string")
    protected List<StringType> strings;

    public List<StringType> getStrings()
    {
        return strings;
    }

    public void setStrings(List<StringType> strings)
    {
        this.strings = strings;
    }
}
