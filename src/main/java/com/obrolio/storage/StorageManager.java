package com.obrolio.storage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.couchbase.lite.Database;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.MediaAddress;
import com.obrolio.entities.QuerySchema;
import com.obrolio.entities.Variable;
import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtMedia;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtStatus;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.entities.datatypes.DtTime;
import com.obrolio.receivers.BroadcastedIntentEventListener;
import com.obrolio.receivers.BroadcastsIntentHandler;
import com.obrolio.receivers.IntentBroadcastReceiverGateway;
import com.talrovik.ag.storage.api.entity.AbstractAgDocument;
import com.talrovik.ag.storage.api.entity.AgUser;
import com.talrovik.ag.storage.api.entity.NamedInputStream;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.api.forms.QueryType;
import com.talrovik.ag.storage.api.service.FileServiceImpl;

import app.lanrinex.AttachmentStore;
import app.lanrinex.CommandRequestService;
import app.lanrinex.ConfigurationSetRepository;
import app.lanrinex.ConfigurationTypeService;
import app.lanrinex.CouchEntryRepository;
import app.lanrinex.CouchbaseRequestDao;
import app.lanrinex.CouchbaseTableService;
import app.lanrinex.FileContainerStore;
import app.lanrinex.PermissiveTableFilter;
import app.lanrinex.TableServiceDelegate;
import app.lanrinex.TimedEntryService;
import app.lanrinex.TranslationResourceLoader;
import app.lanrinex.ViewQueryExecutor;
import app.log.AppLogger;
import app.replication.ReplicationManager;
import app.stream.FileSource;
import app.table.compute.ComputedColumnFiller;
import app.util2.BitmapUtils;
import app.util2.FileUtils2;
import app.views.DatabaseManager;
import app.views.ReplicatorRegistry;
import service.TranslationService;

import java.io.File;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The storage hub: holds the screen the program runs in, opens the Couchbase Lite databases through
 * one DatabaseManager, and creates per app (database) the repositories and services of app.lanrinex
 * that read and write entries, tables, requests, attachments and files. Row writes go through the
 * request service (modification requests applied by CouchbaseRequestDao); inside a transaction they
 * are queued in a TransactionQueue and committed together.
 */
public class StorageManager {

    private static final String TAG = "StorageManager";

    private static StorageManager instance;

    private static AgUser agUser;

    /** The activity (or, before one exists, the context) the program runs in. */
    private Context context;

    /** Density bucket name of the screen ("hdpi", ...), read by the resource lookups. */
    public String screenDensity;

    private DatabaseManager databaseManager;

    private ReplicationManager replicationManager;

    private final ReplicationControl replication = new ReplicationControl();

    private final AppRegistry appRegistry = new AppRegistry();

    private final RelationRegistry relationRegistry = new RelationRegistry();

    private TranslationService translationService;

    private final Map<String, AppStorage> stores = new HashMap<>();

    private HashMap<String, Variable> variables = new HashMap<>();

    /** Tables of the current app by name, filled by loadTables. */
    private final Map<String, Table> tables = new HashMap<>();

    private Map queryViews;

    private TransactionQueue activeTransaction;

    private boolean inTransaction;

    private StorageManager(Context context) {
        this.context = context;
        if (context != null && context.getResources() != null) {
            screenDensity = densityName(context.getResources().getDisplayMetrics().densityDpi);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Instance and context

    public static synchronized StorageManager getInstance() {
        if (instance == null) {
            instance = new StorageManager(ObrolioLauncherApplication.activeInstance);
        }
        return instance;
    }

    public static StorageManager getManager() {
        return getInstance();
    }

    /** Creates the hub for a context, or hands it the new context. */
    public static synchronized StorageManager initialize(Context context) {
        if (instance == null) {
            instance = new StorageManager(context);
        } else {
            instance.attach(context);
        }
        return instance;
    }

    public static StorageManager init(Context context) {
        return initialize(context);
    }

    /** The activity now shown becomes the context of the hub. */
    public static void setActivity(Activity activity) {
        initialize(activity);
    }

    public void setCurrentActivity(Context activity) {
        attach(activity);
    }

    public void attach(Context context) {
        this.context = context;
        if (context != null && context.getResources() != null) {
            screenDensity = densityName(context.getResources().getDisplayMetrics().densityDpi);
        }
    }

    public Context getContext() {
        return context;
    }

    public Context getCurrentContext() {
        return context;
    }

    public Context getCurrentActivity() {
        return context;
    }

    public Context getActivity() {
        return context;
    }

    public Context getActiveActivity() {
        return context;
    }

    public Context getStorage() {
        return context;
    }

    public static void setAgUser(AgUser user) {
        agUser = user;
    }

    private static String densityName(int dpi) {
        if (dpi <= 120) return "ldpi";
        if (dpi <= 160) return "mdpi";
        if (dpi <= 240) return "hdpi";
        if (dpi <= 320) return "xhdpi";
        if (dpi <= 480) return "xxhdpi";
        return "xxxhdpi";
    }

    // ---------------------------------------------------------------------------------------
    // Databases

    public synchronized DatabaseManager getDatabaseManager() {
        if (databaseManager == null) {
            databaseManager = new DatabaseManager();
        }
        return databaseManager;
    }

    public DatabaseManager getDatabaseHelper() {
        return getDatabaseManager();
    }

    public DatabaseManager getDatabases() {
        return getDatabaseManager();
    }

    public DatabaseManager getDatabaseProvider() {
        return getDatabaseManager();
    }

    public DatabaseManager getViewManager() {
        return getDatabaseManager();
    }

    public DatabaseManager getViews() {
        return getDatabaseManager();
    }

    /**
     * Drops the per-app services and the cached tables, so both are built again against the
     * reopened databases on their next use.
     */
    public synchronized void reinitialize() {
        stores.clear();
        tables.clear();
    }

    private static String currentAppId() {
        return ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId();
    }

    /** The services of one app database ("system" or an app id), created on first use. */
    public synchronized AppStorage getAppStorage(String appId) {
        if (appId == null) appId = currentAppId();
        AppStorage store = stores.get(appId);
        if (store == null) {
            store = new AppStorage(appId, getDatabaseManager());
            stores.put(appId, store);
        }
        return store;
    }

    public AppStorage getAppStorage() {
        return getAppStorage(currentAppId());
    }

    public AppStorage getDataStore() {
        return getAppStorage(currentAppId());
    }

    public CouchEntryRepository getDataStore(String appId) {
        return getAppStorage(appId).entryRepository;
    }

    public CouchbaseTableService getTableRepository(String appId) {
        return getAppStorage(appId).tableService;
    }

    public TableServiceDelegate getTableService(String appId) {
        return getAppStorage(appId).tableServiceDelegate;
    }

    public CouchbaseTableService getAppSchema(String appId) {
        return getAppStorage(appId).tableService;
    }

    public CouchbaseTableService getAppData(String appId) {
        return getAppStorage(appId).tableService;
    }

    public CouchbaseTableService getMetadataStore(String appId) {
        return getAppStorage(appId).tableService;
    }

    public ViewQueryExecutor getQueryHelper(String appId) {
        return getAppStorage(appId).queryExecutor;
    }

    public CommandRequestService getReportManager(String appId) {
        return getAppStorage(appId).requestService;
    }

    public ConfigurationSetRepository getConfigurationSetRepository() {
        return getAppStorage("system").configurationSetRepository;
    }

    public ConfigurationTypeService getConfigurationRepository(String appId) {
        return getAppStorage(appId).configurationTypeService;
    }

    /**
     * The id of a table of an app named in configuration.xml (by name, or already by id), or null
     * when the app has no such table.
     */
    public String getMappedTable(String appId, String table) {
        String company = agUser != null ? agUser.getCompany() : "mainUser";
        CouchbaseTableService tableService = getTableRepository(appId);
        Table byName = tableService.getTableByCompanyAndAppIdAndName(company, appId, table);
        if (byName != null) return byName.getId();
        Table byId = tableService.getTableById(table);
        return byId == null ? null : byId.getId();
    }

    // ---------------------------------------------------------------------------------------
    // Replication

    public synchronized ReplicationManager getReplicationManager() {
        if (replicationManager == null) {
            replicationManager = new ReplicationManager(getDatabaseManager());
        }
        return replicationManager;
    }

    public ReplicationControl getReplication() {
        return replication;
    }

    public ReplicationControl getReplicator() {
        return replication;
    }

    /** Starts the continuous data pull of the current app. */
    public void startContinuousReplication() {
        String appId = currentAppId();
        getReplicationManager().startContinuousDataPull(getDatabaseManager().openDatabase(appId), appId);
    }

    public AppRegistry getAppRegistry() {
        return appRegistry;
    }

    public RelationRegistry getRelationRegistry() {
        return relationRegistry;
    }

    public synchronized TranslationService getExtraStore() {
        if (translationService == null) {
            translationService = new TranslationResourceLoader();
        }
        return translationService;
    }

    public TranslationService getResourceRepository() {
        return getExtraStore();
    }

    // ---------------------------------------------------------------------------------------
    // Variables and query definitions

    public HashMap<String, Variable> getVariables() {
        return variables;
    }

    /** Reads the variables of the current app and puts back their persisted data. */
    public void loadVariables() {
        Map<String, Variable> loaded = VariableStore.loadVariables();
        variables.clear();
        if (loaded != null) {
            variables.putAll(loaded);
            VariableStore.ensureVariablePersistence(currentAppId());
            VariableStore.restoreVariableData();
        }
    }

    /** The query definition (queries.xml) of that name, or null. */
    public QuerySchema getDictionary(String name) {
        if (name == null) return null;
        if (queryViews == null) {
            queryViews = QueryViewLoader.loadQueryViews();
        }
        return queryViews == null ? null : (QuerySchema) queryViews.get(name);
    }

    // ---------------------------------------------------------------------------------------
    // Tables

    /** Reads the tables of the current app (by the logged-in user's company) into the name cache. */
    public synchronized void loadTables() {
        tables.clear();
        queryViews = null;
        String appId = currentAppId();
        // the launcher's own app ("$defaultApp") has no app database, as it has no variables
        if ("$defaultApp".equals(appId)) return;
        String company = agUser != null ? agUser.getCompany() : null;
        try {
            List list = getTableRepository(appId).getTablesByCompanyAndAppId(company, appId);
            if (list != null) {
                for (Object o : list) {
                    Table table = (Table) o;
                    tables.put(table.getName(), table);
                }
            }
        } catch (Exception e) {
            AppLogger.log(AppLogger.LogGroup.DATABASE, TAG, "loadTables failed: " + e);
        }
    }

    /** A table of the current app by name; looked up in the database when it is not cached. */
    public Table getTable(String name) {
        if (name == null) return null;
        Table table = tables.get(name);
        if (table == null) {
            String company = agUser != null ? agUser.getCompany() : "mainUser";
            table = getTableRepository(currentAppId()).getTableByCompanyAndAppIdAndName(company, currentAppId(), name);
            if (table != null) tables.put(name, table);
        }
        return table;
    }

    public static String getTableId(String name) {
        Table table = getInstance().getTable(name);
        return table == null ? null : table.getId();
    }

    /** The first view key of a table's rows: its id. */
    public String getTableKey(String name) {
        return getTableId(name);
    }

    /** A table by id, else by name. */
    public AbstractAgDocument getDocument(String idOrName) {
        Table table = getTableRepository(currentAppId()).getTableById(idOrName);
        return table != null ? table : getTable(idOrName);
    }

    public AbstractAgDocument findDocument(String idOrName) {
        return getDocument(idOrName);
    }

    /** The database (app id) a table lives in: the current app's. */
    public static String getDatabaseName(String tableName) {
        return currentAppId();
    }

    public static Database getLocalDatabase(String tableName) {
        return getInstance().getDatabaseManager().openDatabase(getDatabaseName(tableName));
    }

    /** Drops a table from the name cache, so the next use reads it again. */
    public static void releaseTable(String tableName) {
        getInstance().tables.remove(tableName);
    }

    // ---------------------------------------------------------------------------------------
    // Queries

    public DtRows queryRows(String viewName, String tableName, List startKeys, List endKeys, QueryType type, int limit, int offset, String mode, String columns) {
        return getQueryHelper(currentAppId()).queryRows(viewName, startKeys, endKeys, type, limit, offset, mode, columns);
    }

    public DtRows query(String viewName, String tableName, List startKeys, List endKeys, QueryType type, int limit, int offset, String mode, String columns) {
        return queryRows(viewName, tableName, startKeys, endKeys, type, limit, offset, mode, columns);
    }

    /** The rows of those document ids. */
    public DtRows loadRows(List ids, String tableName, String request, String table, QueryType type, String columns) {
        Database db = getDatabaseManager().openDatabase(currentAppId());
        return ViewQueryExecutor.rowsFromDocIds(db, new HashSet(ids), type, columns);
    }

    // ---------------------------------------------------------------------------------------
    // Writes

    public boolean isInTransaction() {
        return inTransaction;
    }

    public boolean isTransactionStarted() {
        return inTransaction;
    }

    /** Starts (true) or ends (false) collecting writes into one transaction queue. */
    public void setTransactionActive(boolean active) {
        inTransaction = active;
        activeTransaction = active ? new TransactionQueue() : null;
    }

    public void setTransactionMode(boolean active) {
        setTransactionActive(active);
    }

    public void setInTransaction(boolean active) {
        setTransactionActive(active);
    }

    public TransactionQueue getActiveTransaction() {
        return activeTransaction;
    }

    /** Converts row values (GnValues) into the values an entry stores. */
    static Map<String, Object> toEntryValues(Map row) {
        Map<String, Object> values = new HashMap<>();
        for (Object o : row.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            Object v = e.getValue();
            if (v instanceof GnValue) {
                v = toStoredValue((GnValue) v);
            }
            values.put(String.valueOf(e.getKey()), v);
        }
        return values;
    }

    /**
     * The stored form of a value, as ViewQueryExecutor.toGnValue reads it back: text, number,
     * boolean and milliseconds as plain values, a pointer as {id, value, original}, media as the
     * list of their files, other types as their JSON object.
     */
    static Object toStoredValue(GnValue value) {
        if (value instanceof DtText) return ((DtText) value).getText();
        if (value instanceof DtNumber) return ((DtNumber) value).getNumber();
        if (value instanceof DtStatus) return ((DtStatus) value).getStatus();
        if (value instanceof DtDateTime) return ((DtDateTime) value).getDateTime();
        if (value instanceof DtDate) return ((DtDate) value).getDate();
        if (value instanceof DtTime) return ((DtTime) value).getTime();
        if (value instanceof DtPointer) {
            DtPointer pointer = (DtPointer) value;
            Map<String, Object> stored = new HashMap<>();
            stored.put("id", pointer.getId() == null ? null : pointer.getId().getText());
            stored.put("value", pointer.getValue() == null ? null : toStoredValue(pointer.getValue()));
            stored.put("original", pointer.getOriginalValue() == null ? null : toStoredValue(pointer.getOriginalValue()));
            return stored;
        }
        if (value instanceof DtMedia) {
            // A stored file keeps its {id, ...}; a file taken in the app goes up with the row as
            // {timestamp, filename, uploadedBy, file} (EntryValidator.checkFile, FileServiceImpl.saveFiles).
            List<Object> files = new ArrayList<>();
            for (MediaAddress address : ((DtMedia) value).getMediaAddress()) {
                if (address.getFileInfo() != null && address.getFileInfo().getId() != null) {
                    files.add(ObrolioLauncherApplication.objectMapper.convertValue(address.getFileInfo(), Map.class));
                    continue;
                }
                File file = new File(FileUtils2.getPathFromUri(getInstance().getContext(), Uri.parse(address.getMediaAddress())));
                Map<String, Object> upload = new HashMap<>();
                upload.put("timestamp", System.currentTimeMillis());
                upload.put("filename", file.getName());
                upload.put("uploadedBy", agUser == null ? null : agUser.getUserName());
                upload.put("file", new FileSource(file));
                files.add(upload);
            }
            return files;
        }
        try {
            return ObrolioLauncherApplication.objectMapper.readValue(value.dtToJsonString(), Object.class);
        } catch (Exception e) {
            return value.toString();
        }
    }

    /** Writes a new row; inside a transaction it is queued instead. */
    public boolean insertRow(String tableName, Map row) {
        Table table = getTable(tableName);
        if (table == null) return false;
        if (inTransaction && activeTransaction != null) {
            activeTransaction.addTransaction(activeTransaction.new PendingTransaction(currentAppId(), tableName, table, row, null, agUser));
            return true;
        }
        return writeRow(currentAppId(), tableName, table, row, false);
    }

    /** Writes a DtRow to a table (by id or name) at once. */
    public boolean rawWrite(String tableIdOrName, DtRow row) {
        Table table = getTableRepository(currentAppId()).getTableById(tableIdOrName);
        if (table == null) table = getTable(tableIdOrName);
        if (table == null) return false;
        return writeRow(currentAppId(), table.getName(), table, row, false);
    }

    /** Creates an entry in a table of that database through a create request; no table, no entry. */
    public boolean writeRow(String databaseName, String tableName, Table table, Map row, boolean direct) {
        if (table == null) return false;
        try {
            Map<String, Object> values = toEntryValues(row);
            CommandRequestService service = getAppStorage(databaseName).requestService;
            return service.addEntry(table, values, agUser, service.getDevice()) != null;
        } catch (Exception e) {
            AppLogger.log(AppLogger.LogGroup.DATABASE, TAG, "writeRow failed: " + e);
            e.printStackTrace();
            return false;
        }
    }

    /** Updates the entry named by the row's "_id" through an update request. */
    public boolean updateRow(String databaseName, String tableName, Table table, Map row, boolean direct) {
        if (table == null) return false;
        try {
            Map<String, Object> values = toEntryValues(row);
            Object id = values.remove("_id");
            if (id == null) return false;
            CommandRequestService service = getAppStorage(databaseName).requestService;
            service.updateEntryValues(id.toString(), table.getId(), values, agUser, service.getDevice());
            return true;
        } catch (Exception e) {
            AppLogger.log(AppLogger.LogGroup.DATABASE, TAG, "updateRow failed: " + e);
            e.printStackTrace();
            return false;
        }
    }

    public boolean updateRow(String tableName, Map row) {
        Table table = getTable(tableName);
        if (inTransaction && activeTransaction != null && table != null) {
            Object id = row.get("_id");
            activeTransaction.addTransaction(activeTransaction.new PendingTransaction(currentAppId(), tableName, id == null ? null : String.valueOf(id), table, row, agUser));
            return true;
        }
        return updateRow(currentAppId(), tableName, table, row, false);
    }

    /**
     * Deletes an entry by id through a delete request; inside a transaction (and not run by the
     * queue itself) the delete is queued instead.
     */
    public boolean deleteRow(String databaseName, String rowId, boolean direct) {
        if (!direct && inTransaction && activeTransaction != null) {
            activeTransaction.addTransaction(activeTransaction.new PendingTransaction(databaseName, rowId));
            return true;
        }
        try {
            getAppStorage(databaseName).requestService.deleteEntryById(rowId, agUser);
            return true;
        } catch (Exception e) {
            AppLogger.log(AppLogger.LogGroup.DATABASE, TAG, "deleteRow failed: " + e);
            return false;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Numbers

    /** A number written with "." as decimal separator, in the separator of the current locale. */
    public String localizeNumber(String number) {
        if (number == null) return null;
        char sep = DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator();
        return number.replace('.', sep);
    }

    public String formatLocalNumber(String number) {
        return localizeNumber(number);
    }

    // ---------------------------------------------------------------------------------------

    /**
     * The services of one database: entries, tables, requests, attachments, file containers and
     * view queries, joined the way the request service needs them.
     */
    public static class AppStorage {
        final String appId;
        final DatabaseManager databaseManager;
        final AttachmentStore attachmentStore;
        final FileContainerStore fileStore;
        final CouchEntryRepository entryRepository;
        final CouchbaseTableService tableService;
        final TableServiceDelegate tableServiceDelegate;
        final CouchbaseRequestDao requestDao;
        final ViewQueryExecutor queryExecutor;
        final FileServiceImpl fileService;
        final TimedEntryService entryService;
        final CommandRequestService requestService;
        final ConfigurationSetRepository configurationSetRepository;
        final ConfigurationTypeService configurationTypeService;

        AppStorage(String appId, DatabaseManager databaseManager) {
            this.appId = appId;
            this.databaseManager = databaseManager;
            attachmentStore = new AttachmentStore(appId, databaseManager);
            fileStore = new FileContainerStore(appId, databaseManager, attachmentStore);
            entryRepository = new CouchEntryRepository(appId, databaseManager);
            tableService = new CouchbaseTableService(appId, databaseManager);
            tableServiceDelegate = new TableServiceDelegate(tableService);
            requestDao = new CouchbaseRequestDao(appId, databaseManager);
            queryExecutor = new ViewQueryExecutor(appId, databaseManager);
            fileService = new FileServiceImpl(fileStore, tableService, entryRepository, BitmapUtils.createImageTransformer());
            entryService = new TimedEntryService(entryRepository, fileService, tableService, new PermissiveTableFilter(), null, new ComputedColumnFiller());
            requestService = new CommandRequestService(requestDao, tableService, attachmentStore, entryService, fileService, appId);
            configurationSetRepository = new ConfigurationSetRepository(databaseManager, attachmentStore);
            configurationTypeService = new ConfigurationTypeService(configurationSetRepository);
        }

        /** Registers the views and push filter of the current app's databases. */
        public void initialize() {
            databaseManager.setUpAllDatabases();
        }

        public Database getDatabase(String appId) {
            return databaseManager.openDatabase(appId);
        }

        public DtRows queryView(String viewName, List keys) {
            return queryExecutor.queryViewByKeys(viewName, keys);
        }

        /** A stored file (file container) of an entry, through the file service. */
        public NamedInputStream getFileById(String entryId, String fileId) {
            return fileService.getFileById(entryId, fileId);
        }

        /** The id of the configuration set (zip) of an app, as the deployer takes it. */
        public String getConfigurationSet(String appName) {
            return configurationSetRepository.getConfigurationSetId(appName);
        }

        public String findApplication(String appName) {
            return getConfigurationSet(appName);
        }

        public String getFilePath(String appName) {
            return getConfigurationSet(appName);
        }
    }

    /** Starts, stops and locks the replication of the program, and installs apps. */
    public class ReplicationControl implements BroadcastedIntentEventListener {

        /** The apps whose configuration sets are being pulled for an install. */
        private final Set<String> installing = ConcurrentHashMap.newKeySet();

        public void initialize() {
            getReplicationManager();
        }

        /** Pushes may run again. */
        public void unlock() {
            getDatabaseManager().enabled = false;
        }

        /** No push, command or update-request replication starts while locked. */
        public void lock() {
            getDatabaseManager().enabled = true;
        }

        public void start() {
            getReplicationManager().refreshAllPulls();
            getReplicationManager().pushAll();
        }

        public void stop() {
            ReplicatorRegistry.getInstance().stopAll();
        }

        /** Pulls the updated configuration set of an installed app. */
        public void replicate(String appName) {
            getReplicationManager().startConfigurationUpdatePull(appName);
        }

        /** Installs an app: pulls its configuration set, which newBroadcastIntentArrived deploys once it has arrived. */
        public void replicateApp(String appName) {
            installing.add(appName);
            BroadcastsIntentHandler.getInstance().addBroadcastedIntentEventListener(this);
            getReplicationManager().startConfigurationPull(appName);
        }

        /**
         * The configuration set of an app being installed has arrived (CONFIGURATION_REPLICATED, sent when its pull
         * stops): it is deployed and the install announced (APPLICATION_INSTALLED, with the appId).
         */
        @Override
        public void newBroadcastIntentArrived(Intent intent) {
            String appId = intent.getStringExtra("appId");
            if (IntentBroadcastReceiverGateway.INTENT_CONFIGURATION_REPLICATED.equals(intent.getAction()) && appId != null && installing.remove(appId)) {
                ConfigurationSetDeployer.deployById(getAppStorage("system").getConfigurationSet(appId), false, false);
                getContext().sendBroadcast(new Intent(getContext(), IntentBroadcastReceiverGateway.class)
                        .setAction(IntentBroadcastReceiverGateway.INTENT_APPLICATION_INSTALLED).putExtra("appId", appId));
            }
        }
    }

    /** The apps whose folders exist while a database reset waits for their configuration sets. */
    public static class AppRegistry {
        private final HashSet<String> apps = new HashSet<>();

        public synchronized void register(String appName) {
            apps.add(appName);
        }

        public synchronized void clear() {
            apps.clear();
        }

    }

    /** Relation columns by "tableId|columnName": lists of {category: tableId, item: field}. */
    public static class RelationRegistry {
        public final HashMap<String, ArrayList> relatedColumns = new HashMap<>();
    }
}
