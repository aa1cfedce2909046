package com.obrolio.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Metadata of a file stored as an attachment of a database row (picture, signature, document).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FileInfo {

    private String id;
    private String filename;
    private String thumbnailId;
    private String uploadedBy;
    private int size;
    private long timestamp;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getThumbnailId() {
        return thumbnailId;
    }

    public void setThumbnailId(String thumbnailId) {
        this.thumbnailId = thumbnailId;
    }

    public String getUploadedBy() {
        return uploadedBy;
    }

    public void setUploadedBy(String uploadedBy) {
        this.uploadedBy = uploadedBy;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
