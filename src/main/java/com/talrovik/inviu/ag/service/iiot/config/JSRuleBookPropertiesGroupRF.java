/*
 * Wraps a property group that belongs to a rule book, with keys prefixed
 * "jsRuleBookSchemaPropertyGroup_". The setters record a pointer to the rule book, the group's
 * name, type and permissions, its JSON schema, and its default and resource JSON documents. The
 * getters read back only the name, the schema and the defaults.
 * JSRulePropertyGroup.setSchemaPropertiesGroup reads the id, the group name and the defaults
 * document from this record.
 */
package com.talrovik.inviu.ag.service.iiot.config;

import com.talrovik.inviu.ag.plugin.service.DataRecord;

import java.util.Map;

import column.definition.DataTypeRegistry;

public class JSRuleBookPropertiesGroupRF extends DataRecord {

    public JSRuleBookPropertiesGroupRF(Map<String, Object> data) {
        super(data);
    }

    public String getGroupName() {
        return getNonNullableString("jsRuleBookSchemaPropertyGroup_groupName");
    }

    /**
     * This is the only getter here that uses getNullableString, so a group can have no default
     * JSON document while its name and schema are read as non-nullable.
     */
    public String getJsonDefaultsDocument() {
        return getNullableString("jsRuleBookSchemaPropertyGroup_defaultJsonConfig");
    }

    public String getJsonSchema() {
        return getNonNullableString("jsRuleBookSchemaPropertyGroup_jsonSchema");
    }

    /**
     * Stores a pointer built from the rule book's id and book name under
     * "jsRuleBookSchemaPropertyGroup_ruleBook".
     */
    protected void setConfigurationSchema(JSRuleBookSchemaRF ruleBook) {
        nonNullPut("jsRuleBookSchemaPropertyGroup_ruleBook",
                DataTypeRegistry.idValueMap(ruleBook.getId(), ruleBook.getBookName()));
    }

    protected void setGroupName(String groupName) {
        nonNullPut("jsRuleBookSchemaPropertyGroup_groupName", groupName);
    }

    /**
     * Permissions, type and the resource document are written under their own keys but have no
     * getter in this class.
     */
    protected void setGroupPermissions(String permissions) {
        nonNullPut("jsRuleBookSchemaPropertyGroup_permissions", permissions);
    }

    protected void setGroupType(String type) {
        nonNullPut("jsRuleBookSchemaPropertyGroup_type", type);
    }

    protected void setJsonDefaultsDocument(String jsonDefaultsDocument) {
        nonNullPut("jsRuleBookSchemaPropertyGroup_defaultJsonConfig", jsonDefaultsDocument);
    }

    protected void setJsonResourceDocument(String jsonResourceDocument) {
        nonNullPut("jsRuleBookSchemaPropertyGroup_jsonResourceDocument", jsonResourceDocument);
    }

    protected void setJsonSchema(String jsonSchema) {
        nonNullPut("jsRuleBookSchemaPropertyGroup_jsonSchema", jsonSchema);
    }


}
