/*
 * Describes an assignment column read from XML by Simple XML, where every element is optional and
 * unknown elements are ignored. getSettings turns it into a settings map of type "other" that
 * points at a referenced table and one of its columns. Unset values fall back through the getters:
 * filterOnParentSelection counts as true, fixValue and notEditable count as false, and an unset
 * table type counts as APPLICATION.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * <code>AssignmentColumnType</code>
 */
@Root(strict = false)
public class AssignmentColumnType extends DefaultColumnType {

    @Element(required = false, name = "column")
    protected String column;

    @Element(required = false, name = "filterOnParentSelection")
    protected Boolean filterOnParentSelection;

    @Element(required = false, name = "fixValue")
    protected Boolean fixValue;

    @Element(required = false, name = "horizontalAlignment")
    protected HorizontalAlignment horizontalAlignment;

    @Element(required = false, name = "notEditable")
    protected Boolean notEditable;

    @Element(required = false, name = "table")
    protected String table;

    @Element(required = false, name = "tableType")
    protected RefTableType tableType;

    public AssignmentColumnType() {
        // Registers the column type string "assignment" with the superclass, even though the
        // settings map below reports its type as "other".
        super("assignment");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Map<String, Object> getSettings(ApplicationContent content) {
        Map<String, Object> settings = new HashMap<>();
        settings.put("type", "other");
        // getTableType never returns null, so an unset tableType formats the table name as an
        // APPLICATION reference; the table name itself may still be null.
        settings.put("tableId", getTableType().formatTableToReference(getTable()));
        settings.put("nameColumnField", getColumn());
        settings.put("filterOnParentSelection", isFilterOnParentSelection());
        settings.put("fixValue", isFixValue());
        // The horizontalAlignment key is left out entirely when none is set, while the three
        // boolean keys are always written.
        if (getHorizontalAlignment() != null) {
            settings.put("horizontalAlignment", getHorizontalAlignment().value());
        }
        settings.put("notEditable", isNotEditable());
        return settings;
    }

    public RefTableType getTableType() {
        return ObjectUtils.firstNonNull(this.tableType, RefTableType.APPLICATION);
    }

    public boolean isFilterOnParentSelection() {
        // Null counts as true here, so only an explicit false turns filtering off.
        return !Boolean.FALSE.equals(this.filterOnParentSelection);
    }

    public boolean isFixValue() {
        // Null or false both give false; only an explicit true is reported.
        return Boolean.TRUE.equals(this.fixValue);
    }

    public boolean isNotEditable() {
        return Boolean.TRUE.equals(this.notEditable);
    }

    /**
     * Because the setters take a primitive boolean, a flag that has once been set can no longer go
     * back to the unset (null) state.
     */
    public void setFilterOnParentSelection(boolean filterOnParentSelection) {
        this.filterOnParentSelection = Boolean.valueOf(filterOnParentSelection);
    }

    public void setFixValue(boolean fixValue) {
        this.fixValue = Boolean.valueOf(fixValue);
    }

    public void setNotEditable(boolean notEditable) {
        this.notEditable = Boolean.valueOf(notEditable);
    }

    public String getColumn() {
        return this.column;
    }

    public HorizontalAlignment getHorizontalAlignment() {
        return this.horizontalAlignment;
    }

    public String getTable() {
        return this.table;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public void setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public void setTableType(RefTableType tableType) {
        this.tableType = tableType;
    }
}
