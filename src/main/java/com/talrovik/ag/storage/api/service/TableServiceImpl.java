/*
 * Checks that the key arguments are not null, throwing IllegalArgumentException, and then passes
 * each table lookup to the TableStore given at construction, whose result it returns unchanged.
 */
package com.talrovik.ag.storage.api.service;

import com.talrovik.ag.storage.api.entity.Table;

import java.util.List;

import storage.TableStore;

/**
 * @see TableService
 */
public class TableServiceImpl
        implements TableService {

    /**
     * Store shared by all three lookups; set once by the constructor and never replaced.
     */
    private final TableStore tableDao;

    public TableServiceImpl(final TableStore tableDao) {
        this.tableDao = tableDao;
    }

    /**
     * @inheritDoc
     */
    @Override
    public Table getTableByCompanyAndAppIdAndName(
            final String company,
            final String appId,
            final String tableName) {
        if (company == null) {
            throw new IllegalArgumentException("company is null");
        } else if (tableName == null) {
            throw new IllegalArgumentException("table name is null");
        }
        // Only company and tableName are checked here, so a null appId is passed to the store as
        // is.
        return this.tableDao.findOrCreateTable(company, appId, tableName);
    }

    /**
     * @inheritDoc
     */
    @Override
    public Table getTableById(final String tableId) {
        if (tableId == null) {
            throw new IllegalArgumentException("tableId is null");
        }
        return this.tableDao.getTableById(tableId);
    }

    /**
     * @inheritDoc
     */
    @Override
    public List<Table> getTablesByCompanyAndAppId(
            final String company,
            final String appId) {
        if (company == null) {
            throw new IllegalArgumentException("company is null");
        } else if (appId == null) {
            throw new IllegalArgumentException("appId name is null");
        }
        // Unlike the lookup by name, both company and appId must be non-null before the store is
        // queried.
        return this.tableDao.getTables(company, appId);
    }

}
