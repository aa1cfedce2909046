/*
 * Static helpers used around table generation, none of which keeps state between calls. They
 * decide which validation setting a data type ignores and tell real tables from others by an owner
 * prefix. They also merge three layers of string resources and rewrite table references inside
 * column settings through a name mapping.
 */
package com.talrovik.ag.storage.couch.service.generation;

import app.validation.setting.AbstractValidationSetting;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;

import app.form.DataTypeDefinition;

import app.i18n.TranslationLog;

import column.definition.DataTypeRegistry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

import schema.ValueMapper;

/**
 * Util class for TablesGeneratorImpl class.
 */
public class TablesGeneratorUtil {


    /**
     * Check if the setting value should be ignored for the given data type.
     *
     * @param dataType   type
     * @param setting    setting
     * @return isIgnored
     */
    public static boolean ignoreSettingValue(DataTypeDefinition dataType, AbstractValidationSetting setting) {
        // Pointer, assignment and lookup types ignore only the dataType setting, counter ignores
        // only counterId, and every other type ignores nothing. The checks run in order, so
        // pointer and assignment are decided before the lookup registry is consulted.
        if ("pointer".equals(dataType.getTypeId())) {
            if ("dataType".equals(setting.getName()) ) {
                return true;
            }
        } else if ("assignment".equals(dataType.getTypeId())) {
            if ("dataType".equals(setting.getName()) ) {
                return true;
            }
        }  else if (DataTypeRegistry.isLookupType(dataType.getTypeId())) {
            if ("dataType".equals(setting.getName()) ) {
                return true;
            }
        }  else if ("counter".equals(dataType.getTypeId())) {
            if ("counterId".equals(setting.getName()) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if there is a real table behind Table entity
     *
     * @param table table
     * @return isRealtable
     */
    public static boolean isRealTable(Table table) {
        // A null company counts as not real; the result is true only when the company starts with
        // "mainUser", as "mainUser42" does.
        return StringUtils.defaultString(table.getCompany()).startsWith("mainUser");
    }

    /**
     * Merge 3 layers of localization resources.
     *
     * @param appAdditionalResources additional app localization resources
     * @param generalResources       general app localization resources
     * @param flavourResources       flavour-specific app localization resources
     * @return merged map
     */
    public static Map<String, String> mergeResources(
            Map<String, String> appAdditionalResources,
            Map<String, String> generalResources,
            Map<String, String> flavourResources) {
        TranslationLog.logTranslations(appAdditionalResources, generalResources, flavourResources);
        Map<String, String> result;
        // Additional resources form the base and are copied into a new map, so the caller's map is
        // not modified.
        if (appAdditionalResources != null) {
            result = new HashMap<>(appAdditionalResources);
        } else {
            result = new HashMap<>();
        }

        Map<String, String> generalValues = MapUtils.emptyIfNull(generalResources);
        Map<String, String> flavourValues = MapUtils.emptyIfNull(flavourResources);

        // Merge the sets of strings from flavour and non-flavour files
        for (Map.Entry<String, String> entry : flavourValues.entrySet()) {
            // In the flavour pass, a non-empty base value equal to the flavour value is kept; a
            // different one is reported as a conflict and then replaced. The flavour value wins
            // when non-empty, else the general value is used. For example, base {a:"X"}, flavour
            // {a:"Y", b:""} and general {b:"G"} give a="Y" with one conflict, and b="G".
            String id = entry.getKey();
            String previous = result.get(id);
            if (!StringUtils.isEmpty(previous)) {
                if (previous.equals(entry.getValue())) continue;
                TranslationLog.reportConflict();
            }

            String fallback = generalValues.get(id);
            String candidate = StringUtils.defaultIfEmpty(entry.getValue(), null);
            String useValue = !StringUtils.isEmpty(candidate) ? candidate : fallback;
            // Ids with neither a flavour nor a general value are left untouched, so a base value
            // survives even when the flavour entry is empty.
            if (StringUtils.isEmpty(useValue)) continue;
            result.put(id, useValue);
        }
        // The general pass fills only ids that are empty both in the result and in the flavour
        // map. That means it can also store an empty or null general value when no layer has text.
        for (Map.Entry<String, String> entry : generalValues.entrySet()) {
            String id = entry.getKey();
            String value = result.get(id);
            String flavourValue = flavourValues.get(id);
            if (StringUtils.isEmpty(value) && StringUtils.isEmpty(flavourValue)) {
                result.put(id, entry.getValue());
            }
        }
        return result;
    }

    /**
     * Populates pointer, assignment and lookup column settings using the given mapping
     * @param columns List of columns to update
     * @param applyMapping Name transformation action
     */
    public static void populatePointerSettings(List<Column> columns, ValueMapper<String, String> applyMapping) {
        // Rewrites table references in place through the mapping: reference.category for pointer
        // and lookup columns, and tableId for assignment columns. An empty or null mapped value
        // leaves the old name. Every uniqueInside entry then has its category rewritten the same
        // way.
        for (Column column : columns) {
            if (DataTypeRegistry.isPointerColumn(column)) {
                // Pointer and lookup columns must carry a reference map; without one, reading
                // category throws a NullPointerException.
                Map<String, Object> reference = (Map<String, Object>) column.getSettings().get("reference");
                String catValue = (String) reference.get("category");
                String any = applyMapping.apply(catValue);
                if (StringUtils.isNotEmpty(any))
                    reference.put("category", any);
            } else if (DataTypeRegistry.isAssignmentColumn(column)) {
                String tableId = (String) column.getSettings().get("tableId");
                String any = applyMapping.apply(tableId);
                if (StringUtils.isNotEmpty(any))
                    column.getSettings().put("tableId", any);

            } else if (DataTypeRegistry.isLookupColumn(column)) {
                Map<String, Object> reference = (Map<String, Object>) column.getSettings().get("reference");
                String catValue = (String) reference.get("category");
                String any = applyMapping.apply(catValue);
                if (StringUtils.isNotEmpty(any))
                    reference.put("category", any);
            }
            // CollectionUtils.sizeIsEmpty treats null as empty, so a missing or empty uniqueInside
            // list skips that step.
            if (CollectionUtils.sizeIsEmpty(column.getSettings().get("uniqueInside"))) continue;
            List<Map<String, String>> includedFieldsList = (List<Map<String, String>>)
                    column.getSettings().get("uniqueInside");
            for (Map<String, String> includedFieldsItem : includedFieldsList) {
                String any = applyMapping.apply(includedFieldsItem.get("category"));
                if (StringUtils.isNotEmpty(any))
                    includedFieldsItem.put("category", any);
            }
        }
    }
}
