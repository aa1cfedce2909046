/*
 * Holds the settings shared by the column types here: the required validation model, the unique
 * flag and the unique key names, read from XML. toColumn copies them onto the Column that the base
 * class builds.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

public abstract class DefaultColumnType extends BaseColumnType {
    @Attribute(name = "required", required = false)
    protected Column.RequiredValidationModel required;

    @Attribute(name = "unique", required = false)
    protected Boolean                  unique;

    @ElementList(entry = "name", name = "uniqueKeys", required = false)
    protected List<String>             uniqueKeys;
    {
        required = Column.RequiredValidationModel.NONE;
    }
    /**
     * Private, so subclasses must name a type through the public constructor.
     */
    private DefaultColumnType() {
        super(null);
    }

    public DefaultColumnType(String type) {
        super(type);
    }

    public Column.RequiredValidationModel getRequired() {
        return required;
    }

    public List<String> getUniqueKeys() {
        return uniqueKeys;
    }

    public boolean isUnique() {
        return Boolean.TRUE.equals(unique);
    }

    public void setRequired(Column.RequiredValidationModel required) {
        this.required = required;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public void setUniqueKeys(List<String> uniqueKeys) {
        this.uniqueKeys = uniqueKeys;
    }

    /**
     * Lets the base class build the column first, then adds these three values; unique is passed
     * as false when unset.
     */
    @Override
    public Column toColumn(ApplicationContent configModule) {
        final Column column = super.toColumn(configModule);
        column.setRequired(getRequired());
        column.setUnique(isUnique());
        column.setUniqueKeys(getUniqueKeys());
        return column;
    }
}
