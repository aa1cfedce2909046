/*
 * Converts a user-based record access filter into a RecordUserAccessFilter: the inherited
 * attributes and the discriminator are copied, and their three translation maps are merged into
 * one display name map.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import com.talrovik.ag.storage.api.entity.filter.RecordUserAccessFilter;
import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;

import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class RecordUserAccessFilterType extends RecordAccessFilterType {

    /**
     * Required attribute; toFilter also uses it as a translation key.
     */
    @Attribute(name = "discriminator", required = true)
    private String discriminator;

    public RecordUserAccessFilter toFilter(ApplicationContent applicationContent) {
        RecordUserAccessFilter filter = new RecordUserAccessFilter();

        filter.setMainUserRecordsFiltered(this.mainUserRecordsFiltered);
        filter.setAction(this.action);

        final Map<String, String> actionI18n = applicationContent.getI18nResourceValues(this.action);
        filter.setPredicate(this.predicate);
        final Map<String, String> predicateI18n = applicationContent.getI18nResourceValues(this.predicate);
        filter.setDiscriminator(this.discriminator);

        final Map<String, String> discriminatorI18n = applicationContent.getI18nResourceValues(this.discriminator);

        // Merge order is action, predicate, discriminator; a key present in several maps keeps the
        // value from the last one, so the discriminator's text takes precedence.
        final Map<String, String> nameI18n = new HashMap<>();
        nameI18n.putAll(actionI18n);
        nameI18n.putAll(predicateI18n);
        nameI18n.putAll(discriminatorI18n);
        filter.setNameI18n(nameI18n);

        return filter;
    }

    public String getDiscriminator() {
        return discriminator;
    }

    public void setDiscriminator(String discriminator) {
        this.discriminator = discriminator;
    }
}
