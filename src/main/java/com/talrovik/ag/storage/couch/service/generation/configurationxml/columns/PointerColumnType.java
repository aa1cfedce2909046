/*
 * Holds the settings of a column that refers to a column in another table, filled from XML through
 * the annotated fields, and turns them into a settings map in getSettings. getSettings builds a
 * reference map whose category is a table string made by RefTableType and whose item is the target
 * column, then adds the flags and the optional lists. Nullable Boolean fields keep a missing
 * element apart from false; the is-getters resolve a missing value to a default, so the flag
 * entries are plain booleans. Dependency pairs from PointerDependsOnColumn are turned into
 * category/item maps by the private helper.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Pointer column type specific settings object
 */
@Root(strict = false)
public class PointerColumnType extends DefaultColumnType {

    @Element(name = "appId", required = false)
    protected String appId;

    @ElementList(entry = "column", name = "auxiliaryColumns", required = false)
    protected List<String> auxiliaryColumns = new ArrayList<>();

    @Element(name = "column", required = false)
    protected String column;

    @Element(name = "filterOnParentSelection", required = false)
    protected Boolean filterOnParentSelection;

    @Element(name = "fixValue", required = false)
    protected Boolean fixValue;

    @Element(name = "notEditable", required = false)
    protected Boolean notEditable;

    @Element(name = "table", required = false)
    protected String table;

    /**
     * Null when the element is missing; getTableType then reports APPLICATION.
     */
    @Element(name = "tableType", required = false)
    protected RefTableType tableType;

    @ElementList(entry = "column", name = "dependsOnColumns", required = false)
    protected List<PointerDependsOnColumn> dependsOnColumns = new ArrayList<>();

    public PointerColumnType() {
        super("pointer");
    }

    /**
     * Turns each current/pointed pair into a map with category set to the current-table column and
     * item set to the pointed-table column, keeping list order; getSettings calls it only when the
     * list is non-empty.
     */
    private List<Map<String, String>> getCorrectDbDependencies() {
        List<Map<String, String>> result = new ArrayList<>(getDependsOnColumns().size());

        for (PointerDependsOnColumn dependsOnColumn : getDependsOnColumns()) {
            Map<String, String> tmpItem = new HashMap<>();

            tmpItem.put("category", dependsOnColumn.getColumnInCurrentTable());
            tmpItem.put("item", dependsOnColumn.getColumnInPointedTable());

            result.add(tmpItem);
        }

        return result;
    }

    @Override
    protected Map<String, Object> getSettings(ApplicationContent applicationContent) {
        Map<String, Object> result = new HashMap<>();

        Map<String, String> reference = new HashMap<>();

        // The three-part application form is used only when the type resolves to APPLICATION and
        // appId is non-empty. For example, table orders with appId a1 gives application$a1$orders.
        // Without an appId it gives application$orders, and a SYSTEM type gives system$orders.
        reference.put("category", getTableType() == RefTableType.APPLICATION
                && StringUtils.isNoneEmpty(getAppId()) ?
                RefTableType.APPLICATION.formatTableToReference(getTable(), getAppId()) : getTableType().formatTableToReference(getTable()));
        reference.put("item", getColumn());

        result.put("reference", reference);
        result.put("filterOnParentSelection", isFilterOnParentSelection());
        result.put("fixValue", isFixValue());
        // An empty or null list is written as null rather than as an empty list, and
        // dependsOnColumns below follows the same rule.
        result.put("auxiliaryColumns", CollectionUtils.isNotEmpty(getAuxiliaryColumns()) ? getAuxiliaryColumns() : null);

        result.put("dependsOnColumns", !CollectionUtils.isNotEmpty(getDependsOnColumns()) ? null : getCorrectDbDependencies());
        result.put("notEditable", isNotEditable());

        return result;
    }

    public RefTableType getTableType() {
        // A missing tableType element defaults to APPLICATION, so getSettings never calls
        // formatTableToReference on null.
        return ObjectUtils.firstNonNull(tableType, RefTableType.APPLICATION);
    }

    public boolean isFilterOnParentSelection() {
        // Defaults to true: only an explicit false turns filtering off, unlike the other two
        // flags, which default to false.
        return !Boolean.FALSE.equals(filterOnParentSelection);
    }

    public boolean isFixValue() {
        return Boolean.TRUE.equals(fixValue);
    }

    public boolean isNotEditable() {
        return Boolean.TRUE.equals(notEditable);
    }

    public void setFilterOnParentSelection(final boolean filterOnParentSelection) {
        this.filterOnParentSelection = filterOnParentSelection;
    }

    public void setFixValue(final boolean fixValue) {
        this.fixValue = fixValue;
    }

    public void setNotEditable(final boolean notEditable) {
        this.notEditable = notEditable;
    }

    public String getAppId() {
        return appId;
    }

    public List<String> getAuxiliaryColumns() {
        return auxiliaryColumns;
    }

    public String getColumn() {
        return column;
    }

    public List<PointerDependsOnColumn> getDependsOnColumns() {
        return dependsOnColumns;
    }

    public String getTable() {
        return table;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public void setTableType(RefTableType tableType) {
        this.tableType = tableType;
    }

}
