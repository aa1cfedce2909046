/*
 * Wraps a configuration schema record and maps its version, Excel document name, resources schema
 * and translation keys to keys with the prefix "configurationSchema_" through the inherited
 * DataRecord helpers.
 */
package com.talrovik.inviu.ag.service.iiot.config;

import com.talrovik.inviu.ag.plugin.service.DataRecord;

import java.util.Map;

public class ConfigurationSchemaRF extends DataRecord {

    public ConfigurationSchemaRF(Map<String, Object> data) {
        super(data);
    }

    /**
     * Reads the version through getAsInteger, so it comes back as an Integer even though
     * setVersion takes a primitive int; Solution and SchemaPropertiesGroupRF use this value as the
     * display part of their pointers to the schema.
     */
    public Integer getVersion() {
        return getAsInteger("configurationSchema_version");
    }

    protected void setExcelDocumentName(String excelDocumentName) {
        nonNullPut("configurationSchema_excelDocumentName", excelDocumentName);
    }

    protected void setResourcesSchema(String resourcesSchema) {
        nonNullPut("configurationSchema_resourcesSchema", resourcesSchema);
    }

    protected void setTranslationKeys(String translationKeys) {
        nonNullPut("configurationSchema_translationKeys", translationKeys);
    }

    protected void setVersion(int version) {
        nonNullPut("configurationSchema_version", version);
    }
}
