package com.talrovik.ag.storage.api.entity.filter;

import com.fasterxml.jackson.annotation.JsonInclude;

/** Filter of records by a user-discriminating column. */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RecordUserAccessFilter extends RecordAccessFilter {

    /** Column (or user attribute) telling the users apart */
    private String discriminator;

    public String getDiscriminator() {
        return discriminator;
    }

    public void setDiscriminator(final String discriminator) {
        this.discriminator = discriminator;
    }
}
