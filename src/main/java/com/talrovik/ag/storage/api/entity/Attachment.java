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

    public Attachment() {
        // for JSON mapper
    }

    public Attachment(final String contentType, final long contentLength) {
        this.contentType = contentType;
        this.contentLength = contentLength;
    }

    public String getContentType() { return contentType; }
    public void setContentType(String contentType) { this.contentType = contentType; }
    public long getContentLength() { return contentLength; }
    public void setContentLength(long contentLength) { this.contentLength = contentLength; }
    public String getDigest() { return digest; }
    public void setDigest(String digest) { this.digest = digest; }
    public Integer getRevpos() { return revpos; }
    public void setRevpos(Integer revpos) { this.revpos = revpos; }
    public Boolean getStub() { return stub; }
    public void setStub(Boolean stub) { this.stub = stub; }
}
