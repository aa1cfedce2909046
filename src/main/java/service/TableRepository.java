package service;

import com.talrovik.ag.storage.api.entity.Table;

import java.util.List;

import storage.TableStore;

/**
 * Table documents of one database, read through its views. The store members of TableStore are the
 * lookups by company, app and name.
 */
public interface TableRepository extends TableStore {

    Table getTableByDbCompanyAppIdName(String dbName, String company, String appId, String name);

    String buildDocumentKey(String appId);

    Table getTableByCompanyAndAppIdAndName(String company, String appId, String name);

    List getTablesByCompanyAndAppId(String company, String appId);

    Table getTableById(String id);

    @Override
    default Table findOrCreateTable(String companyId, String appId, String tableName) {
        return getTableByCompanyAndAppIdAndName(companyId, appId, tableName);
    }

    @Override
    default List getTables(String companyId, String appId) {
        return getTablesByCompanyAndAppId(companyId, appId);
    }
}
