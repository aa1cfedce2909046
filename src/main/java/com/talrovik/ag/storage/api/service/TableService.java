package com.talrovik.ag.storage.api.service;

import com.talrovik.ag.storage.api.entity.Table;

import java.util.List;

/**
 * Lookups of table metadata.
 */
public interface TableService {

    /** Finds the table of a company's application by name, creating it when there is none. */
    Table getTableByCompanyAndAppIdAndName(String company, String appId, String tableName);

    Table getTableById(String tableId);

    List<Table> getTablesByCompanyAndAppId(String company, String appId);
}
