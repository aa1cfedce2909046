/*
 * Resolves Table definitions stored as documents in Couchbase Lite databases, either by a map-only
 * view query on a compound company/app/name key or directly by document id, and builds the
 * "__"-joined keys used to name databases and documents. Lookups check the static tableCache
 * first, then open a database through the DatabaseManager, make sure the view exists and run the
 * query. The single-table lookups use only the first row. A row whose value is a String is
 * resolved by reading the whole document, while a map value is turned into a Table by writing it
 * to JSON and reading it back with the application's shared object mapper. The single-table
 * lookups store what they find in tableCache, which every instance shares.
 */
package app.lanrinex;

import app.log.AppLogger;
import app.util2.SyncConstants;
import app.views.DatabaseManager;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.internal.RevisionInternal;
import com.talrovik.ag.storage.api.entity.Table;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.storage.StorageManager;
import com.obrolio.widgets.GnLogin;
import util.FileNames;
import service.TableRepository;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CouchbaseTableService implements TableRepository {

    /**
     * Shared by every instance and keyed two ways: "company_appId_name" (single underscores) by
     * the name lookups, and the table id by getTableById. Nothing in this class removes entries,
     * so a cached Table keeps being returned unless other code changes the map.
     */
    public static HashMap tableCache = new HashMap();
    private static final String logTag = "CouchbaseTableService";
    private DatabaseManager databaseProvider;
    /**
     * Set once by the constructor. It names the database opened by getTablesByCompanyAndAppId and
     * getTableById, and it is the middle segment of buildDocumentKey.
     */
    private String appId;

    public CouchbaseTableService(String appId, DatabaseManager databaseProvider) {
        this.databaseProvider = databaseProvider;
        this.appId = appId;
    }

    /**
     * Returns the second "__"-separated segment, e.g. "acme__shop__orders" gives "shop". A null
     * key returns null. A key with no "__" makes the index 1 access throw, which is caught and
     * printed, so null is returned then too.
     */
    public static String extractAppIdFromKey(String key) {
        try {
            if (key != null)
                return key.split("__")[1];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Joins company and a sanitized appId with "__", and a null appId returns null. The company
     * "IIoTDevicesMngTool" is handled first and yields three segments with the raw appId, e.g.
     * appId "x1" gives "mainUser__IIoTDevicesMngTool__x1". A null company falls back to the
     * current app's id.
     */
    public static String buildDbKey(String company, String appId) {

        // Stays null when appId is null, which is what the final return hands back.
        String normalizedAppId = null;
        if (appId != null) {

            if (company != null && company.equals("IIoTDevicesMngTool"))
                return "mainUser" + "__" + company + "__" + appId;

            normalizedAppId = FileNames.sanitize(appId);
            // Sanitized ids longer than 120 characters are replaced by FileNames.generateName(),
            // so the key then no longer carries the appId.
            if (normalizedAppId.length() > 120)
                normalizedAppId = FileNames.generateName();

            if (company == null)
                company = ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId();

            return company + "__" + normalizedAppId;
        }


        return normalizedAppId;
    }

    @Override
    public Table getTableByDbCompanyAppIdName(String dbName, String company, String appId, String name) {

        long startTime = System.currentTimeMillis();

        AppLogger.log(AppLogger.LogGroup.DATABASE, logTag, "getTableByDbCompanyAppIdName");

        if (tableCache.containsKey(company + "_" + appId + "_" + name)) {
            AppLogger.log(AppLogger.LogGroup.SPEED, logTag, "getTableByDbCompanyAppIdName END FAST: " + ((System.currentTimeMillis() - startTime) / (1000.0)));
            return (Table) tableCache.get(company + "_" + appId + "_" + name);
        }

        Database database = databaseProvider.openDatabase(dbName);

        // Makes sure the view is defined in dbName before getView below fetches it for querying.
        StorageManager.getInstance().getViewManager().ensureView(dbName, SyncConstants.couchDbTable + "/by_company_and_app_id_and_name");

        // The query key is built from company, appId and name and is matched against the keys the
        // view emits.
        List keys = ViewQueryExecutor.keyList(company, appId, name);
        Query query = database.getView(SyncConstants.couchDbTable + "/by_company_and_app_id_and_name").createQuery();
        // Map-only, so rows are the emitted entries with no reduce step applied.
        query.setMapOnly(true);
        query.setKeys(keys);

        Table table = null;

        try {
            QueryEnumerator result = query.run();

            if (result.getCount() > 0) {
                // A String value carries no table data, so the full document named by the row's id
                // is read. Otherwise the value is a property map that is converted to a Table
                // through JSON.
                if (result.getRow(0).getValue() instanceof String) {
                    table = loadTableFromDatabase(database, result.getRow(0).getDocumentId());
                } else {
                    Map<String, Object> rowValues = new LinkedHashMap<String, Object>();
                    rowValues.putAll((Map) result.getRow(0).getValue());
                    String json = ObrolioLauncherApplication.objectMapper.writeValueAsString(rowValues);
                    table = ObrolioLauncherApplication.objectMapper.readValue(json, Table.class);
                }

                // The presence check uses the loaded table's own name, but the entry is stored
                // under the requested name. When both names match, an existing entry is left in
                // place.
                if (table != null)
                    if (!tableCache.containsKey(company + "_" + appId + "_" + table.getName()))
                        tableCache.put(company + "_" + appId + "_" + name, table);
            }

        } catch (CouchbaseLiteException | IOException e) {
            e.printStackTrace();
        }

        // Elapsed milliseconds divided by 1000.0 are logged as seconds, e.g. 250 ms is logged as
        // 0.25.
        AppLogger.log(AppLogger.LogGroup.SPEED, logTag, "getTableByDbCompanyAppIdName END: " + ((System.currentTimeMillis() - startTime) / (1000.0)));
        return table;
    }

    @Override
    public String buildDocumentKey(String appId) {

        String normalizedAppId = FileNames.sanitize(appId);

        // Same 120-character cap as buildDbKey.
        if (normalizedAppId.length() > 120)
            normalizedAppId = FileNames.generateName();

        StringBuilder id = new StringBuilder();
        id.append(GnLogin.loggedInUser.getCompany())
                .append("__")
                .append(this.appId)
                .append("__")
                .append(normalizedAppId);

        return id.toString();
    }

    @Override
    public Table getTableByCompanyAndAppIdAndName(String company, String appId, String name) {

        long startTime = System.currentTimeMillis();

        AppLogger.log(AppLogger.LogGroup.DATABASE, logTag, "getTableByCompanyAndAppIdAndName");

        if (tableCache.containsKey(company + "_" + appId + "_" + name)) {
            AppLogger.log(AppLogger.LogGroup.SPEED, logTag, "getTableByCompanyAndAppIdAndName END FAST: " + ((System.currentTimeMillis() - startTime) / (1000.0)));
            return (Table) tableCache.get(company + "_" + appId + "_" + name);
        }

        Database database = null;
        List keys = null;

        // default app templates live in the system database, other obrolio_ templates under "resource"
        if (name.equals("obrolio_$defaultApp")) {
            // This case is tested before the startsWith branch because "obrolio_$defaultApp" also
            // starts with "obrolio_".
            database = databaseProvider.openDatabase("system");
            StorageManager.getInstance().getViewManager().ensureView("system", SyncConstants.couchDbTable + "/by_company_and_app_id_and_name");
            keys = ViewQueryExecutor.keyList(company, "resource", name);
        } else if (name.startsWith("obrolio_")) {
            // Other obrolio_ tables are looked up in the app's own database, still under the
            // "resource" app id in the query key.
            database = databaseProvider.openDatabase(appId);
            StorageManager.getInstance().getViewManager().ensureView(appId, SyncConstants.couchDbTable + "/by_company_and_app_id_and_name");
            keys = ViewQueryExecutor.keyList(company, "resource", name);
        } else {
            database = databaseProvider.openDatabase(appId);
            StorageManager.getInstance().getViewManager().ensureView(appId, SyncConstants.couchDbTable + "/by_company_and_app_id_and_name");
            keys = ViewQueryExecutor.keyList(company, appId, name);
        }
        Query query = database.getView(SyncConstants.couchDbTable + "/by_company_and_app_id_and_name").createQuery();
        query.setMapOnly(true);
        query.setKeys(keys);

        Table table = null;

        try {
            QueryEnumerator result = query.run();

            if (result.getCount() > 0) {
                // Row handling and the caching rule match getTableByDbCompanyAppIdName.
                if (result.getRow(0).getValue() instanceof String) {
                    table = loadTableFromDatabase(database, result.getRow(0).getDocumentId());
                } else {
                    Map<String, Object> rowValues = new LinkedHashMap<String, Object>();
                    rowValues.putAll((Map) result.getRow(0).getValue());
                    String json = ObrolioLauncherApplication.objectMapper.writeValueAsString(rowValues);
                    table = ObrolioLauncherApplication.objectMapper.readValue(json, Table.class);
                }
                if (table != null)
                    if (!tableCache.containsKey(company + "_" + appId + "_" + table.getName()))
                        tableCache.put(company + "_" + appId + "_" + name, table);

            }

        } catch (CouchbaseLiteException | IOException e) {
            e.printStackTrace();
        }

        AppLogger.log(AppLogger.LogGroup.SPEED, logTag, "getTableByCompanyAndAppIdAndName END: " + ((System.currentTimeMillis() - startTime) / (1000.0)));
        return table;
    }

    @Override
    public List getTablesByCompanyAndAppId(String company, String unused_App) {

        AppLogger.log(AppLogger.LogGroup.DATABASE, logTag, "getTablesByCompanyAndAppId: " + company + " , appId: " + appId);
        List<Table> result = new ArrayList<>();
        Database database = databaseProvider.openDatabase(appId);
        AppLogger.log(AppLogger.LogGroup.DATABASE, logTag, "getTablesByCompanyAndAppIdDB: " + database.getName());

        StorageManager.getInstance().getViewManager().ensureView(appId, SyncConstants.couchDbTable + "/by_company_and_appId");
        Query query = database.getView(SyncConstants.couchDbTable + "/by_company_and_appId").createQuery();
        query.setMapOnly(true);
        query.setKeys(ViewQueryExecutor.keyList(company, appId));
        AppLogger.log(AppLogger.LogGroup.DATABASE, logTag, "getTablesByCompanyAndAppIdKeys: " + query.getKeys());

        try {
            AppLogger.log(AppLogger.LogGroup.DATABASE, logTag, "getTablesByCompanyAndAppIdPreQuery: " + company + " , db: " + query.getDatabase().getName());
            Iterator it = query.run();
            AppLogger.log(AppLogger.LogGroup.DATABASE, logTag, "getTablesByCompanyAndAppIdPostQuery: " + company + " , db: " + query.getDatabase().getName());

            while (it.hasNext()) {
                Table table = null;
                QueryRow row = (QueryRow) it.next();
                if (row != null)
                    AppLogger.log(AppLogger.LogGroup.DATABASE, logTag, "getTablesByCompanyAndAppIdRow" + row.toString());
                else
                    AppLogger.log(AppLogger.LogGroup.DATABASE, logTag, "getTablesByCompanyAndAppIdRowNotFound");

                if (row.getValue() instanceof String) {
                    // String rows go through getTableById rather than loadTableFromDatabase.
                    // getTableById checks tableCache first and caches what it reads.
                    table = getTableById(row.getDocumentId());
                    if (table != null)
                        AppLogger.log(AppLogger.LogGroup.DATABASE, logTag, "getTablesByCompanyAndAppIdTableInstanceOfString" + table.getId());
                    else
                        AppLogger.log(AppLogger.LogGroup.DATABASE, logTag, "getTablesByCompanyAndAppIdTableInstanceOfStringNotFound");
                } else {
                    Map<String, Object> rowValues = new LinkedHashMap<String, Object>();
                    rowValues.putAll((Map)row.getValue());
                    String json = ObrolioLauncherApplication.objectMapper.writeValueAsString(rowValues);
                    if (json != null)
                        AppLogger.log(AppLogger.LogGroup.DATABASE, logTag, "getTablesByCompanyAndAppIdInViuMapper" + json);
                    else
                        AppLogger.log(AppLogger.LogGroup.DATABASE, logTag, "getTablesByCompanyAndAppIdInViuMapperNotFound");
                    table = ObrolioLauncherApplication.objectMapper.readValue(json, Table.class);
                }

                if (table != null)
                    AppLogger.log(AppLogger.LogGroup.DATABASE, logTag, "getTablesByCompanyAndAppIdTableFoundByQuery: " + table.getId());
                else
                    AppLogger.log(AppLogger.LogGroup.DATABASE, logTag, "getTablesByCompanyAndAppIdTableNotFoundByQuery");

                // Rows that resolve to null are skipped, so the list never holds null.
                if (table != null) {
                    AppLogger.log(AppLogger.LogGroup.DATABASE, logTag, "getTablesByCompanyAndAppIdTableAddFromQueryToResult: " + table.getId());
                    result.add(table);
                }

            }
        } catch (CouchbaseLiteException | IOException e) {
            e.printStackTrace();
        }
        AppLogger.log(AppLogger.LogGroup.DATABASE, logTag, "getTablesByCompanyAndAppId Returning tables: " + result.toString());
        return result;
    }

    /**
     * Reads the document and converts its properties to a Table through a JSON round trip,
     * returning null if the document does not exist. Unlike the public lookups it neither caches
     * nor catches, so an IOException reaches the calling method, which prints it.
     */
    private Table loadTableFromDatabase(Database database, String id) throws IOException {
        RevisionInternal doc = database.getDocument(id, null, true);
        if (doc == null) {
            AppLogger.log(AppLogger.LogGroup.DATABASE, logTag, "Table not found: " + id);
            return null;
        }
        Map<String, Object> rowValues = new LinkedHashMap<String, Object>();
        rowValues.putAll(doc.getProperties());
        String json = ObrolioLauncherApplication.objectMapper.writeValueAsString(rowValues);
        return ObrolioLauncherApplication.objectMapper.readValue(json, Table.class);
    }

    @Override
    public Table getTableById(String id) {

        if (tableCache.containsKey(id))
            return (Table) tableCache.get(id);
        Database database = databaseProvider.openDatabase(appId);
        RevisionInternal doc = database.getDocument(id, null, true);
        if (doc == null) {
            AppLogger.log(AppLogger.LogGroup.DATABASE, logTag, "Table not found: " + id);
            return null;
        }

        Table table = null;
        Map<String, Object> rowValues = new LinkedHashMap<String, Object>();
        rowValues.putAll(doc.getProperties());
        try {
            String json = ObrolioLauncherApplication.objectMapper.writeValueAsString(rowValues);
            table = ObrolioLauncherApplication.objectMapper.readValue(json, Table.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The entry is stored under the table's own id. When that equals the requested id, later
        // calls return the cached Table without opening the database.
        if (table != null)
            if (!tableCache.containsKey(id))
                tableCache.put(table.getId(), table);

        return table;

    }
}
