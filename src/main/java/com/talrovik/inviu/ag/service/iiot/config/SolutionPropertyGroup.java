/*
 * Links a solution to a schema property group, with keys prefixed "solutionSchemaPropertyGroup_".
 * It stores pointers to both records and the inclusion mode as an enum name. Its JSON
 * configuration starts as a copy of the group's defaults document, read back through
 * getJsonDocument.
 */
package com.talrovik.inviu.ag.service.iiot.config;

import com.talrovik.inviu.ag.plugin.service.DataRecord;

import java.util.Map;

import column.definition.DataTypeRegistry;

public class SolutionPropertyGroup extends DataRecord {

    public SolutionPropertyGroup(Map<String, Object> data) {
        super(data);
    }

    public String getInclusion() {
        return getNonNullableString("solutionSchemaPropertyGroup_inclusion");
    }

    public String getJsonDocument() {
        return getNullableString("solutionSchemaPropertyGroup_jsonConfig");
    }

    /**
     * Returns the stored group pointer map, the one written by setSchemaPropertiesGroup.
     */
    public Map<String, Object> getSchemaPropertyGroup() {
        return getAsMap("solutionSchemaPropertyGroup_group");
    }

    protected void setInclusion(PropertyGroupInclusion inclusion) {
        nonNullPut("solutionSchemaPropertyGroup_inclusion", inclusion.name());
    }

    /**
     * Points at the solution by its id and its generated description, for example "S -> MB:
     * m_Ext1: __sver:3", not by its name.
     */
    public void setModelConfiguration(Solution solution) {
        nonNullPut("solutionSchemaPropertyGroup_schema",
                DataTypeRegistry.idValueMap(solution.getId(), solution.getDescription()));
    }

    /**
     * Stores the group pointer first, then copies the group's nullable default JSON into
     * jsonConfig as the starting configuration.
     */
    protected void setSchemaPropertiesGroup(SchemaPropertiesGroupRF group) {
        nonNullPut("solutionSchemaPropertyGroup_group",
                DataTypeRegistry.idValueMap(group.getId(), group.getGroupName()));
        nonNullPut("solutionSchemaPropertyGroup_jsonConfig",
                group.getJsonDefaultsDocument());

    }


}
