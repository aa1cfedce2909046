package com.talrovik.ag.storage.api.entity.filter;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Filter based on the actual values of a {@link FilterDataSourceTable}.
 * {@link FilterDataSourceTable#getMatchColumn()} identifies the column, its
 * value of which is compared to {@link #getMatchColumn()}.
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RecordDataAccessFilter extends RecordAccessFilter {

    /** Possible predicates of each filter */
    public enum Predicate {
        /**
         * Names for the inherited predicate string. Nothing here checks that the stored predicate
         * is one of them.
         */
        matches, noMatch
    }

    /** Filter data source table */
    private FilterDataSourceTable filterDataSourceTable;

    /**
     * Column name, its value of which is compared to
     * {@link FilterDataSourceTable#getMatchColumn() match}
     */
    private String matchColumn;

    /**
     * Null until set, and then omitted from JSON.
     */
    public FilterDataSourceTable getFilterDataSourceTable() {
        return filterDataSourceTable;
    }

    /**
     * Separate from FilterDataSourceTable's match column of the same name. The values of the two
     * columns are compared.
     */
    public String getMatchColumn() {
        return matchColumn;
    }

    public void setFilterDataSourceTable(final FilterDataSourceTable filterDataSourceTable) {
        this.filterDataSourceTable = filterDataSourceTable;
    }

    public void setMatchColumn(final String matchColumn) {
        this.matchColumn = matchColumn;
    }

}
