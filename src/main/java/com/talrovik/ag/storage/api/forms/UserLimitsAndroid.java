/*
 * Flattens a user's upload limits and current attachment usage into one Jackson-readable form made
 * of primitive flags and byte counts. The two-argument constructor reads each nullable setting
 * from UserLimits. It turns a null flag into false and a null size into zero. For each media type
 * it subtracts the bytes already used from that type's total allowance to get the space left,
 * floored at zero. The no-argument constructor and the setters let Jackson build the form from
 * JSON, and unknown JSON properties are ignored.
 */
package com.talrovik.ag.storage.api.forms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.apache.commons.lang3.ObjectUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserLimitsAndroid {

	private boolean videoUploadEnabled;

	private boolean pictureUploadEnabled;

	private boolean audioUploadEnabled;

	private boolean documentUploadEnabled;

	/**
	 * Largest single video allowed, copied from the limits, or zero when the limit is unset.
	 */
	private long maxSizePerVideo;

	private long maxSizePerPicture;

	private long maxSizePerAudio;

	private long maxSizePerDocument;

	/**
	 * Room left for all videos together, not for one video: the total video allowance minus the
	 * bytes already used for video.
	 */
	private long freeBytesPerVideo;

	private long freeBytesPerPicture;

	private long freeBytesPerAudio;

	private long freeBytesPerDocument;

	/**
	 * Room left across the whole account, checked against usage for all types together rather than
	 * the sum of the per-type figures.
	 */
	private long accountFreeBytes;

	/**
	 * Used when deserialising; every flag starts false and every size starts at zero.
	 */
	public UserLimitsAndroid() {
	}

	/**
	 * Both arguments must be non-null, because list is read for every field and usage for every
	 * free-bytes figure.
	 */
	public UserLimitsAndroid(UserLimits list, AttachmentUsageStatistic usage) {
		// Boolean.TRUE.equals turns a null or false setting into false, so an upload type is off
		// unless it is set to true.
		this.videoUploadEnabled = Boolean.TRUE.equals(list.getEnableVideoUpload());
		this.pictureUploadEnabled = Boolean.TRUE.equals(list.getEnablePictureUpload());
		this.audioUploadEnabled = Boolean.TRUE.equals(list.getEnableAudioUpload());
		this.documentUploadEnabled = Boolean.TRUE.equals(list.getEnableDocumentUpload());

		this.maxSizePerVideo = ObjectUtils.defaultIfNull(list.getMaxSizePerVideo(), 0L);
		this.maxSizePerPicture = ObjectUtils.defaultIfNull(list.getMaxSizePerPicture(), 0L);
		this.maxSizePerAudio = ObjectUtils.defaultIfNull(list.getMaxSizePerAudio(), 0L);
		this.maxSizePerDocument = ObjectUtils.defaultIfNull(list.getMaxSizePerDocument(), 0L);
		// Example: a total of 100 with 30 used gives 70, while 130 used gives -30 and Math.max
		// clamps it to 0. A null total counts as 0, so any usage at all leaves 0 free.
		this.freeBytesPerVideo = Math.max(ObjectUtils.defaultIfNull(list.getMaxSizeAllVideos(), 0L) - usage.getUsedBytesForVideo(), 0);
		this.freeBytesPerPicture = Math.max(ObjectUtils.defaultIfNull(list.getMaxSizeAllPictures(), 0L) - usage.getUsedBytesForPictures(),
				0);
		this.freeBytesPerAudio = Math.max(ObjectUtils.defaultIfNull(list.getMaxSizeAllAudios(), 0L) - usage.getUsedBytesForAudio(), 0);
		this.freeBytesPerDocument = Math
				.max(ObjectUtils.defaultIfNull(list.getMaxSizeAllDocuments(), 0L) - usage.getUsedBytesForDocuments(), 0);
		this.accountFreeBytes = Math.max(ObjectUtils.defaultIfNull(list.getMaxSizeAccount(), 0L) - usage.getUsedBytesForAll(), 0);
	}

	public long getAccountFreeBytes() {
		return this.accountFreeBytes;
	}

	public long getFreeBytesPerAudio() {
		return this.freeBytesPerAudio;
	}

	public long getFreeBytesPerDocument() {
		return this.freeBytesPerDocument;
	}

	public long getFreeBytesPerPicture() {
		return this.freeBytesPerPicture;
	}

	public long getFreeBytesPerVideo() {
		return this.freeBytesPerVideo;
	}

	public long getMaxSizePerAudio() {
		return this.maxSizePerAudio;
	}

	public long getMaxSizePerDocument() {
		return this.maxSizePerDocument;
	}

	public long getMaxSizePerPicture() {
		return this.maxSizePerPicture;
	}

	public long getMaxSizePerVideo() {
		return this.maxSizePerVideo;
	}

	public boolean isAudioUploadEnabled() {
		return this.audioUploadEnabled;
	}

	public boolean isDocumentUploadEnabled() {
		return this.documentUploadEnabled;
	}

	public boolean isPictureUploadEnabled() {
		return this.pictureUploadEnabled;
	}

	public boolean isVideoUploadEnabled() {
		return this.videoUploadEnabled;
	}

	public void setAccountFreeBytes(long accountFreeBytes) {
		this.accountFreeBytes = accountFreeBytes;
	}

	public void setAudioUploadEnabled(boolean audioUploadEnabled) {
		this.audioUploadEnabled = audioUploadEnabled;
	}

	public void setDocumentUploadEnabled(boolean documentUploadEnabled) {
		this.documentUploadEnabled = documentUploadEnabled;
	}

	public void setFreeBytesPerAudio(long freeBytesPerAudio) {
		this.freeBytesPerAudio = freeBytesPerAudio;
	}

	public void setFreeBytesPerDocument(long freeBytesPerDocument) {
		this.freeBytesPerDocument = freeBytesPerDocument;
	}

	public void setFreeBytesPerPicture(long freeBytesPerPicture) {
		this.freeBytesPerPicture = freeBytesPerPicture;
	}

	public void setFreeBytesPerVideo(long freeBytesPerVideo) {
		this.freeBytesPerVideo = freeBytesPerVideo;
	}

	public void setMaxSizePerAudio(long maxSizePerAudio) {
		this.maxSizePerAudio = maxSizePerAudio;
	}

	public void setMaxSizePerDocument(long maxSizePerDocument) {
		this.maxSizePerDocument = maxSizePerDocument;
	}

	public void setMaxSizePerPicture(long maxSizePerPicture) {
		this.maxSizePerPicture = maxSizePerPicture;
	}

	public void setMaxSizePerVideo(long maxSizePerVideo) {
		this.maxSizePerVideo = maxSizePerVideo;
	}

	public void setPictureUploadEnabled(boolean pictureUploadEnabled) {
		this.pictureUploadEnabled = pictureUploadEnabled;
	}

	public void setVideoUploadEnabled(boolean videoUploadEnabled) {
		this.videoUploadEnabled = videoUploadEnabled;
	}

}
