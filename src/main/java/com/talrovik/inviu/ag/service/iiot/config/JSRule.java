/*
 * Builds and reads rule records keyed with the prefix "jsRule_". The second constructor starts
 * from an empty HashMap and fills in a pointer to the owning rule book, the rule name, an active
 * status and a generated description. JSRulePropertyGroup later reads the id and the description
 * to point back at a rule.
 */
package com.talrovik.inviu.ag.service.iiot.config;

import com.talrovik.inviu.ag.plugin.service.DataRecord;

import java.util.HashMap;
import java.util.Map;

import column.definition.DataTypeRegistry;

@SuppressWarnings("unused")
public class JSRule extends DataRecord {

    public JSRule(Map<String, Object> data) {
        super(data);
    }

    private void setDescription(String description) {
        nonNullPut("jsRule_description", description);
    }

    /**
     * Despite its name, this stores a pointer to the rule book, not a version: the map from
     * DataTypeRegistry.idValueMap pairs the book's id with its book name.
     */
    private void setSchemaVersion(JSRuleBookSchemaRF ruleBook) {
        nonNullPut("jsRule_ruleBook", DataTypeRegistry.idValueMap(ruleBook.getId(), ruleBook.getBookName()));
    }

    private void setStatus(boolean status) {
        nonNullPut("jsRule_status", status);
    }

    public String getDescription() {
        return getNonNullableString("jsRule_description");
    }

    /**
     * Shares the "jsRule_ruleName" key with setRuleName, so a value written there comes back
     * through this method.
     */
    public String getRuleName() {
        return getNonNullableString("jsRule_ruleName");
    }

    public void setRuleName(String ruleName) {
        nonNullPut("jsRule_ruleName", ruleName);
    }


    /**
     * The rule book has to be usable here, because both its id and its book name are read.
     * Example: rule "r1" in book "main" gets status true and the description "r1 -> rbk:main".
     */
    public JSRule(JSRuleBookSchemaRF ruleBook, String ruleName) {
        this(new HashMap<>());
        setSchemaVersion(ruleBook);
        setRuleName(ruleName);
        setStatus(true);
        setDescription(new StringBuffer()
                .append(ruleName)
                .append(" -> ")
                .append("rbk:").append(ruleBook.getBookName())
                .toString());
    }
}
