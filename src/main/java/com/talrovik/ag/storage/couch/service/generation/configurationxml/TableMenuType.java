/*
 * Abstract base for one table menu entry, read from XML by Simple and typed for Jackson by its
 * subtype name. toTableMenuItem is a template: the subclass supplies the concrete item through
 * createTableMenuItem and its type string through getSubType, and the base then fills in label,
 * translated names and row contexts.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import com.talrovik.ag.storage.api.entity.TableMenuItem;
import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

/**
 * The Jackson subtype names equal the XML entry names in TableMenuGroupType, and EXISTING_PROPERTY
 * means the type id is taken from the type property that getSubType already exposes rather than
 * added separately by Jackson.
 */
@JsonSubTypes({
    @JsonSubTypes.Type(value = ImportTableMenuType.class, name = "importMenu"),
    @JsonSubTypes.Type(value = ExportTableMenuType.class, name = "exportMenu"),
    @JsonSubTypes.Type(value = FunctionTableMenuType.class, name = "functionMenu")})
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type")
public abstract class TableMenuType {

    public static final String PARAM_SUBTYPE = "type";

    @Attribute(name = "label", required = true)
    private String label;

    @ElementList(name = "rowContexts", entry = "rowContext", required = false)
    private List<String> rowContexts = new ArrayList<>();

    // An empty list becomes null: with no rowContext elements the item gets null, while ["row"] is
    // passed on as the same list; rowContexts must be non-null, since isEmpty is called on it.
    private List<String> nullableRowContexts() {
        final List<String> ret;

        if (this.getRowContexts().isEmpty()) {
            ret = null;
        } else {
            ret = this.getRowContexts();
        }

        return ret;
    }

    public TableMenuItem toTableMenuItem(ApplicationContent applicationContent) {
        final TableMenuItem tableMenuItem = createTableMenuItem();
        tableMenuItem.setType(getSubType());
        tableMenuItem.setLabel(this.label);
        tableMenuItem.setNameI18n(applicationContent.getI18nResourceValues(this.label));
        tableMenuItem.setRowContexts(nullableRowContexts());

        return tableMenuItem;
    }

    protected abstract TableMenuItem createTableMenuItem();

    public String getLabel() {
        return label;
    }

    public List<String> getRowContexts() {
        return rowContexts;
    }

    @JsonProperty("type")
    public abstract String getSubType();

    public void setLabel(String label) {
        this.label = label;
    }

    public void setRowContexts(List<String> rowContexts) {
        this.rowContexts = rowContexts;
    }
}
