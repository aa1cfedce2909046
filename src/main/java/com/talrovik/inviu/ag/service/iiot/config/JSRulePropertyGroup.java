/*
 * Links one rule to one rule-book property group, with keys prefixed "jsRuleSchemaPropertyGroup_".
 * It stores pointers to both records, the inclusion mode as text, and a JSON configuration that
 * starts as a copy of the group's defaults.
 */
package com.talrovik.inviu.ag.service.iiot.config;

import com.talrovik.inviu.ag.plugin.service.DataRecord;

import java.util.Map;

import column.definition.DataTypeRegistry;

public class JSRulePropertyGroup extends DataRecord {

    public JSRulePropertyGroup(Map<String, Object> data) {
        super(data);
    }

    /**
     * Returns the stored enum name as a plain string, for example "Mandatory", not a
     * PropertyGroupInclusion value.
     */
    public String getInclusion() {
        return getNonNullableString("jsRuleSchemaPropertyGroup_inclusion");
    }

    public String getJsonDocument() {
        return getNullableString("jsRuleSchemaPropertyGroup_jsonConfig");
    }

    public Map<String, Object> getSchemaPropertyGroup() {
        return getAsMap("jsRuleSchemaPropertyGroup_group");
    }

    /**
     * Writes inclusion.name(), so renaming a PropertyGroupInclusion constant changes what is
     * stored here.
     */
    protected void setInclusion(PropertyGroupInclusion inclusion) {
        nonNullPut("jsRuleSchemaPropertyGroup_inclusion", inclusion.name());
    }

    public void setModelConfiguration(JSRule rule) {
        nonNullPut("jsRuleSchemaPropertyGroup_schema",
                DataTypeRegistry.idValueMap(rule.getId(), rule.getDescription()));
    }

    /**
     * Takes two steps. It stores the group pointer (id plus group name), then copies the group's
     * default JSON document into the key that getJsonDocument reads.
     */
    protected void setSchemaPropertiesGroup(JSRuleBookPropertiesGroupRF group) {
        nonNullPut("jsRuleSchemaPropertyGroup_group",
                DataTypeRegistry.idValueMap(group.getId(), group.getGroupName()));
        nonNullPut("jsRuleSchemaPropertyGroup_jsonConfig",
                group.getJsonDefaultsDocument());

    }
}
