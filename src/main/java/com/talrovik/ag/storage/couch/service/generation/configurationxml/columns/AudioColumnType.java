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
 * Column type representing an audio column.
 * <p>
 */
@Root(strict = false)
public class AudioColumnType extends DefaultColumnType {

    /**
     * Field maxItems.
     */
    @Element(required = false, name = "maxItems")
    protected Integer maxItems;

    /**
     * Flag notEditable.
     */
    @Element(required = false, name = "notEditable")
    protected Boolean notEditable;

    /**
     * Flag replicate.
     */
    @Element(required = false, name = "replicate")
    protected Boolean replicate;

    /**
     * Field formats - formats of audio format.
     */
    @ElementList(required = false, inline = false, entry = "format", name = "formats")
    protected Set<AudioFormat> formats = new TreeSet<>();

    /**
     * Unset formats fall back to the registry list in getSettings, and unset flags are written as
     * false.
     */
    public AudioColumnType() {
        super("audio");
    }

    /**
     * Method returns correct format value for database.
     *
     * @return {@link List} of formats of audio for database
     */
    private List<String> getCorrectDbFormats() {
        // Iteration follows the TreeSet's ordering, which for enums is declaration order in
        // AudioFormat, not the order in the XML.
        List<String> correctDbFormats = new ArrayList<>(getFormats().size());

        for (AudioFormat format : getFormats()) {
            correctDbFormats.add(format.value());
        }

        return correctDbFormats;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Map<String, Object> getSettings(ApplicationContent content) {
        Map<String, Object> settings = new HashMap<String, Object>();

        settings.put("replicate", isReplicate());
        // An empty or absent format list stores the registry's audio/video MIME types instead of
        // an empty list. getCorrectDbFormats is only reached when the set has entries.
        settings.put("formats", CollectionUtils.isNotEmpty(getFormats()) ? getCorrectDbFormats() : DataTypeRegistry.getAudioVideoMimeTypes());
        settings.put("notEditable", isNotEditable());
        // maxItems is written as is, including null when the element is missing.
        settings.put("maxItems", getMaxItems());

        return settings;
    }

    /**
     * Returns notEditable.
     *
     * @return the notEditable
     */
    public boolean isNotEditable() {
        // Both flags default to false when the element is absent.
        return Boolean.TRUE.equals(notEditable);
    }

    /**
     * Returns replicate.
     *
     * @return the replicate
     */
    public boolean isReplicate() {
        return Boolean.TRUE.equals(replicate);
    }

    /**
     * Sets the notEditable
     *
     * @param notEditable the notEditable to set
     */
    public void setNotEditable(boolean notEditable) {
        this.notEditable = Boolean.valueOf(notEditable);
    }

    /**
     * Sets the replicate
     *
     * @param replicate the replicate to set
     */
    public void setReplicate(boolean replicate) {
        this.replicate = Boolean.valueOf(replicate);
    }

    /**
     * Returns formats.
     *
     * @return the formats
     */
    public Set<AudioFormat> getFormats() {
        // Returns the live set, so changes through it affect the settings built later.
        return formats;
    }

    /**
     * Returns maxItems.
     *
     * @return the maxItems
     */
    public Integer getMaxItems() {
        return maxItems;
    }

    /**
     * Sets the maxItems
     *
     * @param maxItems the maxItems to set
     */
    public void setMaxItems(Integer maxItems) {
        this.maxItems = maxItems;
    }

}
