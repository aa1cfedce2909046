/*
 * Converts a data-based record access filter into a RecordDataAccessFilter: the inherited
 * attributes and matchColumn are copied as they are, the nested filterDataSourceTable element is
 * converted through the same ApplicationContent, and one display name map is built from the
 * translations of action, predicate and matchColumn.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import com.talrovik.ag.storage.api.entity.filter.RecordDataAccessFilter;
import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;

import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class RecordDataAccessFilterType extends RecordAccessFilterType {

    /**
     * Required nested element, so the parser fails without it and toFilter can dereference it when
     * the object came from XML.
     */
    @Element(name = "filterDataSourceTable", required = true)
    private FilterDataSourceTableType filterDataSourceTableType;

    @Attribute(name = "matchColumn", required = true)
    private String matchColumn;

    public RecordDataAccessFilter toFilter(ApplicationContent applicationContent) {
        RecordDataAccessFilter filter = new RecordDataAccessFilter();

        filter.setMainUserRecordsFiltered(this.mainUserRecordsFiltered);
        filter.setAction(this.action);

        final Map<String, String> actionI18n = applicationContent.getI18nResourceValues(this.action);
        filter.setPredicate(this.predicate);
        final Map<String, String> predicateI18n = applicationContent.getI18nResourceValues(this.predicate);

        filter.setMatchColumn(this.matchColumn);
        final Map<String, String> matchColumnI18n = applicationContent.getI18nResourceValues(this.matchColumn);

        filter.setFilterDataSourceTable(filterDataSourceTableType.toFilterDataSource(applicationContent));
        // Merged in action, predicate, matchColumn order, so on a shared key the later map wins:
        // if action gives {en=Read} and matchColumn gives {en=Owner}, nameI18n ends with en=Owner,
        // while keys found in only one map are all kept.
        final Map<String, String> nameI18n = new HashMap<>();
        nameI18n.putAll(actionI18n);
        nameI18n.putAll(predicateI18n);
        nameI18n.putAll(matchColumnI18n);
        filter.setNameI18n(nameI18n);

        return filter;
    }

    public FilterDataSourceTableType getFilterDataSourceTableType() {
        return filterDataSourceTableType;
    }

    public String getMatchColumn() {
        return matchColumn;
    }

    public void setMatchColumn(String matchColumn) {
        this.matchColumn = matchColumn;
    }
}
