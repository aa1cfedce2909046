package com.talrovik.ag.storage.api.forms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * User limits
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserLimits implements Serializable {

    /**
     * Wrapper types keep "not provided" as null, separate from false or 0. An absent JSON property
     * leaves the field null.
     */
    private Boolean enableAudioUpload;
    private Boolean enableDocumentUpload;
    private Boolean enablePictureUpload;
    private Boolean enableVideoUpload;
    /**
     * Each media type has a total limit (maxSizeAll*) and a per-item limit (maxSizePer*).
     * maxSizeAccount has no per-type counterpart. Any of these can be null when unset.
     */
    private Long maxSizeAllAudios;
    private Long maxSizeAccount;
    private Long maxSizeAllDocuments;
    private Long maxSizeAllPictures;
    private Long maxSizeAllVideos;
    private Long maxSizePerAudio;
    private Long maxSizePerDocument;
    private Long maxSizePerPicture;
    private Long maxSizePerVideo;

    /**
     * Gets enableAudioUpload value.
     * 
     * @return enableAudioUpload value.
     */
    public Boolean getEnableAudioUpload() {
        // May return null. Unboxing the result into a boolean throws NullPointerException when the
        // flag was never set.
        return this.enableAudioUpload;
    }

    /**
     * Gets enableDocumentUpload value.
     * 
     * @return enableDocumentUpload value.
     */
    public Boolean getEnableDocumentUpload() {
        return this.enableDocumentUpload;
    }

    /**
     * Gets enablePictureUpload value.
     * 
     * @return enablePictureUpload value.
     */
    public Boolean getEnablePictureUpload() {
        return this.enablePictureUpload;
    }

    /**
     * Gets enableVideoUpload value.
     * 
     * @return enableVideoUpload value.
     */
    public Boolean getEnableVideoUpload() {
        return this.enableVideoUpload;
    }

    /**
     * Gets maxSizeAccount value.
     * 
     * @return maxSizeAccount value.
     */
    public Long getMaxSizeAccount() {
        // May return null. Comparing it with a long through unboxing throws NullPointerException
        // when no limit was set.
        return maxSizeAccount;
    }

    /**
     * Gets maxSizeAllAudios value.
     * 
     * @return maxSizeAllAudios value.
     */
    public Long getMaxSizeAllAudios() {
        return this.maxSizeAllAudios;
    }

    /**
     * Gets maxSizeAllDocuments value.
     * 
     * @return maxSizeAllDocuments value.
     */
    public Long getMaxSizeAllDocuments() {
        return this.maxSizeAllDocuments;
    }

    /**
     * Gets maxSizeAllPictures value.
     * 
     * @return maxSizeAllPictures value.
     */
    public Long getMaxSizeAllPictures() {
        return this.maxSizeAllPictures;
    }

    /**
     * Gets maxSizeAllVideos value.
     * 
     * @return maxSizeAllVideos value.
     */
    public Long getMaxSizeAllVideos() {
        return this.maxSizeAllVideos;
    }

    /**
     * Gets maxSizePerAudio value.
     * 
     * @return maxSizePerAudio value.
     */
    public Long getMaxSizePerAudio() {
        // Null means no per-audio value was supplied, not a limit of zero.
        return this.maxSizePerAudio;
    }

    /**
     * Gets maxSizePerDocument value.
     * 
     * @return maxSizePerDocument value.
     */
    public Long getMaxSizePerDocument() {
        return this.maxSizePerDocument;
    }

    /**
     * Gets maxSizePerPicture value.
     * 
     * @return maxSizePerPicture value.
     */
    public Long getMaxSizePerPicture() {
        return this.maxSizePerPicture;
    }

    /**
     * Gets maxSizePerVideo value.
     * 
     * @return maxSizePerVideo value.
     */
    public Long getMaxSizePerVideo() {
        return this.maxSizePerVideo;
    }

    /**
     * Sets enableAudioUpload value.
     * 
     * @param enableAudioUpload
     *            enableAudioUpload value.
     */
    public void setEnableAudioUpload(Boolean enableAudioUpload) {
        // Passing null clears the flag back to the unset state rather than to false.
        this.enableAudioUpload = enableAudioUpload;
    }

    /**
     * Sets enableDocumentUpload value.
     * 
     * @param enableDocumentUpload
     *            enableDocumentUpload value.
     */
    public void setEnableDocumentUpload(Boolean enableDocumentUpload) {
        this.enableDocumentUpload = enableDocumentUpload;
    }

    /**
     * Sets enablePictureUpload value.
     * 
     * @param enablePictureUpload
     *            enablePictureUpload value.
     */
    public void setEnablePictureUpload(Boolean enablePictureUpload) {
        this.enablePictureUpload = enablePictureUpload;
    }

    /**
     * Sets enableVideoUpload value.
     * 
     * @param enableVideoUpload
     *            enableVideoUpload value.
     */
    public void setEnableVideoUpload(Boolean enableVideoUpload) {
        this.enableVideoUpload = enableVideoUpload;
    }

    /**
     * Sets maxSizeAccount value.
     * 
     * @param maxSizeAccount
     *            maxSizeAccount value
     */
    public void setMaxSizeAccount(Long maxSizeAccount) {
        // Passing null clears the limit back to the unset state, which differs from a limit of 0.
        this.maxSizeAccount = maxSizeAccount;
    }

    /**
     * Sets maxSizeAllAudios value.
     * 
     * @param maxSizeAllAudios
     *            maxSizeAllAudios value.
     */
    public void setMaxSizeAllAudios(Long maxSizeAllAudios) {
        this.maxSizeAllAudios = maxSizeAllAudios;
    }

    /**
     * Sets maxSizeAllDocuments value.
     * 
     * @param maxSizeAllDocuments
     *            maxSizeAllDocuments value.
     */
    public void setMaxSizeAllDocuments(Long maxSizeAllDocuments) {
        this.maxSizeAllDocuments = maxSizeAllDocuments;
    }

    /**
     * Sets maxSizeAllPictures value.
     * 
     * @param maxSizeAllPictures
     *            maxSizeAllPictures value.
     */
    public void setMaxSizeAllPictures(Long maxSizeAllPictures) {
        this.maxSizeAllPictures = maxSizeAllPictures;
    }

    /**
     * Sets maxSizeAllVideos value.
     * 
     * @param maxSizeAllVideos
     *            maxSizeAllVideos value.
     */
    public void setMaxSizeAllVideos(Long maxSizeAllVideos) {
        this.maxSizeAllVideos = maxSizeAllVideos;
    }

    /**
     * Sets maxSizePerAudio value.
     * 
     * @param maxSizePerAudio
     *            maxSizePerAudio value.
     */
    public void setMaxSizePerAudio(Long maxSizePerAudio) {
        this.maxSizePerAudio = maxSizePerAudio;
    }

    /**
     * Sets maxSizePerDocument value.
     * 
     * @param maxSizePerDocument
     *            maxSizePerDocument value.
     */
    public void setMaxSizePerDocument(Long maxSizePerDocument) {
        this.maxSizePerDocument = maxSizePerDocument;
    }

    /**
     * Sets maxSizePerPicture value.
     * 
     * @param maxSizePerPicture
     *            maxSizePerPicture value.
     */
    public void setMaxSizePerPicture(Long maxSizePerPicture) {
        this.maxSizePerPicture = maxSizePerPicture;
    }

    /**
     * Sets maxSizePerVideo value.
     * 
     * @param maxSizePerVideo
     *            maxSizePerVideo value.
     */
    public void setMaxSizePerVideo(Long maxSizePerVideo) {
        this.maxSizePerVideo = maxSizePerVideo;
    }
}
