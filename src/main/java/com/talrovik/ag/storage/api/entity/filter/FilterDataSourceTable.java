/*
 * Mutable bean that holds the table, join column, join method and match column carried by a
 * RecordDataAccessFilter as its data source. Jackson writes only the non-null fields, so unset
 * values are left out of the JSON.
 */
package com.talrovik.ag.storage.api.entity.filter;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Filter data source table.
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FilterDataSourceTable extends RecordAccessFilterTranslatable {

    /** Join column */
    private String joinColumn;

    /** Join method */
    private String joinMethod;

    /** Match column */
    private String matchColumn;

    /** Table */
    private String table;

    public String getJoinColumn() {
        return joinColumn;
    }

    public String getJoinMethod() {
        return joinMethod;
    }

    /**
     * This is separate from RecordDataAccessFilter's own match column of the same name; the two
     * are distinct fields on distinct objects.
     */
    public String getMatchColumn() {
        return matchColumn;
    }

    public String getTable() {
        return table;
    }

    public void setJoinColumn(final String joinColumn) {
        this.joinColumn = joinColumn;
    }

    public void setJoinMethod(final String joinMethod) {
        this.joinMethod = joinMethod;
    }

    public void setMatchColumn(final String matchColumn) {
        this.matchColumn = matchColumn;
    }

    public void setTable(final String table) {
        this.table = table;
    }
}
