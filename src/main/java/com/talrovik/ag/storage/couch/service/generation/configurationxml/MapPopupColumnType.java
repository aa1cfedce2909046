package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import com.talrovik.ag.storage.api.entity.MapPopupColumn;
import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Map popup column template.
 */
@Root(strict = false)
public class MapPopupColumnType {

    /**
     * Column id.
     */
    @Attribute(name = "id", required = false)
    private String id;

    /**
     * Column label i18n string key.
     */
    @Attribute(name = "label", required = false)
    private String label;

    /**
     * Map popup column converter.
     *
     * @param content Application content.
     * @return Map popup column.
     */
    public MapPopupColumn toMapPopupColumn(ApplicationContent content) {
        MapPopupColumn result = new MapPopupColumn();
        // id is optional, so the field may be set to null.
        result.setField(getId());

        // Without a label, nameI18n is left unset rather than given an empty map.
        if (label != null) {
            result.setNameI18n(content.getI18nResourceValues(label));
        }
        return result;
    }

    /**
     * Column id getter.
     *
     * @return Column id.
     */
    public String getId() {
        return id;
    }

    /**
     * Column label getter.
     *
     * @return Column label
     */
    public String getLabel() {
        return label;
    }

    /**
     * Column id setter.
     *
     * @param id Column id.
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Column label setter.
     *
     * @param label Column label.
     */
    public void setLabel(String label) {
        this.label = label;
    }
}
