package com.talrovik.ag.storage.api.entity;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Abstract object carrying basic properties of a Couch DB document.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class AbstractAgDocument implements AgCouchDbDocument {

    /** Name of the type parameter. */
    public static final String PARAM_TYPE = "$type";
    /**
     * Serialized as "_attachments". The setter is package-private, so only code in this package
     * can replace the map.
     */
    @JsonProperty("_attachments")
    private Map<String, Attachment> attachments;
    /** Flag determining whether the document has been deleted. */
    @JsonProperty("_deleted")
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    private Boolean deleted;
    /** Document ID. */
    @JsonProperty("_id")
    private String id;
    /** Document revision. */
    @JsonProperty("_rev")
    private String revision;
    /** Arbitrary JSON attributes not mapped to declared properties. */
    private Map<String, Object> anonymous;

    /**
     * Do nothing, just for JSON mapper.
     */
    public AbstractAgDocument() {
        // Do nothing, just for JSON mapper.
    }

    /**
     * Creates an anonymous map of obtained arbitrary, anonymous JSON attributes as a result of {@link #setAnonymous}
     * method.
     *
     * @return the instantiated anonymous map
     */
    private Map<String, Object> anonymous() {
        // Created on first use, so getAnonymous() never returns null and the any-setter always has
        // a map to put into.
        if (anonymous == null) {
            anonymous = new HashMap<String, Object>();
        }
        return anonymous;
    }

    /**
     * Getter for anonymous, arbitrary JSON attributes received. Useful for mapping/reading JSON values not listed as
     * declared properties of referenced document objects.
     *
     * @return the anonymous map of unknown JSON attributes obtained
     */
    @JsonAnyGetter
    public Map<String, Object> getAnonymous() {
        return anonymous();
    }

    /**
     * Setter for anonymous, arbitrary JSON attributes. Useful for mapping/reading JSON values not listed as declared
     * properties of referenced document objects. {@link #PARAM_TYPE} - type of attribute is ignored.
     *
     * @param key unknown JSON attribute key
     * @param value unknown JSON attribute Object instance
     */
    @JsonAnySetter
    public void setAnonymous(final String key, final Object value) {
        // "$type" is written from getType(). Keeping it here as well would make the any-getter
        // write it a second time when the document is serialized again.
        if (key.equals(PARAM_TYPE)) {
            return;
        }
        anonymous().put(key, value);
    }

    /**
     * Setter for deleted flag. Setting to true means putting the document to the trash and prepare the document to be
     * deleted on replication destinations. Setting to false means to make the document "not deleted".
     *
     * @param deleted Object flag determining whether the document is marked as marked as deleted
     */
    @Override
    public void setDeleted(final Boolean deleted) {
        // Only TRUE is stored. False and null both become null, so NON_NULL leaves "_deleted" out
        // of the JSON instead of writing false.
        this.deleted = Boolean.TRUE.equals(deleted) ? Boolean.TRUE : null;
    }

    /**
     * Setter for document's id.
     *
     * @param id document's id
     */
    @Override
    public void setId(final String id) {
        // Setting the same id again is a no-op. Once an id is set, any different value, even null
        // or empty, throws.
        if (this.id != null && this.id.equals(id)) {
            return;
        }

        if (this.id != null) {
            throw new IllegalStateException("cannot set id, id already set");
        }

        // A null or empty id is ignored while no id is set, so the id stays null.
        if (StringUtils.isNotEmpty(id)) {
            this.id = id;
        }
    }

    /**
     * Setter for document's revision.
     *
     * @param revision document's revision
     */
    @Override
    public void setRevision(final String revision) {
        // A null or empty revision never clears a known revision; the previous value is kept.
        if (StringUtils.isEmpty(revision)) {
            return;
        }
        this.revision = revision;
    }

    /**
     * Getter for attachments.
     *
     * @return map of attachments
     */
    @Override
    public Map<String, Attachment> getAttachments() {
        return attachments;
    }

    /**
     * Getter for deleted flag. Returns true if the document is marked as deleted, null otherwise.
     *
     * @return deleted value
     */
    @Override
    public Boolean getDeleted() {
        return deleted;
    }

    /**
     * Getter for persisted document's id.
     *
     * @return document's id
     */
    @Override
    public String getId() {
        return id;
    }

    /**
     * Getter for persisted document's revision.
     *
     * @return document's revision
     */
    @Override
    public String getRevision() {
        return revision;
    }

    /**
     * @return the type
     */
    @JsonProperty(PARAM_TYPE)
    public abstract String getType();

    /**
     * Setter for attachments.
     *
     * @param attachments map of attachments
     */
    void setAttachments(Map<String, Attachment> attachments) {
        this.attachments = attachments;
    }
}
