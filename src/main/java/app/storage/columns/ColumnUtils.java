/*
 * Walks table rows column by column and hands each field value of a column's data type to a
 * ColumnAction callback. It also looks up a column's default value and its validation settings.
 * applyToEntry loops over the table's columns, and applyToColumnValue resolves the column's
 * DataTypeDefinition. For array types it processes each list element along with its index.
 * applyToValue then either passes the whole value as "_root" or passes each named field
 * separately. groupByUniqueKey buckets columns by unique-key name, with each bucket sorted by
 * field.
 */
package app.storage.columns;

import app.form.DataTypeDefinition;
import app.form.FormField;
import app.validation.setting.AbstractSetting;
import app.validation.setting.AbstractValidationSetting;
import app.validation.setting.DefaultValueSetting;

import column.definition.DataTypeRegistry;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;

public abstract class ColumnUtils {
    /**
     * perform receives the current value, the column's field name as the path, the list index
     * (null for non-array columns) and the field name or "_root". Its return value is used only in
     * the "_root" case.
     */
    public interface ColumnAction {
        Object perform(Object oldValue, String columnValuePath, Long first, String columnValues);
    }

    private static List sortByField(List<Column> columns) {
        // Sorts the given list in place by getField and returns that same list.
        Collections.sort(columns, new Comparator() {
            public int compareColumns(Column c1, Column c2) {
                return c1.getField().compareTo(c2.getField());
            }

            @Override
            public int compare(Object lhs, Object rhs) {
                return compareColumns((Column) lhs, (Column) rhs);
            }
        });

        return columns;
    }

    /**
     * A column with several keys lands in every key's list, and columns with no keys are skipped.
     * For example, a{k1} and b{k1,k2} give k1:[a,b] and k2:[b].
     */
    public static Map<String, List<Column>> groupByUniqueKey(Table table) {
        Map<String, List<Column>> keyLists = new HashMap();
        for(Column column : table.getColumns()) {
            if (!column.getUniqueKeys().isEmpty()) {
                for (String key : column.getUniqueKeys()) {
                    if (!keyLists.containsKey(key)) {
                        keyLists.put(key, new ArrayList<>());
                    }

                    keyLists.get(key).add(column);
                }
            }
        }
        
        Map<String, List<Column>> result = new HashMap<>();
        for (Map.Entry<String, List<Column>> entry : keyLists.entrySet()) {
            result.put(entry.getKey(), sortByField(entry.getValue()));
        }
        
        return result;
    }

    private static Object applyToValue(Object value, FormField.FieldType fieldType, DataTypeDefinition dataTypeDefinition, String columnValuePath, Long first, ColumnAction action) {
        List<String> fieldNames = dataTypeDefinition.getFieldNames(fieldType);
        // When the data type's only field is "_root", the action's return value replaces the whole
        // value.
        if (fieldNames.size() == 1 && "_root".equals(fieldNames.get(0))) {
            return action.perform(value, columnValuePath, first, "_root");

        } else {

            // Otherwise the action is called once per field name and its return values are
            // discarded. The original value is returned, so only changes the action makes in place
            // take effect.
            if (value instanceof Map) {
                Map valueMap = (Map) value;
                for (String fieldName : fieldNames) {
                    Object fieldValue = valueMap.get(fieldName);
                    action.perform(fieldValue, columnValuePath, first, fieldName);
                }

            } else {
                // A value that is not a Map still triggers the action for every field, with null
                // as the value.
                for (String fieldName : fieldNames) {
                    action.perform(null, columnValuePath, first, fieldName);
                }
            }

            return value;
        }
    }
    
    public static Object applyToColumnValue(Object columnValue, FormField.FieldType fieldType, Column column, ColumnAction action) {
        if (columnValue == null) {
            throw new IllegalArgumentException("columnValue is null");
        } else if (fieldType == null) {
            throw new IllegalArgumentException("fieldType is null");
        } else if (column == null) {
            throw new IllegalArgumentException("column is null");
        } else if (action == null) {
            throw new IllegalArgumentException("action is null");
        }

        DataTypeDefinition dataTypeDefinition = DataTypeRegistry.getColumnDefinition(column.getDataTypeDefinitionId());
        if (dataTypeDefinition == null) {
            throw new IllegalArgumentException("there is no data type definition with id = " + column.getDataTypeDefinitionId());
        }

        if (dataTypeDefinition.isArray()) {
            // An enum column given a single String is wrapped in a one-element list unless its
            // "singleSelect" setting is explicitly false. A missing setting counts as true, so
            // "red" becomes ["red"].
            if (!(columnValue instanceof List) && DataTypeRegistry.isEnumColumn(column) && columnValue instanceof String) {
                Boolean singleSelect = Optional.ofNullable((Boolean) column.getSettings().get("singleSelect")).orElse(Boolean.TRUE);
                if (!singleSelect) {
                    throw new IllegalArgumentException("column value is not a list");
                } else {
                    columnValue = Arrays.asList(columnValue);
                }
            }

            if (!(columnValue instanceof List)) {
                throw new IllegalArgumentException("column value is not a list");
            }
            
            List list = (List) columnValue;
            List result = new ArrayList(list.size());
            // Builds a new list, leaving the input list untouched. Null elements stay null at the
            // same index and never reach the action.
            for(int i = 0; i < list.size(); i++) {
                if (list.get(i) != null) {
                    Object value = applyToValue(list.get(i), fieldType, dataTypeDefinition, column.getField(), (long) i, action);
                    result.add(value);
                    
                } else {
                    result.add(null);
                }
            }
            
            return result;
            
        } else {
            // Non-array values pass null as the index.
            return applyToValue(columnValue, fieldType, dataTypeDefinition, column.getField(), null, action);
        }
    }

    public static void applyToEntry(Map entry, FormField.FieldType fieldType, Table table, ColumnAction action) {
        if (entry == null) {
            throw new IllegalArgumentException("entry is null");
        } else if (fieldType == null) {
            throw new IllegalArgumentException("fieldType is null");
        } else if (table == null || table.getColumns() == null) {
            throw new IllegalArgumentException("table or table columns is null");
        } else if (action == null) {
            throw new IllegalArgumentException("action is null");
        }

        for (Column column : table.getColumns()) {
            // Columns whose entry value is absent or null are skipped. Results are written back,
            // so the entry map is changed in place.
            if (entry.get(column.getField()) != null) {

                Object value = applyToColumnValue(entry.get(column.getField()), fieldType, column, action);
                entry.put(column.getField(), value);
                
            }
        }
    }

    public static DefaultValueSetting getDefaultValue(Column column) {
        DataTypeDefinition dataTypeDefinition = DataTypeRegistry.getColumnDefinition(column.getDataTypeDefinitionId());
        // Returns the first "defaultValue" setting, or null when there is none. An unknown
        // definition id fails here with a NullPointerException.
        List settings = dataTypeDefinition.getSettingsByName("defaultValue");
        if (CollectionUtils.isEmpty(settings)) {
            return null;
        }

        return (DefaultValueSetting) settings.get(0);
    }

    public static List<AbstractValidationSetting> getFlaggedSettings(DataTypeDefinition dataTypeDefinition) {
        if (dataTypeDefinition == null) {
            throw new IllegalArgumentException("dataTypeDefinition is null");
        }

        // A definition without settings yields an empty list rather than null.
        if (dataTypeDefinition.getSettings() == null) {
            return new ArrayList<>();
        }

        List<AbstractValidationSetting> result = new ArrayList(dataTypeDefinition.getSettings().size());
        for (AbstractSetting abstractSetting : dataTypeDefinition.getSettings()) {
            if (abstractSetting.isValidation()) {
                // The cast assumes that every setting reporting isValidation is an
                // AbstractValidationSetting.
                result.add((AbstractValidationSetting) abstractSetting);
            }
        }

        return result;
    }

    public static boolean isRootOnly(AbstractSetting setting) {
        if (setting == null) {
            throw new IllegalArgumentException("setting is null");
        } else if (setting.getFields() == null) {
            throw new IllegalArgumentException("setting.field is null");
        }

        // True only when there is exactly one field and it is named "_root".
        return setting.getFields().size() == 1 && "_root".equals(((FormField) setting.getFields().get(0)).getName());
    }
}
