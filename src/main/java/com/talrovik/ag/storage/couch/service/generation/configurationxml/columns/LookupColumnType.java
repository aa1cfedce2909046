/*
 * Turns an XML lookup column definition into settings that point at a column of another table.
 * getSettings writes two nested maps. In "reference", the category string comes from RefTableType
 * formatting the table, with the app id added for application tables. "relation" copies the raw
 * appId, table and column and the value and weak flags. A missing table type defaults to
 * APPLICATION, and filterOnParentSelection defaults to true.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * <p>Java class for LookupColumnType complex type.
 */
@Root(strict = false)
public class LookupColumnType extends DefaultColumnType {

    @Element(name = "appId", required = false)
    protected String appId;
    /**
     * column and table are required elements, so XML without them fails to load; both feed the
     * reference map and the relation map.
     */
    @Element(name = "column", required = true)
    protected String column;
    @Element(name = "filterOnParentSelection", required = false)
    protected Boolean filterOnParentSelection;
    @Element(name = "notEditable", required = false)
    protected Boolean notEditable;
    @Element(name = "table", required = true)
    protected String table;
    @Element(name = "tableType", required = false)
    protected RefTableType tableType;
    @Element(name = "value", required = false)
    private Boolean value;
    @Element(name = "weak", required = false)
    private Boolean weak;

    public LookupColumnType()
    {
        super("lookup");
    }

    @Override
    protected Map<String, Object> getSettings(ApplicationContent appContent) {
        Map<String, Object> settings = new HashMap<String, Object>();
        settings.put("filterOnParentSelection", isFilterOnParentSelection());
        settings.put("notEditable", isNotEditable());

        final Map<String, Object> reference = new HashMap<String, Object>();
        // The local variable shadows the field and holds the defaulted type, so it is never null
        // here.
        RefTableType tableType = getTableType();
        // The two-argument format runs only for APPLICATION with a non-empty app id. Any other
        // case, including APPLICATION with a null or empty app id, uses the one-argument form.
        // Example: APPLICATION, appId "a1", table "t" calls formatTableToReference("t", "a1");
        // with an empty appId it calls formatTableToReference("t").
        reference.put("category",
                (tableType == RefTableType.APPLICATION && StringUtils.isNoneEmpty(getAppId())) ?
                        RefTableType.APPLICATION.formatTableToReference(getTable(), getAppId()) :
                        getTableType().formatTableToReference(getTable())
        );
        reference.put("item", getColumn());
        settings.put("reference", reference);

        final Map<String, Object> relation = new HashMap<>();
        relation.put("appId", getAppId());
        relation.put("table", getTable());
        relation.put("column", getColumn());
        relation.put("value", isValue());
        relation.put("weak", isWeak());
        settings.put("relation", relation);
        return settings;
    }


    /**
     * An absent tableType falls back to APPLICATION, so callers never get null.
     */
    public RefTableType getTableType() {
        return ObjectUtils.firstNonNull(tableType, RefTableType.APPLICATION);
    }

    /**
     * The default is inverted: null counts as true, and only an explicit false turns the flag off.
     */
    public boolean isFilterOnParentSelection() {
        return !Boolean.FALSE.equals(filterOnParentSelection);
    }

    public boolean isNotEditable() {
        return Boolean.TRUE.equals(notEditable);
    }

    public void setFilterOnParentSelection(boolean isFilterOnParentSelection) {
        this.filterOnParentSelection = isFilterOnParentSelection;
    }

    public void setNotEditable(boolean isNotEditable) {
        this.notEditable = isNotEditable;
    }

    public String getAppId() {
        return appId;
    }

    public String getColumn() {
        return column;
    }

    public String getTable() {
        return table;
    }

    /**
     * Returns the stored Boolean, so an absent element puts null into the relation map, unlike the
     * primitive flags above.
     */
    public Boolean isValue() {
        return value;
    }

    public Boolean isWeak() {
        return weak;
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

    public void setValue(Boolean value) {
        this.value = value;
    }

    public void setWeak(Boolean weak) {
        this.weak = weak;
    }
}
