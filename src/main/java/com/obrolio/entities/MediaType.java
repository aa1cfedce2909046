package com.obrolio.entities;

/**
 * Kind of a recorded media item (gn:mediaType of a media list).
 */
public enum MediaType {
    AUDIO("audio"),
    VIDEO("video");

    private final String value;

    MediaType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The type written as value ("audio", "video"; any case), or null. */
    public static MediaType getMediaTypeByValue(String value) {
        if (value == null)
            return null;
        for (MediaType type : values()) {
            if (type.value.equalsIgnoreCase(value.trim()))
                return type;
        }
        return null;
    }
}
