package com.talrovik.ag.storage.api.entity.filter;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

/** Base of the filter beans that carry a display name per language. */
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class RecordAccessFilterTranslatable {

    /** Locale specific names */
    private Map<String, String> nameI18n;

    public Map<String, String> getNameI18n() {
        return nameI18n;
    }

    public void setNameI18n(final Map<String, String> nameI18n) {
        this.nameI18n = nameI18n;
    }
}
