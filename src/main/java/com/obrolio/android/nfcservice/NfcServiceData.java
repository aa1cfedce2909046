package com.obrolio.android.nfcservice;

import app.nfc.scan.NfcScanResult;

/**
 * The payload NfcService delivers for each read tag: the tag id in hex and the text read from it
 * (null when the tag holds none).
 */
public class NfcServiceData implements NfcScanResult {

    private final String tagId;
    private final String content;

    public NfcServiceData(String tagId, String content) {
        this.tagId = tagId;
        this.content = content;
    }

    @Override
    public String getTagId() {
        return tagId;
    }

    @Override
    public String getContent() {
        return content != null && !content.isEmpty() ? content : tagId;
    }

    @Override
    public String getEmbeddedContent() {
        return content;
    }
}
