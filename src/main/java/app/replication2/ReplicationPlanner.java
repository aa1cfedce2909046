/*
 * Builds the list of replication keys for an app from its configuration. When replication filters
 * exist, each filter picks tables of its own app, falling back to the given app id, keeps those
 * named in the filter whose type is neither TABLE nor NONE, and adds either condition keys from
 * ExpressionResolver or "appdata_" keys for them. File keys are then added for the picked tables.
 * Without filters, every table of the app is considered. Foreign app ids seen in filters are
 * collected alongside the key list.
 */
package app.replication2;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.api.entity.TableReplicationType;
import com.talrovik.ag.storage.api.service.TableService;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.ConfigurationType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.filter.ReplicationFilterType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.collections4.CollectionUtils;

import app.form.DataTypeDefinition;
import app.form.FormField;
import column.definition.DataTypeRegistry;
import filter.expression.ExpressionResolver;

public abstract class ReplicationPlanner {

    /**
     * Adds a key only for tables of type ALL, and only for columns whose definition has exactly
     * one field. That field must be a FILE named "_root", and the column setting "replicate" must
     * be TRUE. A missing setting counts as false through Boolean.TRUE.equals. For example, table
     * id 7 with column field "photo" yields "appfiles_7_photo".
     */
    private static void addReplicatedFileNames(Table table, List resultList) {
        if (table.getReplicationType() == TableReplicationType.ALL)
            for (Column column : table.getColumns()) {
                DataTypeDefinition columnDefinition = DataTypeRegistry.getColumnDefinition(column.getDataTypeDefinitionId());
                if (columnDefinition.getFields() != null && columnDefinition.getFields().size() == 1) {
                    FormField field = columnDefinition.getFields().get(0);
                    if (field.getType() == FormField.FieldType.FILE && field.getName().equals("_root")
                            && Boolean.TRUE.equals(column.getSettings().get("replicate")))
                        resultList.add("appfiles_" + table.getId() + "_" + column.getField());
                }
            }
    }

    /**
     * Keys are appended in filter order and never deduplicated, so a table matched by two filters,
     * or named twice in one filter, appears more than once.
     */
    public static ReplicationPlan buildReplicationPlan(String appId, String nodeId, String stoId, ConfigurationType configurationType, TableService tableService) {
        List resultList = new ArrayList();
        List<ReplicationFilterType> filters = configurationType.getReplicationFilters();
        Set appIdReferences = new HashSet();
        if (!CollectionUtils.isEmpty(filters)) {
            ExpressionResolver expressionResolver = new ExpressionResolver();
            for (ReplicationFilterType filterType : filters) {
                // A filter without an app id, or with a null id inside it, applies to the caller's
                // app.
                String filterAppId = (filterType.getAppId() != null && filterType.getAppId().getId() != null) ? filterType.getAppId().getId() : appId;
                String condition = filterType.getCondition();
                if (!appId.equals(filterAppId)) {
                    appIdReferences.add(filterAppId);
                }
                List<Table> filterTables = tableService.getTablesByCompanyAndAppId(stoId, filterAppId);
                if (CollectionUtils.isEmpty(filterTables)) {
                    // A filter whose app has no stored tables aborts the whole plan, and the
                    // message names the caller's app id even when the filter points at another
                    // app.
                    throw new IllegalStateException("Application [" + appId + "] doesn't have stored tables");
                }
                List<Table> matchedTables = new ArrayList<Table>();
                for (Table table : filterTables) {
                    if (table.getReplicationType() != TableReplicationType.TABLE && table.getReplicationType() != TableReplicationType.NONE) {
                        matchedTables.add(table);
                    }
                }
                List<Table> tableList = new ArrayList<Table>();
                // Only tables whose name appears in the filter's table list are kept, and each
                // matching name adds the table once more.
                for (Table table : matchedTables) {
                    for (String tableName : filterType.getTables()) {
                        if (table.getName().equals(tableName)) {
                            tableList.add(table);
                        }
                    }
                }
                // With a condition, the filter's keys come from the expression, built with the
                // current instant. The tables below then contribute only their file keys.
                if (condition != null) {
                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    calendar.setTime(new Date());
                    resultList.addAll(expressionResolver.buildFilterKeys(condition, stoId, appId, filterType.getId(), nodeId,
                                    calendar.getTime()));
                }
                for (Table table : tableList) {
                    if (filterType.getCondition() == null) {
                        if (table.getReplicationType() != TableReplicationType.NONE &&
                                table.getReplicationType() != TableReplicationType.TABLE) {
                            resultList.add("appdata_" + table.getId());
                        }
                    }
                    addReplicatedFileNames(table, resultList);
                }
            }
        } else {

            // Without filters, each table of the app with a type other than NONE or TABLE adds its
            // "appdata_" key, and every table is checked for file keys.
            for (Table table : tableService.getTablesByCompanyAndAppId(stoId, appId)) {
                if (table.getReplicationType() != TableReplicationType.NONE &&
                        table.getReplicationType() != TableReplicationType.TABLE) {
                    resultList.add("appdata_" + table.getId());
                }
                addReplicatedFileNames(table, resultList);
            }
        }
        return new ReplicationPlan(resultList, appIdReferences);
    }
}
