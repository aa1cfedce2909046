package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import enums.EnumValues;
import enums.NamedValue;

/**
 * Enum to represent video formats. stored in DB as string.
 *
 */
public enum VideoFormat implements NamedValue {
    /** MP4 video format. */
    MP4("video/mp4");

    /**
     * Holder for mime type
     */
    private final String value;

    /**
     * @param value
     *            mime type
     */
    private VideoFormat(final String value) {
        // The mime string, not the constant name, is what gets stored in the database.
        this.value = value;
    }

    /**
     * Gets enum using value
     * 
     * @param name
     *            value to get enum by
     * @return enum
     */
    public static VideoFormat fromValue(final String name) {
        // Looks a constant up by its stored mime string, e.g. "video/mp4" yields MP4.
        return EnumValues.fromValue(VideoFormat.class, name, true);
    }

    /**
     * Gets enum string value.
     * 
     * @return enum string value
     */
    @Override
    public String value() {
        return value;
    }
}
