/*
 * Wraps a rule book record whose name, Excel document name, resources schema and translation keys
 * are kept under keys prefixed "jsRuleBookSchema_". JSRule and JSRuleBookPropertiesGroupRF read
 * its id and its book name to build their pointers to it.
 */
package com.talrovik.inviu.ag.service.iiot.config;

import com.talrovik.inviu.ag.plugin.service.DataRecord;

import java.util.Map;

public class JSRuleBookSchemaRF extends DataRecord {

    public JSRuleBookSchemaRF(Map<String, Object> data) {
        super(data);
    }

    /**
     * The book name is stored under "jsRuleBookSchema_ruleBook", the same key that setBookName
     * writes.
     */
    public String getBookName() {
        return getNonNullableString("jsRuleBookSchema_ruleBook");
    }

    protected void setBookName(String bookName) {
        nonNullPut("jsRuleBookSchema_ruleBook", bookName);
    }

    protected void setExcelDocumentName(String excelDocumentName) {
        nonNullPut("jsRuleBookSchema_excelDocumentName", excelDocumentName);
    }

    protected void setResourcesSchema(String resourcesSchema) {
        nonNullPut("jsRuleBookSchema_resourcesSchema", resourcesSchema);
    }

    protected void setTranslationKeys(String translationKeys) {
        nonNullPut("jsRuleBookSchema_translationKeys", translationKeys);
    }
}
