package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import com.talrovik.ag.storage.api.entity.filter.FilterDataSourceTable;
import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;

import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Table widget filter data source table.
 */
@Root(strict = false)
public class FilterDataSourceTableType {

    /**
     * Attribute table.
     */
    @Attribute(name = "table", required = true)
    private String table;

    /**
     * Attribute match column.
     */
    @Attribute(name = "matchColumn", required = true)
    private String matchColumn;

    /**
     * Attribute join column.
     */
    @Attribute(name = "joinColumn", required = true)
    private String joinColumn;

    /**
     * Attribute join method.
     */
    @Attribute(name = "joinMethod", required = true)
    private String joinMethod;

    /**
     * Convert this type to {@link FilterDataSourceTable}.
     *
     * @param content Application content.
     * @return Filter data source table.
     */
    public FilterDataSourceTable toFilterDataSource(ApplicationContent content) {
        FilterDataSourceTable result = new FilterDataSourceTable();

        // The table name is stored as given. Each part's i18n values are looked up by that part's
        // key.
        result.setTable(table);
        Map<String, String> tableI18n = content.getI18nResourceValues(table);

        result.setMatchColumn(matchColumn);
        Map<String, String> matchColumnI18n = content.getI18nResourceValues(matchColumn);

        result.setJoinColumn(joinColumn);
        Map<String, String> joinColumnI18n = content.getI18nResourceValues(joinColumn);

        result.setJoinMethod(joinMethod);
        Map<String, String> joinMethodI18n = content.getI18nResourceValues(joinMethod);

        // Later putAll calls overwrite earlier ones for the same locale. So a locale's name comes
        // from joinMethod first, then joinColumn, then table, then the match column map.
        Map<String, String> localeToValueMap = new HashMap<>();
        localeToValueMap.putAll(matchColumnI18n);
        localeToValueMap.putAll(tableI18n);
        localeToValueMap.putAll(joinColumnI18n);
        localeToValueMap.putAll(joinMethodI18n);
        result.setNameI18n(localeToValueMap);

        return result;
    }

    /**
     * JoinColumn getter.
     *
     * @return Join column.
     */
    public String getJoinColumn() {
        return joinColumn;
    }

    /**
     * JoinMethod getter.
     *
     * @return Join method.
     */
    public String getJoinMethod() {
        return joinMethod;
    }

    /**
     * MatchColumn getter.
     *
     * @return Match column.
     */
    public String getMatchColumn() {
        return matchColumn;
    }

    /**
     * Table getter.
     *
     * @return Table.
     */
    public String getTable() {
        return table;
    }

    /**
     * JoinColumn setter.
     *
     * @param joinColumn Join column.
     */
    public void setJoinColumn(String joinColumn) {
        this.joinColumn = joinColumn;
    }

    /**
     * JoinMethod setter.
     *
     * @param joinMethod Join method.
     */
    public void setJoinMethod(String joinMethod) {
        this.joinMethod = joinMethod;
    }

    /**
     * MatchColumn setter.
     *
     * @param matchColumn Match column.
     */
    public void setMatchColumn(String matchColumn) {
        this.matchColumn = matchColumn;
    }

    /**
     * Table setter.
     *
     * @param table Table.
     */
    public void setTable(String table) {
        this.table = table;
    }
}
