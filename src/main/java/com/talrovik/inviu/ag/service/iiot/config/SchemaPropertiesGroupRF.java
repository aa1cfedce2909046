/*
 * Wraps a property group attached to a configuration schema, with keys prefixed
 * "configurationSchemaPropertyGroup_". The setters store a pointer to the schema, the group's
 * name, type and permissions, its JSON schema, and its default and resource JSON documents.
 * SolutionPropertyGroup reads the id, the group name and the defaults from here when it links a
 * solution to this group.
 */
package com.talrovik.inviu.ag.service.iiot.config;

import com.talrovik.inviu.ag.plugin.service.DataRecord;

import java.util.Map;

import column.definition.DataTypeRegistry;

public class SchemaPropertiesGroupRF extends DataRecord {

    public SchemaPropertiesGroupRF(Map<String, Object> data) {
        super(data);
    }

    public String getGroupName() {
        return getNonNullableString("configurationSchemaPropertyGroup_groupName");
    }

    public String getGroupType() {
        return getNonNullableString("configurationSchemaPropertyGroup_type");
    }

    /**
     * The defaults document is read as nullable, while the name, type and schema are read as
     * non-nullable.
     */
    public String getJsonDefaultsDocument() {
        return getNullableString("configurationSchemaPropertyGroup_defaultJsonConfig");
    }

    public String getJsonSchema() {
        return getNonNullableString("configurationSchemaPropertyGroup_jsonSchema");
    }

    /**
     * The pointer is stored under the "_version" key and pairs the schema's id with its Integer
     * version, for example a schema at version 3 gives a map of its id and 3.
     */
    protected void setConfigurationSchema(ConfigurationSchemaRF schema) {
        nonNullPut("configurationSchemaPropertyGroup_version",
                DataTypeRegistry.idValueMap(schema.getId(), schema.getVersion()));
    }

    protected void setGroupName(String groupName) {
        nonNullPut("configurationSchemaPropertyGroup_groupName", groupName);
    }

    /**
     * Permissions and the resource document are written but have no getter in this class.
     */
    protected void setGroupPermissions(String permissions) {
        nonNullPut("configurationSchemaPropertyGroup_permissions", permissions);
    }

    protected void setGroupType(String type) {
        nonNullPut("configurationSchemaPropertyGroup_type", type);
    }

    protected void setJsonDefaultsDocument(String jsonDefaultsDocument) {
        nonNullPut("configurationSchemaPropertyGroup_defaultJsonConfig", jsonDefaultsDocument);
    }

    protected void setJsonResourceDocument(String jsonResourceDocument) {
        nonNullPut("configurationSchemaPropertyGroup_jsonResourceDocument", jsonResourceDocument);
    }

    protected void setJsonSchema(String jsonSchema) {
        nonNullPut("configurationSchemaPropertyGroup_jsonSchema", jsonSchema);
    }


}
