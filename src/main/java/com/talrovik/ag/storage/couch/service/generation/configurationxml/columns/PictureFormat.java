package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import enums.EnumValues;
import enums.NamedValue;

/**
 * Restricts the range of allowed picture image formats to those specified. - possible values: - image/jpeg - image/png
 */
public enum PictureFormat implements NamedValue {

    /**
     * The value is the MIME string written to the settings and matched by fromValue.
     */
    JPEG("image/jpeg"),
    PNG("image/png");

    private final String value;

    PictureFormat(String value) {
        this.value = value;
    }

    public static PictureFormat fromValue(String value) {
        return EnumValues.findByValueIgnoreCase(PictureFormat.class, value, true);
    }

    @Override
    public String value() {
        return this.value;
    }

}
