/*
 * Describes a stored file document: its name, its company, the owning table cell given by
 * FileOwner, an optional thumbnail id and a timestamp, plus the attachments inherited from
 * AbstractAgDocument. getAttachmentsSize totals the byte length of those attachments, and getType
 * always reports "file".
 */
package com.talrovik.ag.storage.api.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.collections4.MapUtils;

public class FileContainer extends AbstractAgDocument {

	public static final String FILE_OWNER = "fileOwner";
	/**
	 * Used as the JSON key for company, so the serialized name keeps the leading "$".
	 */
	public static final String COMPANY    = "$company";
	public static final String COLUMN_TYPE = "columnType";
	public static final String TYPE       = "file";

    @JsonProperty(COLUMN_TYPE)
	private String     columnType;
	@JsonProperty(COMPANY)
	private String     company;
	private String     fileName;
	@JsonProperty(FILE_OWNER)
	private FileOwner  fileOwner;
	private boolean 				 ignoreSize;
	private String              thumbnailId;
	/**
	 * Serialized under "$replicateFile" and marked deprecated.
	 */
	@JsonProperty("$replicateFile")
	@Deprecated
	private boolean                     replicateFile;
	/**
	 * Stays 0 until it is set.
	 */
	private long timestamp = 0;


    @JsonIgnore
    public long getAttachmentsSize() {
        long sum = 0;

        for(Attachment attachment : MapUtils.emptyIfNull(getAttachments()).values()) {
            sum+=attachment.getContentLength();
        }
        return sum;
    }

    /**
     * Only forwards to the parent, so it changes no behaviour.
     */
    @Override
    public void setAnonymous(final String name, final Object object) {
        super.setAnonymous(name, object);
    }

    /**
     * Includes the whole attachments map but leaves out fileName, columnType and timestamp.
     */
    @Override public String toString() {
		final StringBuilder sb = new StringBuilder("FileContainer{");
		sb.append("thumbnailId='").append(thumbnailId).append('\'');
		sb.append(", company='").append(company).append('\'');
		sb.append(", fileOwner=").append(fileOwner);
		sb.append(", attachments=").append(getAttachments());
		sb.append('}');
		return sb.toString();
	}
	// -----------------------------------------------------------------------------------------------------------------
	//
	//    Constructors
	//
	public FileContainer() {}
	// -----------------------------------------------------------------------------------------------------------------
	//
	//    Public API
	//
	public String    getColumnType(){ return columnType; }
	public String    getCompany()   { return company; }
	public String    getFileName()  { return fileName; }
	public FileOwner getFileOwner() { return fileOwner; }
	public String    getThumbnailId() { return thumbnailId; }
	public long getTimestamp() { return timestamp; }
	@Override
	public String getType() { return TYPE; }
	public boolean isIgnoreSize() { return ignoreSize; }
	public boolean isReplicateFile() { return replicateFile; }
	public void setColumnType(final String columnType){ this.columnType = columnType; }
	public void setCompany(final String company)   { this.company = company; }
	public void setFileName(final String fileName)  { this.fileName = fileName; }
	public void setFileOwner(final FileOwner owner) { this.fileOwner = owner; }
	public void setIgnoreSize(final boolean ignoreSize) { this.ignoreSize = ignoreSize; }
	public void setReplicateFile(final boolean replicateFile) { this.replicateFile = replicateFile; }
	public void setThumbnailId(final String thumbnailId) { this.thumbnailId = thumbnailId; }
	public void setTimestamp(final long timestamp) { this.timestamp = timestamp; }
}
