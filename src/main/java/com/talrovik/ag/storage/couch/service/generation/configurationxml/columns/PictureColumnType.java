/*
 * Maps an XML picture column definition onto settings. Formats parsed from "format" entries go
 * into a set, and getSettings turns them into their MIME strings. When no formats are listed, it
 * uses the registry's image MIME types instead. The type name given to the parent is "pictures".
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections4.CollectionUtils;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import column.definition.DataTypeRegistry;

/**
 * <p>Java class for PictureColumnType complex type.
 */
@Root(strict = false)
public class PictureColumnType extends DefaultColumnType {

    @Element(name = "maxItems", required = false)
    protected Integer maxItems;
    @Element(name = "notEditable", required = false)
    protected Boolean notEditable;
    @Element(name = "replicate", required = false)
    protected Boolean replicate;
    /**
     * Starts as an empty TreeSet, which drops duplicates and orders enum values by declaration,
     * JPEG before PNG.
     */
    @ElementList(entry = "format", name = "formats", required = false)
    protected Set<PictureFormat> formats = new TreeSet<>();

    public PictureColumnType()
    {
        super("pictures");
    }

    /**
     * Converts each format to its value string in set order; a TreeSet holding PNG and JPEG yields
     * ["image/jpeg", "image/png"].
     */
    private List<String> getCorrectDbFormats() {
        List<String> list = new ArrayList<String>(getFormats().size());
        for (PictureFormat format : getFormats()) {
            list.add(format.value());
        }
        return list;
    }

    @Override
    protected Map<String, Object> getSettings(ApplicationContent appContent) {
        Map<String, Object> settings = new HashMap<String, Object>();
        settings.put("replicate", isReplicate());
        // An empty set falls back to DataTypeRegistry.getImageMimeTypes(), so listing no formats
        // means all the registry's image types rather than none.
        settings.put("formats", CollectionUtils.isNotEmpty(getFormats())?getCorrectDbFormats():DataTypeRegistry.getImageMimeTypes() );
        settings.put("notEditable", isNotEditable());
        settings.put("maxItems", getMaxItems());
        return settings;
    }

    public boolean isNotEditable() {
        return Boolean.TRUE.equals(notEditable);
    }

    /**
     * replicate and notEditable both read null as false.
     */
    public boolean isReplicate() {
        return Boolean.TRUE.equals(replicate);
    }

    public void setNotEditable(boolean isNotEditable) {
        this.notEditable = isNotEditable;
    }

    public void setReplicate(boolean isReplicate) {
        this.replicate = isReplicate;
    }

    public Set<PictureFormat> getFormats() {
        return formats;
    }

    public Integer getMaxItems() {
        return maxItems;
    }


    public void setMaxItems(Integer maxItems) {
        this.maxItems = maxItems;
    }
}
