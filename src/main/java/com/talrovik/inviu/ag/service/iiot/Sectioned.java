/*
 * Exposes a record's section map, its id and a row view.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.inviu.ag.plugin.service.DataRecord;

import java.util.Map;

public interface Sectioned {
    public DataRecord asRowFacade();
    public Map<String, Object> getSection();

    String getSectionId();
}
