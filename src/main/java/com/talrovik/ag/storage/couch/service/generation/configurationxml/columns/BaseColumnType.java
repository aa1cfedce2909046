package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.Visibility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Transient;

/**
 * <code>BaseColumnType</code>, basic class for all column types
 *
 */
public abstract class BaseColumnType {

    /**
     * Field visibility
     */
    @Attribute(required = false, name = "visibility")
    protected Visibility visibility;

    /**
     * Field type
     */
    @Transient
    private String type;

    /**
     * Field name
     */
    @Attribute(required = false, name = "name")
    protected String name;

    /**
     * Field id
     */
    @Attribute(required = false, name = "id")
    protected String id;

    /**
     * Constructor, sets type of this column
     *
     * @param type
     *            the type of this column
     */
    public BaseColumnType(String type) {
        // type is @Transient, so it comes only from this constructor and never from the XML.
        this.type = type;
    }
    
    /**
     * Each reference becomes a map of "category" (the table, always formatted as an APPLICATION
     * reference) and "item" (the column). The key is always written. An absent or empty list
     * stores null, not an empty list.
     */
    protected void addUniqueInside(Map<String, Object> settings, List<UniqueInsideColumn> uniqueInsideList) {
        List<Map<String, String>> items = null;
        if (!CollectionUtils.isEmpty(uniqueInsideList)) {
            items = new ArrayList<>(uniqueInsideList.size());
            for (UniqueInsideColumn unique : uniqueInsideList) {
                Map<String, String> item = new HashMap<String, String>();
                item.put("category", RefTableType.APPLICATION.formatTableToReference(unique.getTable()));
                item.put("item", unique.getColumn());
                items.add(item);
            }
        }
        settings.put("uniqueInside", items);
    }

    /**
     *
     * Constructor without a column type
     */
    private BaseColumnType() {
        // nothing to do here
    }

    /**
     * Method gets settings for column type
     *
     * @param content
     *            the application content
     * @return map of settings for this column type.
     */
    protected Map<String, Object> getSettings(ApplicationContent content) {
        // The base has no type-specific settings. The subclasses shown build their own map rather
        // than extending this one.
        return new HashMap<String, Object>();
    }

    /**
     * Method returns column visibility, by default - visible
     *
     * @return the column visibility
     */
    public Visibility getVisibility() {
        // A missing visibility attribute means VISIBLE.
        return ObjectUtils.defaultIfNull(this.visibility, Visibility.VISIBLE);
    }

    /**
     * Method transform column type data into corresponding <code>Column</code> instance.
     *
     * @param content
     *            the application content
     * @return Column instance with this column type data.
     */
    public Column toColumn(ApplicationContent content) {
        // The id fills both of the first two Column arguments. Settings are built before
        // visibility and name are applied.
        Column column = new Column(getId(), getId(), type, getSettings(content));
        // The two Visibility enums are bridged by string value, so every value here needs a
        // matching Column.Visibility value.
        column.setVisibility(Column.Visibility.fromValue(getVisibility().value()));
        // The name is passed to the content's i18n lookup.
        column.setNameI18n(content.getI18nResourceValues(getName()));
        return column;
    }

    /**
     * Gets the id
     *
     * @return the id
     */
    public String getId() {
        return this.id;
    }

    /**
     * Gets the name
     *
     * @return the name
     */
    public String getName() {
        return this.name;
    }

    /**
     * Gets the type
     *
     * @return the type
     */
    public String getType() {
        return this.type;
    }

    /**
     * Sets the id
     *
     * @param id
     *            the id to set
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Sets the name
     *
     * @param name
     *            the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Sets the visibility
     *
     * @param visibility
     *            the visibility to set
     */
    public void setVisibility(Visibility visibility) {
        this.visibility = visibility;
    }
}
