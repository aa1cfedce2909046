package contract;

import com.talrovik.ag.storage.api.entity.Table;

/**
 * Table lookups the launcher needs beside com.talrovik's TableService.
 */
public interface TableServiceContract {

    Table getTableByDbCompanyAppIdName(String dbName, String company, String appId, String name);

    String buildDocumentKey(String tableName);

    String buildDocumentIdForTable(String tableName);

    Table getTableById(String docId);
}
