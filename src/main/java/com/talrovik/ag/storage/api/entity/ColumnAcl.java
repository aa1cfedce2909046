package com.talrovik.ag.storage.api.entity;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Users column based permission class.
 */
public class ColumnAcl extends DbDocument implements Serializable {

    /** Serial version UID. */
    private static final long serialVersionUID = 1L;

    private String tableId;

    private String appId;

    /**
     * Map containing column based table acl's. Key - column name, value - actions
     */
    private Map<String, EnumSet<ColumnAction>> actions;

    /**
     * Empty constructor  allows object to be object mapped.
     */
    public ColumnAcl() {
        // The default constructor always leaves a non-null, empty actions map.
        actions = new HashMap<String, EnumSet<ColumnAction>>();
    }

    /**
     * Constructor of ColumnAcl.
     * @param tableId table id
     * @param appId app id
     * @param actions acl actions
     */
    public ColumnAcl(final String tableId, final String appId, final Map<String, EnumSet<ColumnAction>> actions) {
        this.actions = new HashMap<String, EnumSet<ColumnAction>>();
        this.tableId = tableId;
        this.appId = appId;
        // The passed map replaces the one just created, so actions is null if null is passed.
        // AgUser.hasAccessToColumn would then throw for this table.
        this.actions = actions;
    }

    /**
     * Return column acl actions.
     * @return column acl actions map
     */
    public Map<String, EnumSet<ColumnAction>> getActions() {
        return actions;
    }

    /**
     * @return column ACL's app ID
     */
    public String getAppId() {
        return appId;
    }

    /**
     * @return column ACL's table ID
     */
    public String getTableId() {
        return tableId;
    }

    /**
     * sets column acl actions.
     * @param actions column acl actions
     */
    public void setActions(final Map<String, EnumSet<ColumnAction>> actions) {
        this.actions = actions;
    }

    /**
     * Acl's app ID.
     * @param appId apid
     */
    public void setAppId(final String appId) {
        this.appId = appId;
    }

    /**
     * Acl's table id.
     * @param tableId table id
     */
    public void setTableId(final String tableId) {
        this.tableId = tableId;
    }
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ColumnAcl columnAcl = (ColumnAcl) o;

        // Equality uses tableId only. In a set of column ACLs, a second ACL for the same table is
        // not added, whatever its appId or actions.
        return !(tableId != null ? !tableId.equals(columnAcl.tableId) : columnAcl.tableId != null);
    }

    @Override
    public int hashCode() {
        // Must stay consistent with equals, so only tableId is hashed.
        return tableId != null ? tableId.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "ColumnAcl{" +
                "tableId='" + tableId + '\'' +
                ", appId='" + appId + '\'' +
                ", actions=" + actions +
                '}';
    }
}
