/*
 * Declares finding or creating a table by company, app and name, plus listing and lookup by id.
 */
package storage;

import com.talrovik.ag.storage.api.entity.Table;

import java.util.List;

public interface TableStore {
  public Table findOrCreateTable(String companyId, String appId, String tableName);

  public List getTables(String companyId, String appId);

  public Table getTableById(String tableId);
}
