/*
 * Fills computed and default values into row maps, one table column at a time. fill wraps a single
 * map in a singleton list and hands it to fillTable, which runs fillColumn for each column in the
 * table's order. Columns of type "dateTimeDiff" get end minus start, less every excluded interval
 * that can be computed, and the result is written even when it is null. Other columns get their
 * resolved default only where the field is missing or null. The createdOn argument supplies
 * "$createdOn" when a map has no value for it.
 */
package app.table.compute;

import app.storage.columns.ColumnUtils;
import app.validation.setting.DefaultValueSetting;

import column.definition.DataTypeRegistry;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;

public class ComputedColumnFiller implements TableValueFiller {

    /**
     * Both values are cut to long, so fractions are dropped; null comes back if either side is not
     * a Number, null included. Example: start 1000, end 4500 gives 3500.
     */
    private Long difference(Object fieldValueStart, Object fieldValueEnd) {
        if (fieldValueStart instanceof Number && fieldValueEnd instanceof Number) {
            return ((Number) fieldValueEnd).longValue() - ((Number) fieldValueStart).longValue();
        }
        return null;
    }

    @Override
    public void fill(Map map, Table table, Long createdOn) {
        fillTable(Collections.singletonList(map), table, createdOn);
    }

    /**
     * Computed data types never get a default here; a non-computed column without a default
     * setting also yields null.
     */
    public Object resolveDefault(Column column, Long createdOn) {
        if (!DataTypeRegistry.getColumnDefinition(column.getDataTypeDefinitionId()).isComputed()) {
            DefaultValueSetting defaultVal = ColumnUtils.getDefaultValue(column);
            if (defaultVal != null) {
                return defaultVal.getDefaultValue(column);
            }
        }
        return null;
    }

    public void fillColumn(Collection<Map> maps, Column column, Long createdOn) {
        if ("dateTimeDiff".equals(column.getDataTypeDefinitionId())) {
            String startField = (String) column.getSettings().get("fieldStart");
            String endField = (String) column.getSettings().get("fieldEnd");
            // Without both settings every map is left untouched for this column.
            if (startField == null || endField == null) {
                return;
            }
            @SuppressWarnings("unchecked")
            List<Object> excludedFields = (List<Object>) column.getSettings().get("exclude");
            for (Map map : maps) {
                // end minus start, reduced by every excluded interval that can be computed
                Long fieldValue = difference(getFieldValue(map, startField, createdOn), getFieldValue(map, endField, createdOn));
                if (fieldValue != null) {
                    // A missing "exclude" list acts as empty and non-Map entries are skipped.
                    // Example: start 0, end 10000, exclusion 2000 to 5000 gives 10000 - 3000 =
                    // 7000.
                    for (Object excludedField : CollectionUtils.emptyIfNull(excludedFields)) {
                        if (excludedField instanceof Map) {
                            Map exludedFieldMap = (Map) excludedField;
                            String exludedStartField = (String) (exludedFieldMap).get("fieldStart");
                            String exludedEndField = (String) (exludedFieldMap).get("fieldEnd");
                            Long excludedValue = difference(getFieldValue(map, exludedStartField, createdOn), getFieldValue(map, exludedEndField, createdOn));
                            if (excludedValue != null) {
                                fieldValue -= excludedValue;
                            }
                        }
                    }
                }
                // A null difference still overwrites whatever value the field held.
                map.put(column.getField(), fieldValue);
            }
        } else {
            Object defaultValue = resolveDefault(column, createdOn);
            if (defaultValue != null) {
                for (Map map : maps) {
                    // Non-null values already present are kept, so the default only fills gaps.
                    if (map.get(column.getField()) == null) {
                        map.put(column.getField(), defaultValue);
                    }
                }
            }
        }
    }

    public void fillTable(Collection<Map> maps, Table table, Long createdOn) {
        for (Column column : table.getColumns()) {
            fillColumn(maps, column, createdOn);
        }
    }

    protected Object getFieldValue(Map map, String field, Long createdOn) {
        if ("$createdOn".equals(field)) {
            // The map's own non-null "$createdOn" wins; otherwise the createdOn argument is used,
            // which may itself be null.
            return Optional.ofNullable(map.get("$createdOn")).orElse(Optional.ofNullable(createdOn).orElse(null));
        } else {
            return map.get(field);
        }
    }
}
