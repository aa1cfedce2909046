/*
 * Wraps a Couchbase Lite Manager that holds a "system" database and one database per app id, named
 * "app_" plus the lowercased id without '$'. Every database reached through openDatabase gets a
 * revision tree depth of 1 and one change listener per name; the listener purges revision "0" and
 * logs each changed document. Setup first creates the Manager, then registers views and push
 * filters on the system database and on each app database returned by
 * ReplicationManager.collectAppIds. A reset runs in steps: startAppTracking counts installed apps,
 * redeployAppsAndDropDatabase pulls their configuration sets, newBroadcastIntentArrived deploys
 * each arriving set and counts down, and resetDatabases drops the databases once the count reaches
 * zero. Static helpers fetch a server-side document count and group columns by unique key.
 */
package app.views;

import android.content.Intent;
import android.util.Log;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.DocumentChange;
import com.couchbase.lite.Manager;
import com.couchbase.lite.ManagerOptions;
import com.couchbase.lite.ReplicationFilter;
import com.couchbase.lite.SavedRevision;
import com.couchbase.lite.View;
import stubs.cblite.HostAndroidContext;
import com.couchbase.lite.internal.RevisionInternal;
import com.couchbase.lite.router.URLStreamHandlerFactory;
import com.couchbase.lite.support.CouchbaseLiteHttpClientFactory;
import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.api.forms.AgAppAndroid;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.TableTemplate;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.QuerySchema;
import com.obrolio.receivers.BroadcastedIntentEventListener;
import com.obrolio.receivers.BroadcastsIntentHandler;
import com.obrolio.receivers.IntentBroadcastReceiverGateway;
import com.obrolio.storage.ConfigurationSetDeployer;
import com.obrolio.storage.ReplicationFilterLoader;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage.TableTemplateRegistry;

import app.auth.AgUserRequests;
import app.filters.ConfigEntry;
import app.log.AppLogger;
import app.replication.ReplicationManager;
import app.resources.cache.ResourceManager;
import app.storage.AppDirectories;
import app.util2.DeviceInfo;
import app.util2.DialogManager;
import app.util2.PreferenceUtils;
import launcher.LauncherUrls;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Acts as a broadcast listener only after startAppTracking has added it to
 * BroadcastsIntentHandler; until then newBroadcastIntentArrived is not called through that
 * handler.
 */
public class DatabaseManager implements BroadcastedIntentEventListener
{
    private static String                       TAG                         = "DatabaseManager";
    private               ArrayList             pending                     = new ArrayList();

    private Manager                             manager;

    /**
     * Runs once when the class is loaded, before any instance or static method here is used, so
     * the library's URL handlers are registered before the first database or replication is
     * opened.
     */
    static
    {
        URLStreamHandlerFactory.registerSelfIgnoreError();
    }

    public static HashMap                       registry                    = new HashMap();

    /**
     * Maps "tableName|columnName" to that column's "uniqueInside" setting list, filled by
     * createUniqueViews; a later table with the same name and column overwrites the earlier entry.
     */
    HashMap<String, ArrayList<String>> uniqueSettings = new HashMap<String,ArrayList<String>>();

    /**
     * Keyed by database name and created on first use, so each database name gets one listener
     * however often openDatabase is called for it.
     */
    private HashMap<String, Database.ChangeListener> changeListeners = null;

    /**
     * Counts tracked apps whose configuration broadcast has not yet been handled in the current
     * round. startAppTracking sets it to zero and adds one per installed app, and
     * newBroadcastIntentArrived subtracts one per tracked app. Only at zero does resetDatabases
     * perform the full reset.
     */
    private int pendingAppCount = 0;

    /**
     * App ids whose configuration set has been deployed in the current round. It stays null until
     * startAppTracking creates it, and newBroadcastIntentArrived reads it, so tracking must start
     * before any broadcast is handled.
     */
    private Set<String> updatedAppIds = null;

    /**
     * Names of the apps that had an installed folder when tracking started; only broadcasts for
     * these ids lower pendingAppCount.
     */
    private Set<String> trackedAppIds = null;

    public boolean enabled;

    /**
     * Construction opens the Manager and the databases at once, so StorageManager must already
     * hold a context and the launcher application must already know its current app.
     */
    public DatabaseManager()
    {
        init();
    }

    /**
     * Registers the internal views of the system database
     */
    private void registerSystemViews()
    {
        try
        {
            AppLogger.info(TAG, "Registering internal system views");

            // All views go into the "AgViews" design document of the system database. They share
            // one try block, so if one creation throws, the views after it are not created and the
            // error is only printed.
            final DatabaseViews dbView = new DatabaseViews(openDatabase("system"), "AgViews");
            dbView.createLatestVersionView();
            dbView.createConfigurationSetByNameNoCompanyView();
            dbView.createConfigurationSetByAppIdView();
            dbView.createLauncherCommandsView();
            dbView.createLauncherPreparedCommandsView();
            dbView.createAnonymousCommandExecutionRequestsView();
            dbView.createForDeleteCommandExecutionRequestsView();
            dbView.createModificationRequestsByOriginalDocIdView();
            dbView.createByCompanyAndAppIdAndNameView();
            dbView.createByCompanyAndAppIdView();
            dbView.createDocumentsByTableIdView();
            dbView.createTranslationsByTableAndResourceIdView();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The anonymous listener captures the Database object passed on the first call for a name. A
     * later call with another object of the same name adds nothing.
     */
    private void registerChangeListener(final Database db)
    {
        if (changeListeners == null)
            changeListeners = new HashMap();

        if (changeListeners.get(db.getName()) == null)
        {
            changeListeners.put(db.getName(), new Database.ChangeListener()
            {
                @Override
                public void changed(Database.ChangeEvent event)
                {
                    for (DocumentChange change : event.getChanges())
                    {
                        // The purge runs before the revision is read, so the history is trimmed
                        // for every change in the event, including changes that arrive through
                        // replication.
                        purgeRevisionHistory(db, change.getDocumentId());

                        // Reads the exact revision named by the change together with its body.
                        // When the result or its properties are null, the else branch logs only
                        // the document id and its deleted flag.
                        RevisionInternal newRevInternal = db.getDocument(change.getDocumentId(), change.getRevisionId(), true);

                        try
                        {
                            StringBuilder docInfo = new StringBuilder();
                            docInfo.append("DOCCHANGE ");
                            // A logged line looks like "DOCCHANGE app_sales:
                            // _id=a1,_rev=2-x,name=Box,qty=null,": _id and _rev come first, then
                            // the other properties in map order, each followed by a comma.
                            docInfo.append(event.getSource().getName() + ": ");

                            if (newRevInternal != null && newRevInternal.getProperties() != null)
                            {
                                docInfo.append("_id=" + newRevInternal.getProperties().get("_id") + ",");
                                docInfo.append("_rev=" + newRevInternal.getProperties().get("_rev") + ",");

                                for (Map.Entry<String, Object> entry : newRevInternal.getProperties().entrySet())
                                {
                                    if (!entry.getKey().equals("_id") && !entry.getKey().equals("_rev"))
                                    {
                                        docInfo.append(entry.getKey() + "=");
                                        if (entry.getValue() != null)
                                            docInfo.append(entry.getValue().toString());
                                        else
                                            docInfo.append("null");
                                        docInfo.append(",");
                                    }
                                }
                                AppLogger.log(AppLogger.LogGroup.DATABASE, TAG, docInfo.toString());
                            }
                            else
                                AppLogger.log(AppLogger.LogGroup.DATABASE, TAG, docInfo.append("_id=" + change.getAddedRevision().getDocID() + ",isDeleted: " + change.getAddedRevision().isDeleted()).toString());
                        }
                        catch (Exception eerr)
                        {
                            eerr.printStackTrace();
                        }
                    }
                }
            });
            db.removeChangeListener(changeListeners.get(db.getName()));
            db.addChangeListener(changeListeners.get(db.getName()));
        }
    }
    /**
     * Enables or disables Couchbase Lite logging depending on the preference
     */
    public static void configureLogging()
    {
        // The preference defaults to false, so library logging stays silenced unless it is
        // switched on explicitly.
        boolean isCouchbaseLoggingEnabled = PreferenceUtils.getBoolean("CouchBaseLibraryLogs", false);

        if (isCouchbaseLoggingEnabled)
        {
            // 2 equals Android's Log.VERBOSE, so every listed tag logs at full detail. The else
            // branch uses Log.ASSERT, the highest level, which drops almost all library output.
            Manager.enableLogging("CBLite", 2);
            Manager.enableLogging("Sync", 2);
            Manager.enableLogging("Batcher", 2);
            Manager.enableLogging("SyncAsyncTask", 2);
            Manager.enableLogging("RemoteRequest", 2);
            Manager.enableLogging("View", 2);
            Manager.enableLogging("Query", 2);
            Manager.enableLogging("ChangeTracker", 2);
            Manager.enableLogging("Router", 2);
            Manager.enableLogging("Database", 2);
            Manager.enableLogging("Listener", 2);
            Manager.enableLogging("MultistreamWriter", 2);
            Manager.enableLogging("BlobStore", 2);
            Manager.enableLogging("SymmetricKey", 2);
            Manager.enableLogging("Action", 2);
        }
        else
        {
            Manager.enableLogging("CBLite", Log.ASSERT);
            Manager.enableLogging("Sync", Log.ASSERT);
            Manager.enableLogging("Batcher", Log.ASSERT);
            Manager.enableLogging("SyncAsyncTask", Log.ASSERT);
            Manager.enableLogging("RemoteRequest", Log.ASSERT);
            Manager.enableLogging("View", Log.ASSERT);
            Manager.enableLogging("Query", Log.ASSERT);
            Manager.enableLogging("ChangeTracker", Log.ASSERT);
            Manager.enableLogging("Router", Log.ASSERT);
            Manager.enableLogging("Database", Log.ASSERT);
            Manager.enableLogging("Listener", Log.ASSERT);
            Manager.enableLogging("MultistreamWriter", Log.ASSERT);
            Manager.enableLogging("BlobStore", Log.ASSERT);
            Manager.enableLogging("SymmetricKey", Log.ASSERT);
            Manager.enableLogging("Action", Log.ASSERT);
        }
    }

    private void initManager()
    {
        try
        {
            // The Manager is built only once; later calls reuse it and only reapply the HTTP
            // client factory and the logging levels.
            if (manager == null)
            {
                HostAndroidContext androidContext = new HostAndroidContext(StorageManager.getInstance().getContext().getApplicationContext());
                ManagerOptions options = new ManagerOptions();
                // One executor thread more than the number of cores, e.g. 4 cores give a pool of 5
                // threads.
                options.setExecutorThreadPoolSize(DeviceInfo.getCpuCount() + 1);

                manager = new Manager(androidContext, options);
            }

            // Must come after the Manager exists, because openDatabase uses it. Replication
            // requests then share the cookie store kept in the system database.
            CouchbaseLiteHttpClientFactory factory = new CouchbaseLiteHttpClientFactory(openDatabase("system").getPersistentCookieStore());
            manager.setDefaultHttpClientFactory(factory);

            configureLogging();
        }
        catch (Exception e)
        {
            // If the Manager constructor throws, manager stays null, and every later openDatabase
            // call fails.
            e.printStackTrace();
        }
    }

    /**
     * Uses its own short-lived Manager instead of the instance field, so it can run without a
     * DatabaseManager; that Manager is closed in finally even when the delete throws. The result
     * is null on every path.
     */
    public static Database deleteDatabase(String appId)
    {
        try
        {
            // Goes through databaseNameFor, so "system" deletes the system database and any other
            // id deletes its "app_" database.
            String name = databaseNameFor(appId);
            HostAndroidContext androidContext =
                    new HostAndroidContext(StorageManager.getInstance().getContext().getApplicationContext());
            ManagerOptions options = new ManagerOptions();
            options.setExecutorThreadPoolSize(DeviceInfo.getCpuCount() + 1);
            Manager manager = new Manager(androidContext, options);

            try
            {
                Database database = manager.getExistingDatabase(name);
                if (database != null)
                {
                    database.delete();
                }
            }
            finally
            {
                manager.close();
            }
        }
        catch (CouchbaseLiteException | IOException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    private void deleteOldViews(Database db)
    {
        if (db == null) return;
        // All deletions share one try block, so the first failing view stops the deletion of the
        // views after it.
        try
        {
            View v = db.getView("CouchDbTable/by_company_and_name");
            v.delete();

            v = db.getView("Map/by_tableId");
            v.delete();

            v = db.getView("Map/with_references");
            v.delete();

            v = db.getView("Map/find_referrers");
            v.delete();

            v = db.getView("CouchDbAgUser/by_userId");
            v.delete();

            v = db.getView("UniqueResult/getUniqueResults");
            v.delete();

            v = db.getView("ConfigurationSet/by_company_and_version");
            v.delete();

            v = db.getView("FileContainer/usageStatistic");
            v.delete();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void resetDatabases(Set<String> updatedConfigurationAppIds)
    {
        try
        {
            // The legacy "agdb" database is dropped on every call, even before all tracked apps
            // have reported. The log line below is written whether or not that database existed.
            Database oldMainDb = manager.getExistingDatabase("agdb");
            if (oldMainDb != null)
            {
                oldMainDb.close();
                oldMainDb.delete();
            }

            AppLogger.log(AppLogger.LogGroup.DATABASE, DatabaseManager.TAG, " OLD 'agdb' database dropped.");
        }
        catch (CouchbaseLiteException e)
        {
            e.printStackTrace();
        }

        //reset when updates of all replicated configurations are finished
        if (pendingAppCount == 0)
        {
            // Removes the platform SQLite database file with this name from the app's context.
            StorageManager.getInstance().getContext().deleteDatabase("obrolio.sqlite");

            // Clears every preference whose key starts with one of these prefixes, discarding
            // stored state tied to the dropped databases.
            PreferenceUtils.removeKeysWithPrefix("agUfR");
            PreferenceUtils.removeKeysWithPrefix("auid");
            PreferenceUtils.removeKeysWithPrefix("view_");
            PreferenceUtils.removeKeysWithPrefix("app_");
            PreferenceUtils.removeKeysWithPrefix("_PULL_FIRST_SEQUENCE_END");

            StorageManager.getInstance().getAppRegistry().clear();

            // For each deployed app id, its own database and every id
            // ReplicationManager.collectAppIds returns for it are dropped.
            for (String replicatedAppNameInConfig: updatedConfigurationAppIds)
            {
                HashSet<String> duplicaredAppIds = ReplicationManager.collectAppIds(replicatedAppNameInConfig);

                duplicaredAppIds.add(replicatedAppNameInConfig);

                for (String newDbName: duplicaredAppIds)
                {
                    // Each database is closed through one openDatabase call and deleted through a
                    // second. A failed delete is logged and the loop moves on to the next id.
                    openDatabase(newDbName).close();
                    try
                    {
                        openDatabase(newDbName).delete();
                        AppLogger.log(AppLogger.LogGroup.DATABASE, TAG, "Databases dropped, configuration sets updated");
                    }
                    catch (CouchbaseLiteException e)
                    {
                        e.printStackTrace();
                    }

                }

            }

            // The system database is dropped after all app databases.
            openDatabase("system").close();
            try
            {
                openDatabase("system").delete();
                AppLogger.log(AppLogger.LogGroup.DATABASE, TAG, " System Databases dropped, configuration sets updated");
            }
            catch (CouchbaseLiteException e)
            {
                e.printStackTrace();
            }

            Date date = new Date();
            // Records the reset time in milliseconds since the epoch.
            PreferenceUtils.putLong("PREF_KEY_LAST_SYNC", date.getTime());

            // An explicit intent to the gateway receiver carries the DB_RESET_FINISHED action, so
            // listeners learn that the reset has ended.
            Intent intent = new Intent(StorageManager.getInstance().getContext(), IntentBroadcastReceiverGateway.class);

            intent.setAction("com.obrolio.DB_RESET_FINISHED");

            StorageManager.getInstance().getContext().sendBroadcast(intent);

            String message = ResourceManager.getInstance().getStringForApp("@string/$msgBoxResetDatabase");

            // The resource key is resolved for the current app and shown as an error dialog with a
            // null title.
            DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.ERROR, null, message);
        }

    }

    public static String getAppIdFromName(Database appDb)
    {
        // Returns everything after the first underscore: "app_sales" gives "sales" and
        // "app_my_app" gives "my_app". With no underscore, indexOf gives -1, so the whole name is
        // returned, e.g. "system". Because databaseNameFor strips '$' and lowercases, an id such
        // as "$Sales" comes back as "sales".
        return appDb.getName().substring(appDb.getName().indexOf("_") + 1, appDb.getName().length());
    }

    private static String databaseNameFor(String dbName)
    {
        // The comparison is exact and case-sensitive, so "System" becomes "app_system". dbName
        // must not be null.
        if (dbName.equals("system"))
        {
            return "system";
        }
        // Example: "$Sales" becomes "app_sales".
        return "app_" + dbName.replace("$", "").toLowerCase();
    }

    private ReplicationFilter createPushFilter()
    {
        // The filter lets a revision through only when its "$type" is "file", or when it is
        // "request" with "ready" true and a non-null "company". Missing properties, any other type
        // and any exception all give false.
        return new ReplicationFilter()
        {
            @Override
            public boolean filter(SavedRevision revision, Map<String, Object> params)
            {
                try
                {
                    // This inner try only catches a NullPointerException raised while the
                    // revision's properties are read; that case rebuilds the push replicators
                    // instead of just skipping the revision.
                    try
                    {
                        if (revision.getProperties() == null)
                        {
                            Log.i("pushFilter", "1: " + revision.getId() + " : false");
                            return false;
                        }
                    }
                    catch (NullPointerException e)
                    {
                        // the revision could not be read: restart the push replications
                        ReplicatorRegistry.getInstance().unregister("replicatorPushAll", openDatabase("system"));
                        Replicator br;
                        // The new replicator again uses the filter name "$pushAll", which
                        // registerPushFilter and registerSystemPushFilter bind to a filter from
                        // this method. The old entry is unregistered first, then the new one is
                        // registered and started.
                        br = new Replicator(openDatabase("system"), "replicatorPushAll", Replicator.ReplicatorType.PUSH, Replicator.SyncScope.TABLEANDDATA, true, null, "$pushAll", null);
                        ReplicatorRegistry.getInstance().register("replicatorPushAll", br);
                        ReplicatorRegistry.getInstance().start("replicatorPushAll", openDatabase("system"));

                        // The same rebuild is done for each app database related to the current
                        // app, and the revision that triggered it is not pushed.
                        HashSet<String> duplicaredAppIds = ReplicationManager.collectAppIds(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());

                        for (String newAppId: duplicaredAppIds)
                        {
                            ReplicatorRegistry.getInstance().unregister("replicatorPushAll", openDatabase(newAppId));
                            Replicator appRep;
                            appRep = new Replicator(openDatabase(newAppId), "replicatorPushAll", Replicator.ReplicatorType.PUSH, Replicator.SyncScope.TABLEANDDATA, true, null, "$pushAll", null);
                            ReplicatorRegistry.getInstance().register("replicatorPushAll", appRep);
                            ReplicatorRegistry.getInstance().start("replicatorPushAll", openDatabase(newAppId));
                        }
                        return false;
                    }

                    if (revision.getProperties() != null && revision.getProperties().get("$type") != null)
                    {
                        // equals on the stored value, so a "$type" that is not the exact string
                        // "request" or "file" counts as neither.
                        boolean requestType = revision.getProperties().get("$type").equals("request");
                        boolean fileType = revision.getProperties().get("$type").equals("file");

                        boolean readyFilter = false;

                        if (requestType)
                        {
                            // The value is turned into text and parsed, so "true" in any letter
                            // case gives true and anything else gives false. A missing "ready"
                            // property throws here and the outer catch returns false.
                            readyFilter = Boolean.parseBoolean(revision.getProperties().get("ready").toString());

                            // A ready request with no company is held back, as the log line's "NO
                            // COMPANY" marks.
                            if (readyFilter && revision.getProperties().get("company") == null)
                            {
                                Log.i("pushFilter", revision.getSequence() + " : " + revision.getDocument().getId() + " : false NO COMPANY");
                                return false;
                            }
                        }

                        // Files are pushed whatever their "ready" value; requests are pushed only
                        // when ready and carrying a company.
                        if (fileType || (requestType && readyFilter))
                        {
                            Log.i("pushFilter", revision.getSequence() + " : " + revision.getDocument().getId() + " : true");
                            return true;
                        }

                        Log.i("pushFilter", revision.getSequence() + " : " + revision.getDocument().getId() + " : false");
                        return false;
                    }
                    Log.i("pushFilter", revision.getSequence() + " : " + revision.getDocument().getId() + " : false");
                    return false;

                }
                catch (Exception err)
                {
                    err.printStackTrace();
                    // Reading the revision id for the log line can itself throw, so it has its own
                    // catch, and the filter still returns false.
                    try
                    {
                        Log.i("pushFilter", "EXCEPTION: " + revision.getId() + " : false");
                    }
                    catch (Exception err2)
                    {
                        err2.printStackTrace();
                    }
                    return false;
                }
            }
        };


    }

    /**
     * Returns the server's count of active channel documents for the current app, or 0 on any
     * failure, so callers cannot tell zero documents from an error. The calling thread blocks
     * while waiting and while the request runs.
     */
    public static int getReplicatorDocumentsCount()
    {
        String session = null;

        // Polls every 500 ms until the SSO ticket is non-null. Any exception while reading it, for
        // example a context that is not a LayoutActivity, ends the method with 0.
        while(session == null)
        {
            try
            {
                session = ((LayoutActivity)StorageManager.getInstance().getContext()).getSsoUser().getTicket();

                if (session == null)
                {
                    AppLogger.log(AppLogger.LogGroup.CONNECTION, DatabaseManager.TAG, "getReplicatorDocumentsCount: ticket is missing... repeating...");
                    Thread.sleep(500);
                }
            }
            catch (Exception e)
            {
                AppLogger.log(AppLogger.LogGroup.CONNECTION, DatabaseManager.TAG, "getReplicatorDocumentsCount: ERROR 1!");
                e.printStackTrace();
                return 0;
            }
        }

        // The URL comes from LauncherUrls with the app id as query parameter, and
        // "&activeOnly=true" is appended to the result.
        String url = LauncherUrls.getMyConfig("api/channel/count?appId="+ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()).getUrl() + "&activeOnly=true";
        HttpsURLConnection connection = null;

        try
        {
            connection = (HttpsURLConnection)new URL(url).openConnection();

            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "application/json");
            // The raw ticket goes into the Authorization header with no scheme prefix.
            connection.setRequestProperty("Authorization", session);

            // Connection and read each time out after 20 seconds; a timeout falls into the outer
            // catch and yields 0.
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            connection.connect();

            if (connection.getResponseCode() != 200)
            {
                // A non-200 response only logs the error body and the URL; execution then reaches
                // the final return of 0.
                StringBuilder v = AgUserRequests.readErrorStream(connection);

                AppLogger.log(AppLogger.LogGroup.CONNECTION, DatabaseManager.TAG, "getReplicatorDocumentsCount: " + connection.getURL().toString() + " | " + v.toString());
            }
            else
            {
                try
                {

                    StringBuilder v = AgUserRequests.readResponseStream(connection);
                    if (v != null)
                    {
                        String responseString = v.toString();

                        JSONObject r = new JSONObject(responseString);

                        // The "count" field is read as text and parsed, so {"count":42} and
                        // {"count":"42"} both give 42. A missing or non-numeric count is logged by
                        // the inner catch and 0 is returned.
                        int replicatorDocuments = Integer.parseInt(r.get("count").toString());

                        AppLogger.log(AppLogger.LogGroup.CONNECTION, DatabaseManager.TAG, "getReplicatorDocumentsCount: "+ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()+" = "+replicatorDocuments);

                        return replicatorDocuments;
                    }
                    else
                    {
                        AppLogger.log(AppLogger.LogGroup.CONNECTION, DatabaseManager.TAG, "getReplicatorDocumentsCount: Server returned no data");
                    }
                }
                catch (Exception ioe)
                {
                    AppLogger.log(AppLogger.LogGroup.CONNECTION, DatabaseManager.TAG, "getReplicatorDocumentsCount: " + connection.getURL().toString() + " | " + ioe.getMessage() + "\n" + (ioe.getCause() != null ? ioe.getCause().toString() : ""));
                }



            }
        }
        catch(Exception err)
        {
            AppLogger.log(AppLogger.LogGroup.CONNECTION, DatabaseManager.TAG, "getReplicatorDocumentsCount: ERROR 2!");
            err.printStackTrace();
        }
        finally
        {
            // Runs on every exit, including the early return with the parsed count.
            if (connection != null)
                connection.disconnect();
        }

        return 0;
    }

    /**
     * Groups column names by the unique keys they carry, keeping column order and listing each
     * column once per key. Example: a{k1}, b{k1,k2}, c{} give {k1:[a,b], k2:[b]}. Returns null
     * rather than an empty map when no column has a key, including for an empty list.
     */
    public static LinkedHashMap buildUniqueKeyMap(List<Column> columns)
    {
        LinkedHashMap uniqueKeys = null;

        for (Column column : columns)
        {
            if (column.getUniqueKeys() != null && column.getUniqueKeys().size() > 0)
            {
                if (uniqueKeys == null) uniqueKeys = new LinkedHashMap<String, ArrayList<String>>();

                for (String uniqueKey : column.getUniqueKeys())
                {
                    if (!uniqueKeys.containsKey(uniqueKey))
                    {
                        uniqueKeys.put(uniqueKey, new ArrayList<String>());
                    }

                    if (!((ArrayList<String>)uniqueKeys.get(uniqueKey)).contains(column.getName()))
                    {
                        ((ArrayList<String>)uniqueKeys.get(uniqueKey)).add(column.getName());
                    }
                }
            }
        }
        return uniqueKeys;
    }

    private void purgeRevisionHistory(Database db, String documentId)
    {
        try
        {
            // Reads the document up to three times. A missing document or a null history leaves it
            // unchanged.
            if (db.getExistingDocument(documentId) != null && db.getExistingDocument(documentId).getRevisionHistory() != null)
            {
                // purge revision "0" as soon as the history holds any other revision
                for (SavedRevision rev : db.getExistingDocument(documentId).getRevisionHistory())
                {
                    if (!rev.getId().equals("0"))
                    {
                        // At most one purge request per call, because the loop breaks after it. A
                        // history of ["0","2-x"] purges "0"; a history of only ["0"] purges
                        // nothing.
                        List<String> revs = new ArrayList<>();
                        revs.add("0");
                        Map<String, List<String>> doc_revs = new HashMap<>();
                        doc_revs.put(documentId, revs);
                        db.purgeRevisions(doc_revs);
                        break;
                    }
                }
            }
        }
        catch (Exception err)
        {

        }
    }
    
    /**
     * Registers the internal views of an app database
     */
    private void registerAppViews(Database db)
    {
        try
        {
            AppLogger.info(TAG, "Registering internal app views");

            if (db != null)
            {
                // App databases get a subset of the system views plus the document referrals view,
                // all in the "AgViews" design document. A null database only writes the log line.
                final DatabaseViews dbViews = new DatabaseViews(db, "AgViews");
                dbViews.createByCompanyAndAppIdAndNameView();
                dbViews.createByCompanyAndAppIdView();
                dbViews.createModificationRequestsByOriginalDocIdView();
                dbViews.createDocumentReferralsView();
                dbViews.createDocumentsByTableIdView();
                dbViews.createTranslationsByTableAndResourceIdView();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void registerPushFilter(Database db)
    {
        if (db != null)
        {
            // The filter is stored under "$pushAll", the name the push replicators use, so this
            // database pushes only what createPushFilter accepts.
            db.setFilter("$pushAll", createPushFilter());
        }
        else
        {
            AppLogger.log(AppLogger.LogGroup.DATABASE, TAG, "EXCEPTION: registerPushFilters() applicationDb is NULL!");
        }
    }

    private void registerSystemPushFilter()
    {
        // openDatabase is called again for each use; each call returns the Manager's database for
        // "system" and leaves its single change listener as is.
        if (openDatabase("system") != null) {
            // Both filter names get a separate instance with the same rules.
            openDatabase("system").setFilter("$pushAll", createPushFilter());
            // ReplicationManager.pushPreparedCommands pushes the system database under this name.
            openDatabase("system").setFilter("$pushCommands", createPushFilter());
        }
        else
        {
            Log.e(DatabaseManager.TAG, "EXCEPTION: registerPushFilters() systemDb is NULL!");
        }
    }

    public void init()
    {
        // The Manager must exist before setUpAllDatabases opens any database.
        initManager();

        setUpAllDatabases();
    }

    public void setUpAllDatabases()
    {
        // The system database is set up before the app databases.
        registerSystemViews();

        registerSystemPushFilter();

        try
        {
            // If collecting the app ids or any step for one app throws, the remaining apps are
            // skipped and the error is only printed. verifyView also calls this method to rebuild
            // the views.
            HashSet<String> duplicaredAppIds = ReplicationManager.collectAppIds(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());

            for (String appId: duplicaredAppIds)
            {
                Database db = openDatabase(appId);

                // Views are registered, older views are deleted, and then the push filter is set,
                // in that order for each app database.
                registerAppViews(db);

                deleteOldViews(db);

                registerPushFilter(db);
            }
        }
        catch(Exception err)
        {
            err.printStackTrace();
        }
    }

    public void ensureViews(QuerySchema schema, String appId)
    {
        // Delegates view creation or update for the schema to DatabaseViews on the app's database.
        final DatabaseViews dbMapViews = new DatabaseViews(openDatabase(appId), "AgViews");

        dbMapViews.createOrUpdateView(schema, appId);
    }

    public void createUniqueViews(String editionId, Database database)
    {
        // With no replication filters for the current app, unique views are built from every
        // registered table template and named with editionId. Otherwise they come from the tables
        // listed by the matching filter entries and are named with the owning app id.
        ArrayList replicationEntries = ReplicationFilterLoader.getReplicationFilters(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId(), false);

        if (replicationEntries.size() == 0)
        {
            // With no templates registered, no views are created.
            if (TableTemplateRegistry.getTableTemplates() == null) return;

            for (Map.Entry<String, TableTemplate> table : TableTemplateRegistry.getTableTemplates().entrySet())
            {
                TableTemplate tableTemplate = table.getValue();

                for (Column column : tableTemplate.getColumns())
                {
                    if (column.isUnique())
                    {
                        // The "uniqueInside" setting must be an ArrayList of strings or absent;
                        // any other type throws a ClassCastException that this method does not
                        // catch.
                        ArrayList<String> settings = (ArrayList<String>) column.getSettings().get("uniqueInside");

                        if (settings != null)
                        {
                            // Example key: table "Orders" with column "number" gives
                            // "Orders|number".
                            String key = table.getValue().getName() + "|" + column.getName();

                            uniqueSettings.put(key, settings);
                        }

                        new DatabaseViews(database, "AgViews").createUniqueView(editionId, table.getValue().getName(), column.getName());
                    }

                }

                // Composite keys get one view per key, listing the columns that make it up.
                LinkedHashMap uniqueKeys = buildUniqueKeyMap(tableTemplate.getColumns());

                if (uniqueKeys != null)
                {

                    for (Object obj : uniqueKeys.entrySet())
                    {
                        Map.Entry<String, ArrayList<String>> entry = (Map.Entry<String, ArrayList<String>>) obj;

                        new DatabaseViews(database, "AgViews").createKeyedUniqueView(editionId, table.getValue().getName(), entry.getValue(), entry.getKey());
                    }
                }

            }
        }
        else
        {
            for (Object object : ReplicationFilterLoader.getReplicationFilters(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId(), false))
            {
                ConfigEntry entry = (ConfigEntry) object;

                // The test depends only on the database, so a database whose name lacks the "app_"
                // prefix, such as "system", gets no views in this branch.
                if (!database.getName().startsWith("app_")) continue;

                String appId = getAppIdFromName(database);

                // An entry applies when its app id equals the id taken from the database name,
                // ignoring case, or when it has no app id and this database is the same object
                // openDatabase returns for the current app.
                if ((entry.getAppId() != null && entry.getAppId().equalsIgnoreCase(appId)) || (entry.getAppId() == null && openDatabase(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()) == database))
                {
                    for (String tableId : entry.getTableIds())
                    {
                        String appIdForTable = ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId();

                        if (entry.getAppId() != null)
                        {
                            appIdForTable = entry.getAppId();
                        }

                        // Tables are looked up by id in the data of the entry's app, or of the
                        // current app when the entry has none; unknown ids are skipped.
                        Table table = StorageManager.getInstance().getAppData(appIdForTable).getTableById(tableId);

                        if (table == null) continue;

                        for (Column column : table.getColumns())
                        {
                            if (column.isUnique())
                            {
                                ArrayList<String> settings = (ArrayList<String>) column.getSettings().get("uniqueInside");

                                if (settings != null)
                                {
                                    String key = table.getName() + "|" + column.getName();

                                    uniqueSettings.put(key, settings);
                                }

                                new DatabaseViews(database, "AgViews").createUniqueView(appIdForTable, table.getName(), column.getName());
                            }
                        }

                        LinkedHashMap uniqueKeys = buildUniqueKeyMap(table.getColumns());

                        if (uniqueKeys != null)
                        {
                            for (Object obj : uniqueKeys.entrySet())
                            {
                                Map.Entry<String, ArrayList<String>> keyEntry = (Map.Entry<String, ArrayList<String>>)obj;

                                new DatabaseViews(database, "AgViews").createKeyedUniqueView(appIdForTable, table.getName(), keyEntry.getValue(), keyEntry.getKey());
                            }
                        }
                    }
                }
            }
        }
    }

    public Database openDatabase(String dbName)
    {
        try
        {
            String name = databaseNameFor(dbName);
            // Reuses the Manager's open database and creates it only when none exists. Requires
            // initManager to have set the Manager.
            Database db = manager.getExistingDatabase(name);
            if (db == null)
            {
                db = manager.getDatabase(name);
            }

            // Set on every call, so the limit holds whichever path first opened the database.
            db.setMaxRevTreeDepth(1); // keep only the latest revision in the revision tree

            // Repeat calls for the same name add no further listener.
            registerChangeListener(db);

            return db;
        }
        catch (CouchbaseLiteException e)
        {
            e.printStackTrace();
            // The library error is only printed, so callers receive null.
            return null;
        }
    }

    /**
     * Removes attachment files that no document revision refers to any more. Couchbase Lite 1.4.1
     * does this when a database is compacted.
     */
    public void deleteOrphanedAttachments()
    {
        // The app ids related to the current app, plus "system". A failed compaction is printed
        // and the loop moves on to the next database.
        HashSet<String> appIds = ReplicationManager.collectAppIds(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
        appIds.add("system");
        for (String appId : appIds)
        {
            try
            {
                openDatabase(appId).compact();
            }
            catch (CouchbaseLiteException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same as openDatabase, including the revision depth setting and the listener registration.
     */
    public Database getDatabase(String dbName)
    {
        return openDatabase(dbName);
    }

    /**
     * Makes sure a view of an app database exists (see verifyView).
     */
    public void ensureView(String appId, String viewName)
    {
        verifyView(appId, viewName);
    }

    /**
     * Makes sure the view exists and brings its index up to date.
     */
    public void updateView(String appId, String viewName)
    {
        verifyView(appId, viewName);
        try
        {
            // Runs after verifyView, which may have rebuilt all views. A view that still does not
            // exist is skipped without an index update.
            View view = openDatabase(appId).getExistingView(viewName);
            if (view != null)
                view.updateIndex();
        }
        catch (CouchbaseLiteException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Starts the database reset: the installed apps are tracked and their configuration sets are
     * pulled again; once all have arrived, the databases are dropped and the apps redeployed.
     */
    public void redeployAppsAndDropDatabase()
    {
        // Resets the counters and registers this object for broadcasts before any pull starts, so
        // a broadcast that arrives quickly is not missed.
        startAppTracking();

        // With no installed app folders, nothing will report back, so the reset runs at once with
        // the empty set and drops only the system database and the shared state.
        if (pendingAppCount == 0)
        {
            resetDatabases(updatedAppIds);
            return;
        }

        // Uses the same installed-folder test as startAppTracking, so one configuration pull is
        // started for each tracked app.
        for (AgAppAndroid app : ((LayoutActivity)StorageManager.getInstance().getContext()).getAgUser().getApplications())
        {
            if (AppDirectories.INSTANCE.getAppsFolder().getChild(app.getName()).exists())
            {
                StorageManager.getInstance().getReplicationManager().startConfigurationPull(app.getName());
            }
        }
    }

    @Override
    public void newBroadcastIntentArrived(Intent intent)
    {
        // Only the CONFIGURATION_REPLICATED action without the update-app extra takes part in the
        // reset countdown.
        if (intent.getAction() != null && intent.getAction().equals("com.obrolio.CONFIGURATION_REPLICATED"))
        {
            if (intent.getStringExtra("INTENT_CONFIGURATION_REPLICATED_EXTRA_UPDATE_APP") == null)
            {
                // Once an appId has been deployed, repeats of it are ignored. If no configuration
                // id is found, the appId is not recorded, so a later broadcast for it is handled
                // again.
                if (!updatedAppIds.contains(intent.getStringExtra("appId")))
                {
                    String configId = StorageManager.getInstance().getConfigurationSetRepository().getConfigurationSetId(intent.getStringExtra("appId"));

                    //deploy the replicated configuration
                    if (configId != null)
                    {
                        // Deploys the configuration set found for that app id.
                        ConfigurationSetDeployer.deployById(configId, false, false);

                        updatedAppIds.add(intent.getStringExtra("appId"));
                    }

                    // Only tracked apps lower the count. Example: tracked {A, B} starts at 2; A's
                    // broadcast gives 1 and resetDatabases drops only "agdb"; B's gives 0 and the
                    // full reset runs over {A, B}. An untracked id that is deployed does not
                    // change the count, but resetDatabases still drops its databases.
                    if (configId != null && trackedAppIds.contains(intent.getStringExtra("appId")))
                    {
                        pendingAppCount--;

                        resetDatabases(updatedAppIds);
                    }
                }
            }
        }
    }

    public Document getDocument(Database db, String docId)
    {
        // Returns null when no document with this id exists.
        return db.getExistingDocument(docId);
    }

    public void logAllViews()
    {
        HashSet<String> duplicaredAppIds = ReplicationManager.collectAppIds(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());

        for (String appId : duplicaredAppIds)
        {
            // Writes one log line per view and app, in the form "All VIEWS : appId/viewName".
            DatabaseViews views = new DatabaseViews(openDatabase(appId), "AgViews");

            for (String viewName : views.getViewNames())
            {
                AppLogger.log(AppLogger.LogGroup.DATABASE, TAG, "All VIEWS : " + appId + "/" + viewName);
            }
        }
    }

    public void verifyView(String appId, String viewName)
    {
        try
        {
            String myAppId = appId;

            // The database is opened through the DatabaseManager held by StorageManager, not
            // through this object.
            Database db = StorageManager.getInstance().getDatabaseManager().openDatabase(myAppId);

            View view = db.getExistingView(viewName);
            if (view == null || view.getMapVersion() == null) // This version will be null if the view doesn't exist
            {
                AppLogger.log(AppLogger.LogGroup.DATABASE, TAG, "The view " + viewName + " does not exist in the database " + db.getName() + "! Recreating all views!");

                // One missing view rebuilds the views and filters of every database and then
                // reinitializes StorageManager. Errors are only printed.
                setUpAllDatabases();

                StorageManager.getInstance().reinitialize();
            }
        }
        catch (Exception err)
        {
            err.printStackTrace();
        }
    }


    public void startAppTracking()
    {
        pendingAppCount = 0;

        // Adds this object as a broadcast listener on each call.
        BroadcastsIntentHandler.getInstance().addBroadcastedIntentEventListener(this);

        // New sets mean that ids deployed in an earlier round are handled again.
        updatedAppIds = new HashSet<>();

        trackedAppIds = new HashSet<>();

        for (AgAppAndroid app : ((LayoutActivity)StorageManager.getInstance().getContext()).getAgUser().getApplications())
        {
            // Only apps with a folder under the apps folder are counted. Example: a user with
            // three apps, two of them installed, starts with pendingAppCount 2.
            if (AppDirectories.INSTANCE.getAppsFolder().getChild(app.getName()).exists())
            {
                pendingAppCount++;

                trackedAppIds.add(app.getName());

                // Each counted app is also registered in StorageManager's app registry, which
                // resetDatabases clears when the full reset runs.
                StorageManager.getInstance().getAppRegistry().register(app.getName());
            }
        }
    }

}
