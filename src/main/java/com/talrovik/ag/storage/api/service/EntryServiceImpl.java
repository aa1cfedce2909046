/*
 * Adds, validates, updates and reads table entries, each held as a map from field name to value,
 * by way of an entry repository, a table store and a file service. Adding runs defaults,
 * dependency loading, per-entry validation and unique checks, then stamps metadata, saves files
 * and entries, and writes the reverse side of two-way assignment links. Updating loads the stored
 * entry, pins protected fields to their stored values, validates, copies internal fields back from
 * the store and saves. Pointer and assignment values are refreshed from the entries they reference
 * through loadDependencies, which both add and update validation call. The shared unique-check
 * builder is always given criteria by a build call right before the matching validate call.
 */
package com.talrovik.ag.storage.api.service;

import com.talrovik.ag.storage.api.entity.AgUser;
import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.FileContainer;
import com.talrovik.ag.storage.api.entity.RowValidationAction;
import com.talrovik.ag.storage.api.entity.Table;

import app.table.error.MessageException;
import app.table.error.NamedException;
import app.table.error.TableException;
import app.table.error.TableRuntimeException;

import message.MessageTemplate;

import app.storage.columns.ColumnUtils;

import app.validation.EntryValidator;

import storage.EntryRepository;
import storage.QueryBuilder;
import storage.TableStore;

import app.mode.RunContext;

import app.table.compute.ColumnValueResolver;
import app.table.compute.TableValueFiller;

import app.form.FormField;

import column.definition.DataTypeRegistry;

import app.request.RequestContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only final collaborators set in the constructor, so any per-call state lives in locals and
 * in the entry maps that callers pass in and that the methods change in place.
 */
public class EntryServiceImpl implements EntryService {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Storage for entries; every read, save, metadata fill and reference lookup of entries goes
     * through getEntryDao.
     */
    private final EntryRepository entryDao;

    private final FileService fileService;

    /**
     * Resolves table definitions by id, for the table named by an entry's $tableId, tables named
     * in uniqueInside settings and related tables of two-way assignments.
     */
    private final TableStore tableDao;

    /**
     * One shared instance serves every unique check; each validate call comes straight after a
     * build call on it, with no criteria passed between them, so that order must be kept.
     */
    private final QueryBuilder uniqueResultDao;

    /**
     * Evaluates row validation expressions and the table's editable expression against an entry.
     */
    private final ColumnValueResolver expressionEvaluator;

    /**
     * Fills default values into an entry before validation; protected so that subclasses can reach
     * it.
     */
    protected final TableValueFiller defaultValueHelper;

    /**
     * Creates an instance of {@code EntryServiceImpl}.
     */
    public EntryServiceImpl(EntryRepository entryDao, FileService fileService, TableStore tableDao,
            QueryBuilder uniqueResultDao, ColumnValueResolver expressionEvaluator,
            TableValueFiller defaultValueHelper) {
        // Stores the collaborators as given; no null checks are made here.
        this.entryDao = entryDao;
        this.fileService = fileService;
        this.tableDao = tableDao;
        this.uniqueResultDao = uniqueResultDao;
        this.expressionEvaluator = expressionEvaluator;
        this.defaultValueHelper = defaultValueHelper;
    }

    /**
     * Collects assignment actions for the related table: ids only in the first list are added,
     * ids only in the second list are removed.
     */
    private void addAssignmentActions(Table table, Column column, List<Map<String, Object>> oldCollection,
            List<Map<String, Object>> newCollection, Map<String, List<AssignmentAction>> actions) {

        // Computes the difference between two id lists. Ids present only in the first list get an
        // add action, ids only in the second a remove action, and ids in both get none. Example:
        // first [A, B] and second [B, C] give add for A and remove for C. Actions are keyed by the
        // related entry id, so one related entry can collect actions from several columns.
        List<String> oldEntries = getAssignedEntries(oldCollection);
        List<String> newEntries = getAssignedEntries(newCollection);
        List<String> changedEntries = new ArrayList<>(oldEntries);
        // Despite its name this list ends up holding the ids common to both lists, which are then
        // taken out of each side.
        changedEntries.retainAll(newEntries);

        oldEntries.removeAll(changedEntries);
        newEntries.removeAll(changedEntries);

        // Ids left only in the first list are the ones to add the current entry to.
        for (String entry : oldEntries) {
            computeIfAbsent(entry, actions).add(new AssignmentAction(true, table, column.getField()));
        }

        for (String entry : newEntries) {
            computeIfAbsent(entry, actions).add(new AssignmentAction(false, table, column.getField()));
        }
    }

    /**
     * Maps each referenced entry id to the ids of the entries that refer to it.
     */
    private void buildDependencies(Table table, Map<String, Object> entry, Map<String, Set<String>> lookups) {
        // Records, for every id a pointer or non-lookup assignment column refers to, the ids of
        // the entries that refer to it. For example, two entries whose pointers both hold id r1
        // give r1 -> {e1, e2}. During add validation every new entry carries the temporary _id
        // "new key", so several new entries share one row id in these sets.
        String rowId = (String) entry.get("_id");
        for (Column column : table.getColumns()) {
            Object value = entry.get(column.getField());
            if (value != null) {
                if ("pointer".equals(column.getDataTypeDefinitionId())) {
                    Map<String, Object> pointer = (Map<String, Object>) value;
                    String id = (String) pointer.get("id");

                    Object valueObj = pointer.get("value");

                    // A fixValue column with a value already present is not refreshed from its
                    // target, so its id is not queued for loading.
                    if (Boolean.TRUE.equals(MapUtils.emptyIfNull(column.getSettings()).get("fixValue"))
                            && valueObj != null) {
                        continue;
                    }

                    if (!lookups.containsKey(id)) {
                        lookups.put(id, new HashSet<>());
                    }

                    lookups.get(id).add(rowId);

                } else if (!DataTypeRegistry.isLookupColumn(column) && "assignment"
                        .equals(column.getDataTypeDefinitionId())) {

                    // Assignment values are lists of maps; each item's id is read with toString,
                    // so an item lacking an id fails here.
                    List<Map> assignments = (List<Map>) value;
                    for (Map assignment : assignments) {
                        String id = assignment.get("id").toString();
                        Object valueObj = assignment.get("name");

                        if (Boolean.TRUE.equals(MapUtils.emptyIfNull(column.getSettings()).get("fixValue"))
                                && valueObj != null) {
                            continue;
                        }

                        if (!lookups.containsKey(id)) {
                            lookups.put(id, new HashSet<>());
                        }

                        lookups.get(id).add(rowId);

                    }

                }
            }
        }
    }

    /**
     * Checks that unique fields and unique keys hold unique values.
     *
     * @return the comma-joined fields and unique keys that are not unique
     */
    private String checkUniqueValues(Map<String, Object> doc, String id, Table table, RunContext runContext) {
        // Returns an empty string when every check passes. For each column flagged unique, the
        // value is checked in this table and then in every table named by its uniqueInside
        // settings. Columns are also grouped by each unique key name they belong to, and every
        // group is checked as a combination. The id is null on add and the entry's own id on
        // update.
        boolean useCouch = runContext.isEnabled();
        RunContext.Notifier notifier = useCouch ? runContext.getMode() : null;
        List<String> fieldNames = new ArrayList<>();
        // One task id, taken from the clock, is shared by all notifier calls made in this single
        // check.
        String taskId = Long.toString(System.currentTimeMillis());
        Map<String, List<Column>> uniqueKeys = new HashMap<>();
        for (Column column : table.getColumns()) {
            // A column can belong to several unique keys; each key collects all of its columns
            // across the table.
            if (!column.getUniqueKeys().isEmpty()) {
                for (String key : column.getUniqueKeys()) {
                    if (!uniqueKeys.containsKey(key)) {
                        uniqueKeys.put(key, new ArrayList<>());
                    }
                    uniqueKeys.get(key).add(column);
                }
            }

            String fieldName = column.getField();
            Object value = doc.get(fieldName);

            // Key grouping above runs for every column, so this skip only affects the
            // single-column check.
            if (!column.isUnique()) {
                continue;
            }

            // The criteria built here are what the following validate call checks against.
            QueryBuilder dao = uniqueResultDao;
            dao.buildColumnCriteria(column, value);
            if (!dao.validateColumnValue(table, id, column, null, runContext)) {
                fieldNames.add(fieldName);
            } else if (!CollectionUtils.sizeIsEmpty(column.getSettings().get("uniqueInside"))) {
                for (Map<String, String> usingSetting : (List<Map<String, String>>) column.getSettings()
                        .get("uniqueInside")) {

                    String categoryId = usingSetting.get("category");
                    String itemName = usingSetting.get("item");

                    // Settings that point to a missing table or a missing field are skipped
                    // without error.
                    Table uniqueInsideTable = tableDao.getTableById(categoryId);
                    if (uniqueInsideTable == null) {
                        continue;
                    }

                    Column uniqueInsideColumn = uniqueInsideTable.getColumnByFieldName(itemName);
                    if (uniqueInsideColumn == null) {
                        continue;
                    }

                    dao = uniqueResultDao;
                    dao.buildColumnCriteria(column, value);
                    if (!dao.validateColumnValue(uniqueInsideTable, id, uniqueInsideColumn, null, runContext)) {
                        fieldNames.add(fieldName);
                    }
                }
            }
        }

        // Each unique key is checked once with all its columns; a failure adds a single combined
        // description through notUniqueError.
        for (Map.Entry<String, List<Column>> entry : uniqueKeys.entrySet()) {
            String key = entry.getKey();
            List<Column> columns = entry.getValue();
            uniqueResultDao.buildCriteria(columns, doc);
            if (!uniqueResultDao.validateField(table, id, key, null,
                    runContext)) {
                notUniqueError(fieldNames, entry, key);
            } else {
                // When the run context is enabled, a key that passes the storage check must also
                // be accepted by the notifier; a false reply counts as not unique.
                if (useCouch && !notifier.send(table.getId(), key, null,
                        taskId)) {
                    notUniqueError(fieldNames, entry, key);
                }
            }
        }
        // Joins the failures with commas, e.g. a unique field email plus key k1 over a and b gives
        // "email,$uniqueKeys:k1:a$b".
        return StringUtils.join(fieldNames, ",");
    }

    /**
     * Gets the list under the key, first storing a new empty list if the key is absent, so callers
     * can append directly.
     */
    private <T> List<T> computeIfAbsent(String key, Map<String, List<T>> map) {
        if (!map.containsKey(key)) {
            map.put(key, new ArrayList<>());
        }

        return map.get(key);
    }

    /**
     * Evaluates the expression; {@code true} or the integer 1 count as true.
     */
    private boolean executeLogicalExpression(String expression, Table table, Map<String, Object> entry)
            throws TableException {
        try {
            // Only Boolean.TRUE or an Integer equal to 1 counts as true; a Long 1, the string
            // "true" or null all give false.
            Object value = expressionEvaluator.resolve(expression, table, entry);
            if (Boolean.TRUE.equals(value)) {
                return true;
            }
            if (value instanceof Integer) {
                Integer intVal = (Integer) value;
                return intVal.intValue() == 1;
            }

            return false;
        } catch (TableException e) {
            throw e;
        } catch (Exception e) {
            throw new TableException(e, TableException.ErrorType.EXPRESSION_VALIDATION_INVALID_ARGUMENT,
                    new MessageTemplate("Expression can''t be evaluated. Table: {0}, expression: {1}, entry: {2}",
                            table.getId(), expression, entry),
                    Pair.of("tableId", table.getId()), Pair.of("expression", expression),
                    Pair.of("details", e.getMessage()));
        }
    }

    /**
     * @param entry {@code entry}
     * @param table {@code table}
     * @return file values of the entry by file id
     */
    private Map<String, Map<String, Object>> getAllFileValuesFromStoredEntry(Map<String, Object> entry, Table table) {
        // Walks the entry's file fields and keeps each file map that has an id, keyed by that id;
        // files without an id are left out.
        final Map<String, Map<String, Object>> values = new HashMap<>();
        ColumnUtils.applyToEntry(entry, FormField.FieldType.FILE, table, new ColumnUtils.ColumnAction() {
            @SuppressWarnings("unchecked")
            @Override
            public Object perform(Object value, String field, Long order, String dataTypeDefinitionId) {
                Map<String, Object> file = (Map<String, Object>) value;
                if (file.get("id") != null) {
                    values.put((String) file.get("id"), file);
                }
                return value;
            }
        });
        return values;
    }

    /**
     * @param list List.
     * @return List of assigned IDs.
     */
    private List<String> getAssignedEntries(List<Map<String, Object>> list) {
        // Null or empty input gives an immutable empty list; otherwise one id per item, in order,
        // with a null id added as null.
        if ((list == null) || list.isEmpty()) {
            return Collections.emptyList();
        } else {
            List<String> result = new ArrayList<>(list.size());
            for (Map<String, Object> map : list) {
                result.add((String) map.get("id"));
            }

            return result;
        }
    }

    /**
     * @param requestContext {@code RequestContext}
     * @param actor          {@code actor}
     * @return {@code String}
     */
    private String getCreatedBy(RequestContext requestContext, AgUser actor) {
        // An override from the request context wins only when it is flagged and its value is not
        // null; otherwise the acting user's id is used, so actor must not be null.
        if ((requestContext != null) && requestContext.isCreatedByOverridden()) {
            String createdByValue = requestContext.getCreatedBy();
            if (createdByValue != null) {
                return createdByValue;
            }
        }
        return actor.getUserId();
    }

    /**
     * @return {@code entryDao}
     */
    private EntryRepository getEntryDao() {
        return entryDao;
    }

    private String getPointerTargetColumnField(Map<String, Object> settings) {
        // The target field of a pointer column comes from settings.reference.item; the reference
        // map must be present.
        return (String) ((Map) settings.get("reference")).get("item");
    }

    /**
     * @param list assignments
     * @return assignments by id
     */
    private Map<String, Map<String, Object>> groupAssignmentsByIds(List<Map<String, Object>> list) {
        // Indexes assignment items by id; when two items share an id, the later one replaces the
        // earlier.
        Map<String, Map<String, Object>> result = new HashMap<>();
        for (Map<String, Object> map : list) {
            result.put((String) map.get("id"), map);
        }

        return result;
    }

    @SuppressWarnings("unchecked")
    private void mergeAssignmentValueToSaveOriginalValue(String field, Map<String, Object> entry,
            Map<String, Object> originalEntry) {
        // Carries the stored display text of an assignment into the incoming item with the same
        // id, so the text stays known after a refresh. Nothing happens when either side is empty.
        List entryAssignment = (List) entry.get(field);
        List originalEntryAssignment = (List) originalEntry.get(field);

        if (CollectionUtils.isEmpty(entryAssignment) || CollectionUtils.isEmpty(originalEntryAssignment)) {
            return;
        }

        Map<String, Map<String, Object>> entryAssignmentMap = groupAssignmentsByIds(entryAssignment);

        // Stored items whose id is no longer in the incoming list are ignored.
        for (Map<String, Object> assignment : (Collection<Map<String, Object>>) originalEntryAssignment) {
            Map<String, Object> entryAssigment = entryAssignmentMap.get(assignment.get("id"));
            if (entryAssigment == null) {
                continue;
            }

            // A stored original wins over the stored name. Example: stored {id: a1, name: "Old"}
            // with no original gives the incoming a1 item original "Old".
            entryAssigment.put("original",
                    ObjectUtils.firstNonNull(assignment.get("original"), assignment.get("name")));
        }
    }

    @SuppressWarnings("unchecked")
    private void mergePointerValueToSaveOriginalValue(String field, Map<String, Object> entry,
            Map<String, Object> originalEntry) {

        // The pointer version of the merge above; it only acts when both sides hold a pointer map.
        Map<String, Object> entryAssignment = (Map<String, Object>) entry.get(field);
        Map<String, Object> originalEntryAssignment = (Map<String, Object>) originalEntry.get(field);

        if (entryAssignment == null || originalEntryAssignment == null) {
            return;
        }

        // A pointer that now targets a different id keeps no original from the stored value.
        if (!ObjectUtils.equals((String) entryAssignment.get("id"), (String) originalEntryAssignment.get("id"))) {
            return;
        }

        entryAssignment.put("original",
                ObjectUtils.firstNonNull(originalEntryAssignment.get("original"), originalEntryAssignment.get("value")));
    }

    private void notUniqueError(List<String> fieldNames, Map.Entry<String, List<Column>> entry, String key) {
        // Builds "$uniqueKeys:<key>:" followed by the key's fields joined by '$', e.g. key k1 over
        // fields a and b gives "$uniqueKeys:k1:a$b".
        StringBuffer sb = new StringBuffer();
        sb.append("$uniqueKeys");
        sb.append(':');
        sb.append(key);
        sb.append(':');

        for (Column column : entry.getValue()) {
            sb.append(column.getField());
            sb.append('$');
        }
        // Drops the '$' left after the last field; with no columns the text ends in ':' and is
        // left as it is.
        if (sb.charAt(sb.length() - 1) == '$') {
            sb.deleteCharAt(sb.length() - 1);
        }

        fieldNames.add(sb.toString());
    }

    /**
     * Fills pointer values and assignment names of the entry from its loaded dependencies.
     *
     * @param doc   doc
     * @param table table
     */
    private void prepareEntry(Dependency doc, Table table) {
        // Refreshes pointer values and assignment names from the referenced entries that
        // loadDependencies collected for this entry. Entries without collected dependencies, or
        // whose $tableId differs from the table, are left unchanged.
        if (doc.dependencies.isEmpty()) {
            return;
        }

        Map<String, Object> entry = doc.entry;
        // Add validation sets $tableId on each entry before loading dependencies so that this
        // check passes.
        if (!table.getId().equals(entry.get("$tableId"))) {
            return;
        }

        // Indexes collected dependencies by _id for lookup per pointer or assignment item.
        Map<String, Map<String, Object>> dependenciesMap = new HashMap<>();
        for (Map<String, Object> dependencyDoc : doc.dependencies) {
            dependenciesMap.put((String) dependencyDoc.get("_id"), dependencyDoc);
        }

        for (Column column : table.getColumns()) {
            Object value = entry.get(column.getField());
            if (value != null) {
                if ("pointer".equals(column.getDataTypeDefinitionId())) {
                    Map<String, Object> pointer = (Map<String, Object>) value;

                    String id = (String) pointer.get("id");
                    Object pointerValue = pointer.get("value");

                    // For an entry that was stored before (it has _rev), the current value is kept
                    // as original before it is refreshed.
                    if ((pointer.get("original") == null) && (entry.get("_rev") != null)) {
                        pointer.put("original", pointerValue);
                    }

                    // A fixValue column keeps its present value and is not refreshed.
                    if (Boolean.TRUE.equals(MapUtils.emptyIfNull(column.getSettings()).get("fixValue"))
                            && pointerValue != null) {
                        continue;
                    }

                    // A pointer whose target was not loaded keeps its current value.
                    Map<String, Object> dependency = dependenciesMap.get(id);
                    if (dependency == null) {
                        continue;
                    }

                    // With target field "_id" the pointer value becomes the target's own id;
                    // otherwise it becomes that field's value in the target. Example:
                    // reference.item "title" and target {_id: r1, title: "Main"} set value "Main".
                    String columnName = getPointerTargetColumnField(column.getSettings());
                    if ("_id".equals(columnName)) {
                        pointer.put("value", dependency.get("_id"));
                    } else {
                        pointer.put("value", dependency.get(columnName));
                    }

                    // New entries have no _rev, so their original is the freshly resolved value.
                    if (pointer.get("original") == null) {
                        pointer.put("original", pointer.get("value"));
                    }

                } else if (!DataTypeRegistry.isLookupColumn(column) && "assignment"
                        .equals(column.getDataTypeDefinitionId())) {

                    List<Map<String, Object>> assignments = (List<Map<String, Object>>) value;

                    // The field of the referenced entry that supplies each assignment's name.
                    String nameColumnField = (String) column.getSettings().get("nameColumnField");

                    for (Map<String, Object> assignment : assignments) {
                        String id = assignment.get("id").toString();
                        Object valueObj = assignment.get("name");

                        // Stored entries keep their current name as original before the refresh.
                        if ((assignment.get("original") == null)
                                && (entry.get("_rev") != null)) {
                            assignment.put("original", valueObj);
                        }

                        if (Boolean.TRUE.equals(MapUtils.emptyIfNull(column.getSettings()).get("fixValue"))
                                && valueObj != null) {
                            continue;
                        }

                        Map<String, Object> dependency = dependenciesMap.get(id);
                        // Only items whose target was loaded get a new name; others keep theirs.
                        if (dependency != null) {
                            assignment.put("name", dependency.get(nameColumnField));
                        }

                        // New entries get original set to the refreshed name.
                        if (assignment.get("original") == null) {
                            assignment.put("original", assignment.get("name"));
                        }
                    }

                }
            }
        }
    }

    /**
     * @param table   table
     * @param entries entries
     */
    private void prepareUniqueKeyValues(Table table, List<Map<String, Object>> entries) {
        // Groups the table's columns by unique key name, then writes a $uniqueKeys list on every
        // entry.
        Map<String, List<Column>> uniqueColumns = ColumnUtils.groupByUniqueKey(table);
        prepareUniqueKeyValues(entries, uniqueColumns);
    }

    private void setFileFields(Map<String, Object> entry, Table table) {
        // Stamps the current time on every file value that has no id yet; files with an id are
        // left for checkFilesWithIds to fill.
        ColumnUtils.applyToEntry(entry, FormField.FieldType.FILE, table, new ColumnUtils.ColumnAction() {
            @SuppressWarnings("unchecked")
            @Override
            public Object perform(Object value, String field, Long order, String dataTypeDefinitionId) {
                Map<String, Object> file = (Map<String, Object>) value;
                if (file.get("id") == null) {
                    file.put("timestamp", System.currentTimeMillis());
                }
                return value;
            }
        });
    }

    /**
     * @param isUser whether user validation actions are evaluated too
     * @param table  table
     * @param entry  entry
     * @throws TableException TableException
     */
    private void validateCustomExpressions(boolean isUser, Table table, Map<String, Object> entry)
            throws TableException {
        // Throws on the first expression that is not true; a table with no actions passes.
        if (table.getValidationActions() == null || table.getValidationActions().isEmpty()) {
            return;
        }

        for (RowValidationAction action : table.getValidationActions()) {
            // USER actions are evaluated only for user requests; every other action type is always
            // evaluated.
            if (action.getType() == RowValidationAction.Type.USER && !isUser) {
                continue;
            }

            // Errors while evaluating propagate as TableException from executeLogicalExpression.
            boolean result = executeLogicalExpression(action.getExpression(), table, entry);
            if (!result) {
                throw new TableException(TableException.ErrorType.EXPRESSION_VALIDATION_FAILED,
                        new MessageTemplate("Validation expression failed. Table: {0}, expression: {1}, entry: {2}",
                                table.getId(), action.getExpression(), entry),
                        Pair.of("tableId", table.getId()), Pair.of("expression", action.getExpression()));
            }
        }
    }

    /**
     * @param entry   entry
     * @param table   table
     * @param columns columns
     * @throws TableException TableException
     */
    private void validateEntryValues(Map<String, Object> entry, Table table, List<Column> columns)
            throws TableException {
        // After the general checks, a pointer with dependsOnColumns must agree with the entry's
        // other pointers. Example: a city pointer to row C with dependency {category: country,
        // item: country} and the entry's country pointing to DE requires row C's country pointer
        // to have id DE.
        EntryValidator.validateEntry(entry, table, columns);

        for (Column column : columns) {
            if ("pointer".equals(column.getDataTypeDefinitionId())) {
                List<Map<String, String>> dependsOnColumns = (List<Map<String, String>>) column.getSettings()
                        .get("dependsOnColumns");
                if (dependsOnColumns == null) {
                    continue;
                }

                // A dependency whose category field is empty in the entry, or an empty pointer, is
                // not checked.
                for (Map<String, String> dependency : dependsOnColumns) {
                    Object category = entry.get(dependency.get("category"));
                    if (category == null) {
                        continue;
                    }
                    // Both the category value and the pointer value are read as maps with an id.
                    String categoryRowId = (String) ((Map) category).get("id");

                    Object value = entry.get(column.getField());
                    if (value == null) {
                        continue;
                    }
                    String rowId = (String) ((Map) value).get("id");

                    // Loads the pointer's target from storage; it is read without a null check.
                    Map<String, Object> dependencyEntry = getEntryDao().getEntry(rowId);

                    // Targets whose $type is tempRow are not checked.
                    if ("tempRow".equals(dependencyEntry.get("$type"))) {
                        continue;
                    }

                    // An empty item field on the target and a target pointing to a different
                    // category row throw the same error type with different messages.
                    Object depValue = dependencyEntry.get(dependency.get("item"));
                    if (depValue == null) {
                        throw new TableException(TableException.ErrorType.ENTRY_COLUMN_VALUE_INVALID,
                                new MessageTemplate(
                                        "Entry is not valid because dependency record does not exist. Table: {0}, column: {1}, entry: {2}, dependency: {3}",
                                        table.getId(), column.getField(),
                                        entry.get("_id"),
                                        dependency.get("item")),
                                TableException.constructSettingDetails(column.getField(), "dependsOnColumns"));
                    } else if (!((String) ((Map) depValue).get("id")).equals(categoryRowId)) {
                        throw new TableException(TableException.ErrorType.ENTRY_COLUMN_VALUE_INVALID,
                                new MessageTemplate(
                                        "Entry is not valid because it does not past dependency record. Table: {0}, column: {1}, entry: {2}, dependency: {3}",
                                        table.getId(), column.getField(),
                                        entry.get("_id"),
                                        dependency.get("item")),
                                TableException.constructSettingDetails(column.getField(), "dependsOnColumns"));
                    }
                }
            }
        }
    }

    @Override
    public void addEntries(Table table, List<Map<String, Object>> entries, AgUser createdBy, boolean isUser, boolean validationSkipped,
            RunContext runContext, RequestContext requestContext) throws TableException, NamedException {

        // Time stamps split the trace log into preparation, saving and post-save steps.
        long time0 = System.currentTimeMillis();
        // With validation skipped, no defaults, dependency refresh, field removal or unique checks
        // run; the entries are saved as given apart from the stamps below.
        if (!validationSkipped) {
            addEntriesValidate(table, entries, createdBy, isUser, runContext, requestContext.getRequestDate());
        }

        // Holds the result of saveFiles for each entry at the same index, used again after the
        // entries have ids.
        List fileList = new ArrayList<>(entries.size());
        for (Map<String, Object> entry : entries) {
            // Validation removes $tableId in its finally block, so it is set again here for
            // storage.
            entry.put("$tableId", table.getId());
            entry.put("$company", table.getCompany());
            if (table.getAppId() != null) {
                entry.put("$appId", table.getAppId());
            }
            entry.put("$createdBy", getCreatedBy(requestContext, createdBy));
            // A null id means the files belong to a new entry; the entry id is linked to them
            // after saving.
            fileList.add(fileService.saveFiles(null, entry, table));

            // set current date/time
            for (Column column : table.getColumnsByDataType(Arrays.asList("dateTime", "date", "time"))) {
                // A setCurrent date column left empty takes the entry's $createdOn, or the current
                // time when that is absent too.
                if (Boolean.TRUE.equals(column.getSettings().get("setCurrent"))
                        && (entry.get(column.getField()) == null)) {
                    if (entry.get("$createdOn") != null) {
                        entry.put(column.getField(), entry.get("$createdOn"));
                    } else {
                        entry.put(column.getField(), System.currentTimeMillis());
                    }
                }
            }
        }
        long time1 = System.currentTimeMillis();

        // Metadata and unique key values are written before the save so they are stored with the
        // entry.
        getEntryDao().populateMetadata(table, entries);
        prepareUniqueKeyValues(table, entries);
        // The loop below reads each entry's _id after this call.
        getEntryDao().saveEntries(entries, requestContext);
        long time2 = System.currentTimeMillis();

        for (int i = 0; i < entries.size(); i++) {
            fileService.addEntryIdToFilesSecurityFields((List) fileList.get(i), (String) entries.get(i).get("_id"));
            // An empty origin map turns every assigned id into an add action, so each related
            // entry gets a link back to the new entry.
            updateBackReferences(table, entries.get(i), new HashMap<String, Object>());
        }
        long time3 = System.currentTimeMillis();
        logger.trace("addEntries time: {}ms ({}, {}, {}) - {}", time3 - time0, time1 - time0, time2 - time1,
                time3 - time2, table.getId());
    }

    @Override
    public void addEntriesValidate(Table table, List<Map<String, Object>> entries, AgUser actor, boolean isUser,
            RunContext runContext, Long requestDate) throws TableException, NamedException {
        // Validates a batch in three phases; any failure stops the batch with an exception.
        // Entries are changed in place: defaults are filled, pointer and assignment values
        // refreshed and unknown fields removed. Temporary fields are always removed at the end,
        // even on failure.
        if (table == null) {
            throw new IllegalArgumentException("table is null");
        }
        if (actor == null) {
            throw new IllegalArgumentException("actor is null");
        }

        try {
            // A.) fill default values and prepare entries
            for (Map<String, Object> entry : entries) {
                if (entry == null) {
                    throw new IllegalArgumentException("entry is null");
                }

                setFileFields(entry, table);

                // Defaults are computed against the request date passed by the caller.
                defaultValueHelper.fill(entry, table, requestDate);

                // The temporary id lets dependency loading match entries that have no id yet; the
                // finally block removes it again.
                if (entry.get("_id") == null) {
                    entry.put("_id", "new key");
                }
                // Needed so that prepareEntry accepts the entry during dependency loading.
                entry.put("$tableId", table.getId());
            }

            // B.) add dependencies
            loadDependencies(table, entries);

            // C.) validate and check unique values
            for (Map<String, Object> entry : entries) {
                // Runs after dependencies are loaded, so pointer checks see refreshed values.
                validateEntry(entry, table, isUser);

                // A null id is passed because a new entry has no stored row of its own.
                String errors = checkUniqueValues(entry, null, table, runContext);
                if (!errors.isEmpty()) {
                    // The joined failure string is used as both arguments of the exception.
                    throw new NamedException(errors, errors);
                }
            }

        } finally {
            // remove temporary data
            for (Map<String, Object> entry : entries) {
                // Only the temporary id is removed; an id given by the caller stays. An entry
                // whose own id was "new key" loses it too.
                if ("new key".equals(entry.get("_id"))) {
                    entry.remove("_id");
                }
                // $tableId is always removed here, even if the caller had set it.
                entry.remove("$tableId");
            }
        }
    }

    @Override
    public void addEntry(String tableId, Map<String, Object> entry, AgUser actor, RequestContext requestContext)
            throws TableException, NamedException, MessageException {

        // Checks the id, resolves the table and fails with MessageException when it is unknown,
        // then adds through the table overload.
        if ((tableId == null) || tableId.isEmpty()) {
            throw new IllegalArgumentException("tableId is null");
        }

        Table table = tableDao.getTableById(tableId);
        if (table == null) {
            throw new MessageException("table with id=" + tableId + " doesn't exist");
        }

        addEntry(table, entry, actor, requestContext);
    }

    @Override
    public void addEntryValidate(Table table, Map<String, Object> entry, AgUser actor, boolean isUser,
            RunContext runContext, Long requestDate) throws TableException, NamedException {
        // Wraps the single entry in a list so one entry follows the same batch path.
        addEntriesValidate(table, Collections.singletonList(entry), actor, isUser, runContext, requestDate);
    }

    /**
     * @param entry       {@code entry}
     * @param originEntry {@code originEntry}
     * @param table       {@code table}
     * @throws TableException {@code TableException}
     */
    @SuppressWarnings("unchecked")
    protected void checkFilesWithIds(Map<String, Object> entry, Map<String, Object> originEntry, Table table)
            throws TableException {

        // Restores metadata of files that already have an id, so incoming values cannot change it.
        // A file also found in the stored entry takes timestamp, uploader, filename, creation time
        // and duration from there. Other known files take timestamp and filename from their file
        // container.
        final Map<String, Map<String, Object>> originalValues = getAllFileValuesFromStoredEntry(originEntry, table);
        try {
            ColumnUtils.applyToEntry(entry, FormField.FieldType.FILE, table, new ColumnUtils.ColumnAction() {
                @Override public Object perform(Object value, String field, Long order, String dataTypeDefinitionId) {
                    Map<String, Object> file = (Map<String, Object>) value;
                    if (file.get("id") != null) {

                        String id = (String) file.get("id");
                        // A file id that is new to this entry but known to the file service only
                        // gets what the container supplies.
                        if (originalValues.containsKey(id)) {
                            Map<String, Object> originFile = originalValues.get(id);
                            file.put("timestamp", originFile.get("timestamp"));
                            file.put("uploadedBy", originFile.get("uploadedBy"));
                            file.put("filename", originFile.get("filename"));
                            file.put("createdOn", originFile.get("createdOn"));
                            file.put("duration", originFile.get("duration"));
                        } else {
                            // An unknown id leaves the file map as sent.
                            FileContainer fileContainer = fileService.getFileContainerById(id);
                            if (fileContainer != null) {
                                file.put("timestamp", fileContainer.getTimestamp());
                                file.put("filename", fileContainer.getFileName());
                            }
                        }
                    }
                    return value;
                }
            });
        } catch (TableRuntimeException e) {
            // The callback can only throw unchecked exceptions, so a TableRuntimeException is
            // turned back into the checked TableException with the same type and details.
            throw new TableException(e, e.getType(), e.getExceptionDetails(), e.getDetails());
        }
    }

    /**
     * Does nothing here; updateEntry calls it with the stored and incoming entries before counter
     * and date fields are pinned, so a subclass can override it to act on the UI changed fields.
     */
    protected void evaluateUiChangedFields(Table table, Map<String, Object> originDoc, Map<String, Object> doc,
            RequestContext requestContext, boolean clearAssignedRowPermissions, Set<String> uiChangedFields) {
        // no op
    }

    @Override
    public List<Map<String, Object>> getEntriesByIds(Collection<String> entryIds, Table table) {
        // Entries belonging to another table cause an exception; a null table or null entry skips
        // the check.
        List<Map<String, Object>> entries = getEntriesByIds(entryIds);
        for (Map<String, Object> entry : entries) {
            // Compared against the entry's $tableId.
            if (entry != null && table != null && !table.getId().equals(entry.get("$tableId"))) {
                throw new IllegalArgumentException("Entry belongs to incorrect table: " +
                        entry.get("$tableId") + ", expected table: " + table.getId());
            }
        }
        return entries;
    }

    @Override
    public Map<String, Object> getEntryById(String id) {
        // Null or empty ids are rejected; a missing entry is returned as null.
        if ((id == null) || id.isEmpty()) {
            throw new IllegalArgumentException("entryId is null or empty");
        }

        long time0 = System.currentTimeMillis();
        // Times the repository read for the trace log.
        Map<String, Object> entry = getEntryDao().getEntryById(id);
        long time1 = System.currentTimeMillis();
        logger.trace("getEntryById time: {}ms ({})", time1 - time0, entry != null ? entry.get("$tableId") : "");

        return entry;
    }

    @Override
    public Set<String> getReferredToIds(String id) {
        // Delegates to the repository without checks.
        return getEntryDao().getReferredToIds(id);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void loadDependencies(Table table, List<Map<String, Object>> entries) {

        // Collects the ids that pointer and assignment values in all entries refer to, loads those
        // entries in one repository call, gives each entry the loaded dependencies, then refreshes
        // values with prepareEntry and fills metadata.
        List<Dependency> dependencies = new ArrayList<>();

        Map<String, Set<String>> lookups = new HashMap<>();
        for (Map<String, Object> entry : entries) {
            // A fresh list per entry, filled in later through its Dependency.
            ArrayList<Map<String, Object>> dependentEntries = new ArrayList<>();
            buildDependencies(table, entry, lookups);

            dependencies.add(new Dependency(entry, dependentEntries));
        }

        // One storage call loads every referenced id of the batch.
        List<Map<String, Object>> dependentEntries = getEntryDao().getEntries(lookups.keySet());

        for (Map<String, Object> dependentEntry : dependentEntries) {
            // The set of entry ids that referred to this loaded entry.
            Set<String> lookupKeys = lookups.get(dependentEntry.get("_id").toString());
            for (String lookupKey : lookupKeys) {
                // Matching is by entry id, so entries sharing the temporary "new key" id all
                // receive the dependencies loaded for any of them; prepareEntry then looks up only
                // the ids each entry uses.
                for (Dependency dependency : dependencies) {
                    if (dependency.entryId.equals(lookupKey)) {
                        dependency.dependencies.add(dependentEntry);
                    }
                }
            }
        }

        // Dependencies must be attached before values are refreshed.
        for (Dependency dependency : dependencies) {
            prepareEntry(dependency, table);
        }

        // Metadata is filled after the refresh so it reflects the refreshed values.
        getEntryDao().populateMetadata(table, entries);
    }

    /**
     * @param table       table
     * @param entry       entry
     * @param originEntry originEntry
     */
    @SuppressWarnings("unchecked")
    protected void updateBackReferences(Table table, Map<String, Object> entry, Map<String, Object> originEntry) {

        // Keeps the other side of two-way assignments in step. Ids newly assigned in this entry
        // get this entry added to their related column, and ids dropped since the stored version
        // get it removed. All related entries found are then stored, grouped by table. Example:
        // entry E now [A, B], stored [B, C] adds E to A and removes E from C.
        String entryId = (String) entry.get("_id");
        Map<String, List<AssignmentAction>> actions = new HashMap<>();
        Map<String, Table> tableDocsMap = new HashMap<>();
        for (Column column : table.getColumnsByDataType("assignment")) {
            String relatedColumnName = (String) column.getSettings().get("relatedColumnName");
            // Only assignment columns of type "other" with a related column name link two tables.
            if ((relatedColumnName == null) || !"other".equals(column.getSettings().get("type"))) {
                continue;
            }

            String tableId = (String) column.getSettings().get("tableId");
            Table relatedTableDoc = tableDao.getTableById(tableId);

            if (relatedTableDoc == null) {
                continue;
            }

            Column relatedColumn = relatedTableDoc
                    .getColumnByFieldAndDataType(relatedColumnName, "assignment");
            // The related column must be an assignment that points back to this table; otherwise
            // the link is not maintained.
            if ((relatedColumn != null) && table.getId()
                    .equals(relatedColumn.getSettings().get("tableId"))) {
                // The current value is the first list and the stored value the second, so new ids
                // become adds and dropped ids removes.
                addAssignmentActions(relatedTableDoc, relatedColumn,
                        (List<Map<String, Object>>) entry.get(column.getField()),
                        (List<Map<String, Object>>) originEntry.get(column.getField()), actions);
                tableDocsMap.put(relatedTableDoc.getId(), relatedTableDoc);
            }
        }

        // Loads every related entry that has at least one action.
        List<Map<String, Object>> relatedEntries = getEntryDao().getEntriesByIds(actions.keySet());
        Map<String, List<Map<String, Object>>> updatedEntries = new HashMap<>();

        for (Map<String, Object> relatedEntry : relatedEntries) {

            List<AssignmentAction> entryActions = actions.get(relatedEntry.get("_id").toString());

            // Groups the entry under the table of its first action; every entry fetched here is
            // later saved, changed or not.
            computeIfAbsent(entryActions.get(0).table.getId(), updatedEntries).add(relatedEntry);

            for (AssignmentAction action : entryActions) {

                List<Map<String, Object>> values = (List<Map<String, Object>>) relatedEntry.get(action.columnField);

                // Adding is skipped when this entry is already listed, so duplicates are not
                // created.
                if (action.add) {
                    if (values == null) {
                        values = new ArrayList<>();
                    } else {
                        boolean affected = false;
                        for (Map<String, Object> value : values) {
                            // Links are matched by id only.
                            if (entryId.equals(value.get("id"))) {
                                affected = true;
                                break;
                            }
                        }

                        if (affected) {
                            continue;
                        }
                    }

                    Map<String, Object> value = new HashMap<>();
                    value.put("id", entryId);

                    // The related column's nameColumnField decides which field of this entry
                    // becomes the link's name.
                    String nameColumnField = (String) action.table.getColumnByFieldName(action.columnField)
                            .getSettings().get("nameColumnField");
                    value.put("name", entry.get(nameColumnField));

                    values.add(value);

                    relatedEntry.put(action.columnField, values);
                } else {
                    // A related entry without the field has nothing to remove.
                    if (values == null) {
                        continue;
                    }

                    // Removes every item with this entry's id, including duplicates.
                    for (Iterator<Map<String, Object>> iter = values.iterator(); iter.hasNext();) {
                        if (entryId.equals(iter.next().get("id"))) {
                            iter.remove();
                        }
                    }
                }
            }
        }

        // Each table group gets its metadata and is processed with a request context labelled
        // "back references update".
        for (Map.Entry<String, List<Map<String, Object>>> relatedEntries2 : updatedEntries.entrySet()) {
            getEntryDao().populateMetadata(tableDocsMap.get(relatedEntries2.getKey()), relatedEntries2.getValue());
            getEntryDao().processEntries(relatedEntries2.getValue(), new RequestContext(null, "back references update"), true);
        }
    }

    @Override
    public boolean updateEntry(Map<String, Object> entry, RequestContext requestContext)
            throws TableException, NamedException, MessageException {

        // The table is taken from the entry's own $tableId.
        String tableId = entry.get("$tableId").toString();

        Table table = tableDao.getTableById(tableId);
        if (table == null) {
            throw new MessageException("table with id=" + tableId + " doesn't exist");
        }

        return updateEntry(table, entry, requestContext);
    }

    @Override
    public void updateEntryValidate(Table table, Map<String, Object> entry, boolean isUser,
            RunContext runContext) throws TableException, NamedException {
        if (entry == null) {
            throw new IllegalArgumentException("entry is null");
        }
        if (StringUtils.isEmpty((String) entry.get("_id"))) {
            throw new IllegalArgumentException("entry._id is null or empty");
        }
        if (StringUtils.isEmpty((String) entry.get("$tableId"))) {
            throw new IllegalArgumentException("entry.tableId is null or empty");
        }
        // The entry must belong to the given table.
        if (!table.getId().equals(entry.get("$tableId").toString())) {
            throw new IllegalArgumentException("incorrect table");
        }

        setFileFields(entry, table);

        // Defaults are computed against the entry's own $createdOn instead of a request date.
        defaultValueHelper.fill(entry, table, (Long) entry.get("$createdOn"));

        // Refreshes pointer and assignment values before validation, as on add.
        loadDependencies(table, Collections.singletonList(entry));

        validateEntry(entry, table, isUser);

        // Passes the entry's own id, unlike the add path, which passes null.
        String errors = checkUniqueValues(entry, (String) entry.get("_id"),
                table, runContext);
        if (!errors.isEmpty()) {
            throw new NamedException(errors, errors);
        }

        // Editability is checked last, on the already refreshed and validated entry.
        validateIfEntryEditable(isUser, table, entry);
    }

    @Override
    public void updateEntryValues(Map<String, Object> doc, RequestContext requestContext)
            throws TableException, NamedException, MessageException {

        if (doc == null) {
            throw new IllegalArgumentException("entry is null");
        }
        if ((doc.get("_id") == null)
                || doc.get("_id").toString().isEmpty()) {
            throw new IllegalArgumentException("entry._id is null or empty");
        }
        if ((doc.get("$tableId") == null)
                || doc.get("$tableId").toString().isEmpty()) {
            throw new IllegalArgumentException("entry.tableId is null or empty");
        }

        String id = doc.get("_id").toString();
        String tableId = doc.get("$tableId").toString();

        Table table = tableDao.getTableById(tableId);
        if (table == null) {
            throw new MessageException("table with id=" + tableId + " doesn't exist");
        }

        // Partial update: columns the caller left out are filled from the stored entry, so only
        // sent fields change. Keys present with a null value are kept as null.
        Map<String, Object> origin = getEntryDao().getEntryById(id);
        // put missing fields from DB
        for (Column column : table.getColumns()) {
            String field = column.getField();
            if (!doc.containsKey(field) && origin.containsKey(field)) {
                doc.put(field, origin.get(field));
            }
        }

        // Updates as a non-user request without skipping validation.
        updateEntry(table, doc, requestContext);
    }

    /**
     * @param entry  entry
     * @param table  table
     * @param isUser whether user validation actions are evaluated too
     * @throws TableException TableException
     */
    protected void validateEntry(Map<String, Object> entry, Table table, boolean isUser) throws TableException {
        // Values are checked first, then row expressions; both may throw before any field is
        // removed.
        validateEntryValues(entry, table, table.getColumns());
        validateCustomExpressions(isUser, table, entry);

        // remove unknown fields
        for (Iterator<Map.Entry<String, Object>> iterator = entry.entrySet().iterator(); iterator.hasNext();) {
            String key = iterator.next().getKey();

            // Internal keys starting with _ or $ are always kept.
            if (key.startsWith("_") || key.startsWith("$")) {
                continue;
            }

            // Every other key that is not a column of the table is removed, visible and selected
            // included.
            if (table.getColumnByFieldName(key) == null) {
                if (key.equals("visible") || key.equals("selected")) {
                    iterator.remove();
                    continue;
                }

                iterator.remove();
            }
        }
    }

    /**
     * @param isUser    whether the editable expression is checked
     * @param table     table
     * @param originDoc entry
     * @throws TableException TableException
     */
    protected void validateIfEntryEditable(boolean isUser, Table table, Map<String, Object> originDoc)
            throws TableException {
        // check table editable
        if (isUser && StringUtils.isNotEmpty(table.getEditableExpression())) {
            // Only user requests on a table with a non-empty editable expression are checked; the
            // entry must evaluate to true.
            boolean result = executeLogicalExpression(table.getEditableExpression(), table, originDoc);
            if (!result) {
                throw new TableException(TableException.ErrorType.ENTRY_NOT_EDITABLE,
                        new MessageTemplate(
                                "Entry can''t be updated because it is not editable according to expression. Table: {0}, entry: {1}",
                                table.getId(), originDoc.get("_id")));
            }
        }
    }

    /**
     * For each entry, builds a $uniqueKeys list with one item per unique key name, holding the
     * name and an empty value, after a buildCriteria call with that key's columns. An empty
     * grouping gives an empty list.
     */
    private void prepareUniqueKeyValues(List<Map<String, Object>> entries,
            Map<String, List<Column>> uniqueKeysColumns) {

        for (Map<String, Object> entry : entries) {
            List<Map<String, Object>> values = new ArrayList<>();

            for (Map.Entry<String, List<Column>> key : uniqueKeysColumns.entrySet()) {
                Map<String, Object> uniqueKeyValue = new HashMap<>();
                uniqueKeyValue.put("name", key.getKey());
                uniqueResultDao.buildCriteria(key.getValue(), entry);
                uniqueKeyValue.put("value", "");
                values.add(uniqueKeyValue);
            }

            entry.put("$uniqueKeys", values);

        }
    }

    /**
     * Same override rule as the actor version, but falls back to the value already on the entry.
     */
    private String getCreatedBy(RequestContext requestContext, String createdByFromEntry) {
        if ((requestContext != null) && requestContext.isCreatedByOverridden()) {
            String createdByValue = requestContext.getCreatedBy();
            if (createdByValue != null) {
                return createdByValue;
            }
        }
        return createdByFromEntry;
    }

    @Override
    public boolean updateEntry(Table table, Map<String, Object> entry, RequestContext requestContext)
            throws TableException, NamedException {
        // Non-user update without skipping validation.
        return updateEntry(table, entry, false, requestContext);
    }

    @Override
    public void addEntry(Table table, Map<String, Object> entry, AgUser actor, RequestContext requestContext)
            throws TableException, NamedException {
        // Adds as a non-user request.
        addEntry(table, entry, actor, false, requestContext);
    }

    @Override
    public List<Map<String, Object>> getEntriesByIds(Collection<String> entryIds) {
        // Null or empty id collections return an immutable empty list without a storage call.
        if ((entryIds == null) || entryIds.isEmpty()) {
            return Collections.emptyList();
        }
        return getEntryDao().getEntriesByIds(entryIds);
    }

    @Override
    public boolean updateEntry(Table table, Map<String, Object> entry, boolean isUser,
            RequestContext requestContext) throws TableException, NamedException {
        // Validation is not skipped.
        return updateEntry(table, entry, isUser, false, requestContext);
    }

    @Override
    public void addEntry(Table table, Map<String, Object> entry, AgUser actor, boolean isUser,
            RequestContext requestContext) throws TableException, NamedException {
        // Builds the run context from the request's run mode; validation is not skipped.
        addEntries(table, Collections.singletonList(entry), actor, isUser, false,
                new RunContext(requestContext.getRunMode()), requestContext);
    }

    @Override
    public Map<String, Object> getEntryById(String id, Table table) {
        Map<String, Object> entry = getEntryById(id);
        // Same table check as the list version, with the entry id in the message.
        if (entry != null && table != null && !table.getId().equals(entry.get("$tableId"))) {
            throw new IllegalArgumentException("Entry belongs to incorrect table: " + id + ", expected table: " + table.getId());
        }
        return entry;
    }

    @Override
    public boolean updateEntry(Table table, Map<String, Object> entry, boolean isUser, boolean validationSkipped,
            RequestContext requestContext) throws TableException, NamedException {
        // The default set of UI changed fields holds only "$uiChangedFields", so that stored key
        // is not copied back onto the entry.
        return updateEntry(table, entry, isUser, validationSkipped, Collections.singleton("$uiChangedFields"),
                requestContext);
    }

    @Override
    public boolean updateEntry(Table table, Map<String, Object> entry, boolean isUser, boolean validationSkipped,
            Set<String> uiChangedFields, RequestContext requestContext) throws TableException, NamedException {
        // Assigned row permissions are not cleared, so pointer and assignment originals are
        // merged.
        return updateEntry(table, entry, isUser, validationSkipped, false, uiChangedFields, requestContext);
    }

    @Override
    public boolean updateEntry(Table table, Map<String, Object> entry, boolean isUser, boolean validationSkipped,
            boolean clearAssignedRowPermissions, Set<String> uiChangedFields, RequestContext requestContext)
            throws TableException, NamedException {
        // The main update path. It pins fields the caller may not change, validates unless told
        // not to, restores internal fields from the stored entry, saves files and the entry, and
        // updates back references when the repository call returns true. That boolean is returned
        // as is.
        long time0 = System.currentTimeMillis();
        String entryId = entry.get("_id").toString();
        // The stored entry is read without a null check; its values are the reference for every
        // pinning step below.
        Map<String, Object> originEntry = getEntryDao().getEntryById(entryId);

        entry.put("$company", table.getCompany());
        if (table.getAppId() != null) {
            entry.put("$appId", table.getAppId());
        }

        // The hook sees the incoming entry before counter and date fields are overwritten.
        evaluateUiChangedFields(table, originEntry, entry, requestContext, false,
                uiChangedFields);

        // check counter fields
        for (Column column : table.getColumnsByDataType("counter")) {
            // Counter values cannot be changed once stored; an empty stored counter leaves the
            // incoming value in place.
            if ((originEntry.get(column.getField()) != null)) {
                entry.put(column.getField(), originEntry.get(column.getField()));
            }
        }

        // set current date/time
        for (Column column : table.getColumnsByDataType(Arrays.asList("dateTime", "date", "time"))) {
            // setCurrent dates keep their stored value, else the stored $createdOn, else become
            // null, so incoming values are always replaced.
            if (Boolean.TRUE.equals(column.getSettings().get("setCurrent"))) {
                if ((originEntry.get(column.getField()) != null)) {
                    entry.put(column.getField(), originEntry.get(column.getField()));
                } else if ((originEntry.get("$createdOn") != null)) {
                    entry.put(column.getField(), originEntry.get("$createdOn"));
                } else {
                    entry.put(column.getField(), null);
                }
            }
        }

        if (!validationSkipped) {
            // Uses a fresh default run context, not the request's run mode.
            updateEntryValidate(table, entry, isUser, new RunContext());
        }

        // notEditable columns are reset after validation, so validation saw the incoming values
        // but the stored ones are saved.
        if (isUser) {
            // do not allow to change values for not editable column
            for (Column column : table.getColumns()) {
                if (Boolean.TRUE.equals(column.getSettings().get("notEditable"))) {
                    entry.put(column.getField(), originEntry.get(column.getField()));
                }
            }
        }

        // Runs before the merge loop so file metadata comes from the stored entry.
        checkFilesWithIds(entry, originEntry, table);

        // keep internal fields of the stored entry and the original pointer/assignment values
        for (Map.Entry<String, Object> originField : originEntry.entrySet()) {
            String key = originField.getKey();
            boolean isKey = key.startsWith("$");

            // Column fields and any key listed in uiChangedFields are never copied from the stored
            // entry; only pointer and assignment originals are merged for them, and not even that
            // when assigned row permissions are cleared.
            if ((!isKey && !key.startsWith("_")) || uiChangedFields.contains(key)) {
                if (!clearAssignedRowPermissions) {
                    Column column = table.getColumnByFieldName(key);
                    // Pointer originals are merged only when the pointer still targets the same
                    // id.
                    if ((column != null) && "pointer".equals(column.getDataTypeDefinitionId())) {
                        mergePointerValueToSaveOriginalValue(originField.getKey(), entry, originEntry);
                    } else if ((column == null) || DataTypeRegistry.isLookupColumn(column)
                            || !"assignment".equals(column.getDataTypeDefinitionId())) {
                        continue;
                    } else {
                        mergeAssignmentValueToSaveOriginalValue(key, entry, originEntry);
                    }
                }
                // Every non-internal field leaves the loop here, so the incoming value wins.
                continue;
            }

            // An incoming $color is kept; any other internal field is replaced by the stored one.
            if (isKey && "$color".equals(key) && entry.containsKey(key)) {
                continue;
            }

            // Restores internal fields such as $createdBy and $tableId; a stored $company or
            // $appId replaces the value set at the start.
            entry.put(key, originField.getValue());
        }

        // The entry id is known, so files are linked to the existing entry.
        fileService.saveFiles(entryId, entry, table);
        getEntryDao().populateMetadata(table, Collections.singletonList(entry));
        prepareUniqueKeyValues(table, Collections.singletonList(entry));
        // The merge restored the stored $createdBy, so an override from the request is applied
        // after it.
        if (requestContext.isCreatedByOverridden()) {
            entry.put("$createdBy", getCreatedBy(requestContext, (String) entry.get("$createdBy")));
        }
        // The repository call stores the entry and returns the flag that decides whether back
        // references are updated.
        boolean result = getEntryDao().isNoOpEntry(entry, requestContext, true);

        // Back references compare the saved entry with the stored one read at the start.
        if (result) {
            updateBackReferences(table, entry, originEntry);
        }

        long time1 = System.currentTimeMillis();
        logger.trace("updateEntry time: {}ms ({})", time1 - time0, table.getId());

        return result;
    }

    /**
     * One change to a related entry: add or remove the current entry's id in the assignment field
     * of the given table.
     */
    private static class AssignmentAction {
        private boolean add;
        private Table table;
        private String columnField;

        private AssignmentAction(boolean add, Table table, String columnField) {
            this.add = add;
            this.table = table;
            this.columnField = columnField;
        }
    }

    /**
     * Pairs an entry with the referenced entries loaded for it; the id is read once when the pair
     * is built.
     */
    private static class Dependency {

        private String entryId;
        private Map<String, Object> entry;
        private List<Map<String, Object>> dependencies;

        public Dependency(Map<String, Object> entry, List<Map<String, Object>> dependencies) {
            // During add validation this is the temporary "new key", so the finally block removing
            // it does not affect matching that already happened.
            this.entryId = (String) entry.get("_id");
            this.entry = entry;
            this.dependencies = dependencies;
        }
    }
}
