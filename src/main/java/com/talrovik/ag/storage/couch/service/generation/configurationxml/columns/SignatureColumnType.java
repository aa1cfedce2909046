/*
 * Holds signature column settings read from XML and hands them to the base class as a settings map
 * with the keys replicate, remoteConfirmationEnabled and maxItems.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;

import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Signature column type specific settings object
 */
@Root(strict = false)
public class SignatureColumnType extends DefaultColumnType {

    @Element(name = "replicate", required = false)
    protected Boolean replicate;

    /**
     * Left null when the element is missing; getSettings passes it through as null with no default
     * applied.
     */
    @Element(name = "maxItems", required = false)
    protected Integer maxItems;

    @Element(name = "remoteConfirmationEnabled", required = false)
    protected Boolean remoteConfirmationEnabled;

    public SignatureColumnType() {
        super("signature");
    }

    @Override
    protected Map<String, Object> getSettings(ApplicationContent applicationContent) {
        Map<String, Object> result = new HashMap<>();
        // The two flags resolve a missing or false element to false, so they go into the map as
        // plain booleans. maxItems, by contrast, may be null.
        result.put("replicate", isReplicate());
        result.put("remoteConfirmationEnabled", isRemoteConfirmationEnabled());
        result.put("maxItems", getMaxItems());
        return result;
    }

    public boolean isRemoteConfirmationEnabled() {
        return Boolean.TRUE.equals(remoteConfirmationEnabled);
    }

    public boolean isReplicate() {
        return Boolean.TRUE.equals(replicate);
    }

    public void setRemoteConfirmationEnabled(final boolean remoteConfirmationEnabled) {
        this.remoteConfirmationEnabled = remoteConfirmationEnabled;
    }

    public void setReplicate(final boolean replicate) {
        this.replicate = replicate;
    }

    public Integer getMaxItems() {
        return maxItems;
    }

    public void setMaxItems(Integer maxItems) {
        this.maxItems = maxItems;
    }

}
