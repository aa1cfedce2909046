/*
 * Describes where a media item lives, either as a plain path or as a database entry, with optional
 * type, duration, creation time, file info and a renamed flag. The constructor chosen sets the
 * source type: the no-argument and one-string forms give PATH, and both two-argument forms give
 * DATABASE.
 */
package com.obrolio.entities;

public class MediaAddress {
	public static enum MediaSourceType {
		PATH, DATABASE
	}
	private String dbEntryId;
	private String mediaAddress;
	private MediaType mediaType;
	private MediaSourceType sourceType = MediaSourceType.PATH;
	/**
	 * Null until set, so callers can tell an unknown duration apart from zero.
	 */
	private Long duration = null;
	private Long timeOfCreation = null;
	private FileInfo fileInfo;
	private boolean isFileRenamed;

	/**
	 * Constructor for path
	 */
	public MediaAddress() {
		sourceType = MediaSourceType.PATH;
		mediaAddress = null;
	}
	/**
	 * Constructor for path
	 */
	public MediaAddress(String mediaAddress) {
		super();
		sourceType = MediaSourceType.PATH;
		this.mediaAddress = mediaAddress;
	}

	/**
	 * Constructor for db
	 */
	public MediaAddress(String mediaAddress, String dbEntryId) {
		super();
		sourceType = MediaSourceType.DATABASE;
		this.mediaAddress = mediaAddress;
		this.dbEntryId = dbEntryId;
	}

	/**
	 * Takes the media address from the file info's id, so fileInfo must be non-null here.
	 */
	public MediaAddress(String dbEntryId, FileInfo fileInfo) {
		super();
		sourceType = MediaSourceType.DATABASE;
		mediaAddress = fileInfo.getId();
		this.dbEntryId = dbEntryId;
		this.fileInfo = fileInfo;
	}

	/**
	 * Falls back to the string "1" when no entry id was given, as happens with either PATH
	 * constructor.
	 */
	public String getDbEntryId() {
		/**
		 * Current default value is "1"
		 */
		return dbEntryId == null ? "1" : dbEntryId;
	}

	public Long getDuration() {
		return duration;
	}

	public FileInfo getFileInfo() {
		return fileInfo;
	}

	public String getMediaAddress() {
		return mediaAddress;
	}

	public MediaType getMediaType() {
		return mediaType;
	}

	public MediaSourceType getSourceType() {
		return sourceType;
	}

	public Long getTimeOfCreation() {
		return timeOfCreation;
	}

	public boolean isFileRenamed() {
		return isFileRenamed;
	}
	public void setDuration(Long duration) {
		this.duration = duration;
	}

	public void setFileInfo(FileInfo fileInfo) {
		this.fileInfo = fileInfo;
	}

	public void setFileRenamed(boolean isFileRenamed) {
		this.isFileRenamed = isFileRenamed;
	}

	public void setMediaAddress(String mediaAddress) {
		this.mediaAddress = mediaAddress;
	}

	public void setMediaType(MediaType mediaType) {
		this.mediaType = mediaType;
	}

	public void setTimeOfCreation(Long timeOfCreation) {
		this.timeOfCreation = timeOfCreation;
	}

}
