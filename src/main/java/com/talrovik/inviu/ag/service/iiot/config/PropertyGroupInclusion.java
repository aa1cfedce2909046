/*
 * Lists the inclusion modes that setInclusion stores by constant name.
 */
package com.talrovik.inviu.ag.service.iiot.config;

public enum PropertyGroupInclusion {
    Mandatory,
    Optional,
    Excluded,
    JSRuleBook;

    private PropertyGroupInclusion() {
    }
}
