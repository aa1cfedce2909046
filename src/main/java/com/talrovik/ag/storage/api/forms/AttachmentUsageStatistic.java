package com.talrovik.ag.storage.api.forms;

/**
 * Attachment storage usage in bytes, by attachment type.
 */
public class AttachmentUsageStatistic {
    private long usedBytesForAll;
    private long usedBytesForDocuments;
    private long usedBytesForPictures;
    private long usedBytesForAudio;
    private long usedBytesForVideo;

    /**
     * Add used bytes to Audio, All counter
     * 
     * @param size
     *            in bytes
     */
    public void addUsedBytesForAudio(long size) {
        // Every add method raises its own type counter and usedBytesForAll together, so All stays
        // the sum of the four types. Example: addUsedBytesForAudio(100) then
        // addUsedBytesForVideo(50) gives audio 100, video 50, all 150. Sizes are not checked, so a
        // negative size lowers both counters.
        this.usedBytesForAudio += size;
        this.usedBytesForAll += size;
    }

    /**
     * Add used bytes to Documents, All counter
     * 
     * @param size
     *            in bytes
     */
    public void addUsedBytesForDocuments(long size) {
        this.usedBytesForDocuments += size;
        this.usedBytesForAll += size;
    }

    /**
     * Add used bytes to Pictures, All counter
     * 
     * @param size
     *            in bytes
     */
    public void addUsedBytesForPictures(long size) {
        this.usedBytesForPictures += size;
        this.usedBytesForAll += size;
    }

    /**
     * Add used bytes to Video, All counter
     * 
     * @param size
     *            in bytes
     */
    public void addUsedBytesForVideo(long size) {
        this.usedBytesForVideo += size;
        this.usedBytesForAll += size;
    }

    /**
     * @return usedBytesForAll value
     */
    public long getUsedBytesForAll() {
        return usedBytesForAll;
    }

    /**
     * @return usedBytesForAudio value
     */
    public long getUsedBytesForAudio() {
        return usedBytesForAudio;
    }

    /**
     * @return usedBytesForDocuments value
     */
    public long getUsedBytesForDocuments() {
        return usedBytesForDocuments;
    }

    /**
     * @return usedBytesForPictures value
     */
    public long getUsedBytesForPictures() {
        return usedBytesForPictures;
    }

    /**
     * @return usedBytesForVideo value
     */
    public long getUsedBytesForVideo() {
        return usedBytesForVideo;
    }

    /**
     * Sets usedBytesForAll.
     * 
     * @param usedBytesForAll
     *            usedBytesForAll
     */
    public void setUsedBytesForAll(long usedBytesForAll) {
        // The setters write one counter only. Setting a type counter does not change
        // usedBytesForAll, so mixing setters with add methods can break the sum.
        this.usedBytesForAll = usedBytesForAll;
    }

    /**
     * Sets usedBytesForAudio.
     * 
     * @param usedBytesForAudio
     *            usedBytesForAudio
     */
    public void setUsedBytesForAudio(long usedBytesForAudio) {
        this.usedBytesForAudio = usedBytesForAudio;
    }

    /**
     * Sets usedBytesForDocuments.
     * 
     * @param usedBytesForDocuments
     *            usedBytesForDocuments
     */
    public void setUsedBytesForDocuments(long usedBytesForDocuments) {
        this.usedBytesForDocuments = usedBytesForDocuments;
    }

    /**
     * Sets usedBytesForPictures.
     * 
     * @param usedBytesForPictures
     *            usedBytesForPictures
     */
    public void setUsedBytesForPictures(long usedBytesForPictures) {
        this.usedBytesForPictures = usedBytesForPictures;
    }

    /**
     * Sets usedBytesForVideo.
     * 
     * @param usedBytesForVideo
     *            usedBytesForVideo
     */
    public void setUsedBytesForVideo(long usedBytesForVideo) {
        this.usedBytesForVideo = usedBytesForVideo;
    }
}
