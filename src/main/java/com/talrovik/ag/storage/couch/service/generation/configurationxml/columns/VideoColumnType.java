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
 * Scheme for describing video column.
 * 
 */
@Root(strict = false)
public class VideoColumnType extends DefaultColumnType {

    @Element(name = "maxItems", required = false)
    protected Integer maxItems;

    @Element(name = "notEditable", required = false)
    protected Boolean notEditable;

    @Element(name = "replicate", required = false)
    protected Boolean replicate;

    /**
     * Starts as an empty TreeSet, so formats iterate in enum declaration order and duplicate
     * formats collapse to one entry.
     */
    @ElementList(entry = "format", name = "formats", required = false)
    protected Set<VideoFormat> formats = new TreeSet<VideoFormat>();

    public VideoColumnType() {
        super("video");
    }

    /**
     * Gets database values for formats mapped from enums
     * 
     * @return formats names in database
     */
    private List<String> getCorrectDbFormats() {
        // This makes one database string per enum, e.g. MP4 becomes "video/mp4", and the list
        // follows the set's order.
        List<String> dbFormats = new ArrayList<>(getFormats().size());
        for (VideoFormat enumFormat : getFormats()) {
            dbFormats.add(enumFormat.value());
        }

        return dbFormats;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Map<String, Object> getSettings(ApplicationContent contentType) {
        Map<String, Object> properties = new HashMap<>();

        // Absent XML flags leave the Boolean fields null, and the is-getters turn that into false,
        // so the map holds a boolean and never null.
        properties.put("replicate", isReplicate());
        // An empty or null formats set does not mean "no formats allowed": it falls back to every
        // video mime type from DataTypeRegistry.
        properties.put("formats", CollectionUtils.isNotEmpty(getFormats()) ? getCorrectDbFormats()
                : DataTypeRegistry.getVideoMimeTypes());
        properties.put("notEditable", isNotEditable());
        // Unlike the flags, maxItems is put as-is and is null when the XML gives no maxItems
        // element.
        properties.put("maxItems", getMaxItems());

        return properties;
    }

    /**
     * Gets property noEditable settings.
     * 
     * @return true if noEditable is set.
     */
    public boolean isNotEditable() {
        // Null and false both give false.
        return Boolean.TRUE.equals(notEditable);
    }

    /**
     * Gets property replicate settings.
     * 
     * @return true if replicate is set.
     */
    public boolean isReplicate() {
        return Boolean.TRUE.equals(replicate);
    }

    /**
     * Sets noEditable settings.
     * 
     * @param noEditable
     *            noEditable settings.
     */
    public void setNotEditable(boolean noEditable) {
        this.notEditable = noEditable;
    }

    /**
     * Sets replicate settings.
     * 
     * @param replicate
     *            replicate to set.
     */
    public void setReplicate(boolean replicate) {
        this.replicate = replicate;
    }

    /**
     * Gets list of supported formats.
     * 
     * @return formats set
     */
    public Set<VideoFormat> getFormats() {
        return formats;
    }

    /**
     * Gets property maxItems settings.
     * 
     * @return maxItems
     */
    public Integer getMaxItems() {
        return maxItems;
    }

    /**
     * Sets maxItems settings.
     * 
     * @param maxItems
     *            maxItems settings.
     */
    public void setMaxItems(Integer maxItems) {
        this.maxItems = maxItems;
    }
}
