package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import enums.EnumValues;
import enums.NamedValue;

/**
 * {@link Enum} containing all possible audio format types.
 * <p>
 */
public enum AudioFormat implements NamedValue {

    /**
     * {@link AudioFormat} for audio/mp4.
     */
    AUDIO_MP4("audio/mp4"),

    /**
     * {@link AudioFormat} for video/mp4.
     */
    VIDEO_MP4("video/mp4");

    /**
     * MIME type value.
     */
    private final String value;

    /**
     * Declaration order decides the order of the formats written by AudioColumnType, since its
     * TreeSet sorts by ordinal.
     */
    private AudioFormat(String value) {
        this.value = value;
    }

    /**
     * Returns audio format type for {@link String} value.
     *
     * @param value {@link String} value representing audio format type
     * @return {@link AudioFormat} for value
     */
    public static AudioFormat fromValue(String value) {
        // Looks the constant up by its MIME string, not by its name.
        return EnumValues.findByValue(AudioFormat.class, value, true);
    }

    /** {@inheritDoc} */
    @Override
    public String value() {
        // This MIME string is what goes into a column's "formats" setting.
        return this.value;
    }
}
