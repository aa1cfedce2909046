package com.talrovik.ag.storage.api.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One entry of a Couch DB document's "_attachments" map (the stub form: metadata without the data).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Attachment {

    /** MIME type of the attachment. */
    @JsonProperty("content_type")
    private String contentType;

    /** Length of the attachment's data in bytes. */
    @JsonProperty("length")
    private long contentLength;

    /** Digest of the data, e.g. "md5-...". */
    @JsonProperty("digest")
    private String digest;

    /** Revision position the attachment was added at. */
    @JsonProperty("revpos")
    private Integer revpos;

    /** True when only the metadata is present. */
    @JsonProperty("stub")
    private Boolean stub;

    public String getContentType() { return contentType; }
    public long getContentLength() { return contentLength; }
}
