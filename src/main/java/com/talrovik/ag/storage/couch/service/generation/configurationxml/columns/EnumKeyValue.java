package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * One enum option: the key that is stored, plus the resource ID whose translations label it. Both
 * attributes are optional, so either one may be null.
 */
@Root(strict = false)
public class EnumKeyValue {
    
    /**
     * Value from enumeration list.
     */
    @Attribute(required = false, name = "key")
    protected String key;
    
    /**
     * Resource ID for value.
     */
    @Attribute(required = false, name = "resourceId")
    private String resourceId;

    /**
     * Retrieve key.
     * 
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * Retrieve resourceId.
     * 
     * @return the resourceId
     */
    public String getResourceId() {
        return resourceId;
    }

    /**
     * Set key.
     * 
     * @param key the key to set
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Set resource ID.
     *
     * @param resourceId the resourceId to set
     */
    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

}
