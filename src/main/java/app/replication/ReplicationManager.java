/*
 * Drives Couchbase Lite pull and push replication for the system database and for each app
 * database, reacting to replicator registry callbacks. A first run goes tables first:
 * refreshAllPulls starts a one-shot table pull per app id. When that pull stops, unique views are
 * created and a one-shot data pull starts. When the data pull stops, FirstRunTask and
 * FirstRunFinisher save the per-user flag and switch to continuous pulls. Every pull start goes
 * through startReplicator, which derives a channel list from the replicator name and starts
 * nothing when that list is empty. A 401 error triggers a re-login chain that ends in restarting
 * unauthorized replicators; other errors wait for the network and restart all pulls.
 */
package app.replication;

import android.content.Intent;

import com.couchbase.lite.Database;
import com.couchbase.lite.View;
import com.couchbase.lite.replicator.RemoteRequestResponseException;
import com.couchbase.lite.replicator.Replication;
import com.talrovik.ag.storage.api.entity.AbstractAgDocument;
import com.talrovik.ag.storage.api.entity.AgUser;
import com.talrovik.ag.storage.api.forms.AgUserAndroid;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.ConfigurationType;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.LoginData;
import com.obrolio.entities.SsoUser;
import com.obrolio.receivers.IntentBroadcastReceiverGateway;
import com.obrolio.storage.ReplicationFilterLoader;
import com.obrolio.storage.StorageManager;
import com.obrolio.widgets.GnLogin;

import app.log.AppLogger;
import app.log.TrafficLogger;

import app.auth.DeviceSerial;

import app.filters.ConfigEntry;

import app.replication2.ReplicationPlan;
import app.replication2.ReplicationPlanner;

import app.storage.AppDirectories;

import app.login.SsoLoginTask;
import app.login.UserLoginTask;

import launcher.LauncherUrls;

import app.views.DatabaseManager;
import app.views.Replicator;
import app.views.ReplicatorRegistry;

import app.database.schema.UserRepository;
import app.database.schema.UserSession;

import app.util2.DatabaseMaintenance;
import app.util2.DeviceInfo;
import app.util2.NetworkUtils;
import app.util2.PreferenceUtils;
import app.util2.XmlResourceParser;

import app.control.ReplicatorCallbacks;
import app.callback.AuthCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ReplicationManager implements ReplicatorCallbacks, AuthCallback, Replicator.ReplicatorListener, Replicator.IdleListener {

    private static final String LOG_TAG = "ReplicationManager";
    /**
     * Static and shared across instances; 0 means not yet counted. startReplicator fills it on a
     * background thread with the replicator document count when a first-run table pull starts and
     * the user has no first-run flag yet.
     */
    public static int syncStatus = 0;
    /**
     * Counts in-progress change events seen by onPullChange since the last reindex or data pull
     * start; it is static, so all data pulls add to one counter.
     */
    private static long changeCount = 0;
    private DatabaseManager databases;
    /**
     * Set while an SsoLoginTask started by requestNewSyncDetails is in flight; processFinish
     * clears it when an SsoUser arrives.
     */
    private boolean refreshingDetails = false;
    /**
     * Set once the SSO step has passed and a UserLoginTask is in flight; processFinish clears it
     * on an AgUserAndroid or a null result.
     */
    private boolean userDetailsFetched = false;
    private HashSet appIds = new HashSet<String>();

    public ReplicationManager(DatabaseManager databases) {
        this.databases = databases;
        // Registers this instance with the registry through both listener methods, which is how
        // the callbacks below receive registry events.
        ReplicatorRegistry.getInstance().addListener(this);
        ReplicatorRegistry.getInstance().addChangeListener(this);

    }

    private void startFirstRunPull(Database database, final String appId) {
        // Resetting the shared counter gives this pull a fresh window of 500 changes before
        // onPullChange reindexes.
        changeCount = 0;

        // One-shot data pull. The appId also becomes the replicator's filter params, and
        // getFilterParams is used as the appId wherever this chain continues.
        startReplicator(database, "replicatorPullAllDataFirstRun", appId, Replicator.SyncScope.DATA, false);
    }


    /**
     * Reindexes the views of each database returned by collectAppIds. The current app's database
     * is excluded when the app is $defaultApp, unless a filter names it. Afterwards it broadcasts
     * progress -1/-1 followed by the idle intent.
     */
    public static void reindexAll() {
        String appId = ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId();
        HashSet<String> appIds = collectAppIds(appId);

        for (String appIdStr : appIds) {
            Database db = StorageManager.getInstance().getDatabases().openDatabase(appIdStr);
            reindexViews(db);
        }

        broadcastReindexIdle();

    }

    public static void reindexViews(Database db) {

        // Start time for the duration that is logged at the end.
        long startTime = System.currentTimeMillis();
        try {
            List<View> viewsForReindexing = new ArrayList<View>();
            // Only views with a map function are batched. A view that fails to load is skipped and
            // the others are still reindexed.
            // Couchbase Lite 1.4.1 lists a database's views only through its protected getAllViews().
            java.lang.reflect.Method allViews = Database.class.getDeclaredMethod("getAllViews");
            allViews.setAccessible(true);
            // Only the names are taken from the listed views; each name is reopened through
            // getView below, and those returned objects are the ones indexed.
            Iterator itr = ((List<View>) allViews.invoke(db)).stream().map(View::getName).iterator();

            while (itr.hasNext()) {
                String viewName = (String) itr.next();
                try {
                    View view = db.getView(viewName);
                    if (view.getMap() != null) {
                        viewsForReindexing.add(view);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (viewsForReindexing.size() > 0) {
                // Each collected view's index is brought up to date. With no views nothing runs.
                for (View view : viewsForReindexing) view.updateIndex();
            }

            // Mirror documents are deleted on every reindex until the per-database preference
            // deleteMirrorDocuments_<database name> is true; this method never sets that
            // preference.
            if (!PreferenceUtils.getBoolean("deleteMirrorDocuments_" + db.getName(), false)) {
                DatabaseMaintenance.deleteMirrorDocuments(db);
            }

            // Elapsed time is logged in seconds: for example, 1500 ms divided by 1E3 is logged as
            // 1.5.
            AppLogger.log(AppLogger.LogGroup.DATABASE, LOG_TAG, "REINDEXING views: " + viewsForReindexing.size() + " | time: " + (System.currentTimeMillis() - startTime) / 1E3);

        } catch (NullPointerException e) {
            // A null database passed in shows up here as a NullPointerException, so that database
            // is skipped with a log entry instead of failing the whole reindex run.
            AppLogger.log(AppLogger.LogGroup.EXCEPTION, LOG_TAG, "Database not existing yet, skipping reindexing.");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private static void broadcastReindexIdle() {
        // Progress -1/-1 is sent first, then a 250 ms pause separates it from the idle broadcast.
        broadcastReindexProgress(-1, -1);
        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Intent i = new Intent(StorageManager.getInstance().getContext(), IntentBroadcastReceiverGateway.class);
        i.setAction("com.obrolio.DB_REINDEXING_IDLE");
        StorageManager.getInstance().getContext().sendBroadcast(i);
    }


    /**
     * Sends the current and total document counts as extras; within this class it is only called
     * with -1/-1, just before the idle intent.
     */
    public static void broadcastReindexProgress(int currentDocument, int totalDocuments) {
        Intent i = new Intent(StorageManager.getInstance().getContext(), IntentBroadcastReceiverGateway.class);
        i.setAction("com.obrolio.DB_REINDEXING_PROGRESS");
        i.putExtra("currentDocument", currentDocument);
        i.putExtra("totalDocuments", totalDocuments);
        StorageManager.getInstance().getContext().sendBroadcast(i);
    }


    private static void broadcastReindexStart() {
        Intent i = new Intent(StorageManager.getInstance().getContext(), IntentBroadcastReceiverGateway.class);
        i.setAction("com.obrolio.DB_REINDEXING_START");
        StorageManager.getInstance().getContext().sendBroadcast(i);
    }

    /**
     * Returns true only when the last error is an HTTP 401. In that case the replicator is marked
     * unauthorized, its replication is stopped and dropped, and a re-login is requested. Any other
     * error, including a non-HTTP one where the code stays -1, unregisters the replicator and
     * blocks the calling thread until the network is usable, then restarts all pulls and returns
     * false.
     */
    private boolean handleUnauthorized(Replicator replicator, final String replicatorName, final Database database) {
        int code = -1;
        if (replicator.lastError instanceof RemoteRequestResponseException) {
            code = ((RemoteRequestResponseException) replicator.lastError).getCode();
        }
        if (code == 401) {
            AppLogger.log(AppLogger.LogGroup.REPLICATION, LOG_TAG, "Unauthorized replicator detected " + replicatorName);

            // getReplication is read before setReplication(null), so stop reaches the live
            // replication before the reference is dropped.
            replicator.setAuthorized(false);
            replicator.getReplication().stop();
            replicator.setReplication(null);

            requestNewSyncDetails();

            return true;
        } else {
            waitForConnection(replicatorName, database);
            return false;
        }
    }

    private void waitForConnection(String replicatorName, Database database) {
        ReplicatorRegistry.getInstance().unregister(replicatorName, database);
        // Keeps waiting while there is no network, or while the Wi-Fi-only preference is on and
        // Wi-Fi is off. Because && binds tighter than ||, a mobile connection ends the wait only
        // when that preference is off.
        while (!NetworkUtils.isNetworkConnected() || PreferenceUtils.getBoolean("PREF_KEY_WIFI_ONLY", false) && !DeviceInfo.isWifiConnected()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Restarts the system table pull, the company commands pull and a first-run table pull for
        // every collected app id.
        refreshAllPulls();
    }

    /**
     * Writes "1" under buildPrefKey for the logged-in user and appId; isFirstRunDone checks only
     * that a key with that prefix exists. With no logged-in user nothing is written.
     */
    private void saveFirstRunFlag(String appId) {
        try {
            AgUser loggedInUser = GnLogin.loggedInUser;
            if (loggedInUser != null) {
                PreferenceUtils.putString(ReplicationManager.buildPrefKey(loggedInUser.getUserId(), appId), "1");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActive(String replicatorName) {

    }


    @Override
    public void onIdle(Replication.ChangeEvent event, String replicatorName) {


        // Only the push-all replicator is handled: it compacts its database, calls the empty
        // onPushComplete hook, logs traffic and restarts on the event's local database.
        switch (replicatorName) {

            case "replicatorPushAll":

                Replicator r = ReplicatorRegistry.getInstance().getReplicator(replicatorName, event.getSource().getLocalDatabase());
                if (r != null) {
                    r.compactDatabase();
                }
                onPushComplete(null);

                TrafficLogger.logTrafficStats("ALL DOCS PUSHED");
                ReplicatorRegistry.getInstance().restart(replicatorName, event.getSource().getLocalDatabase());

                break;
        }


    }

    @Override
    public void onProgress(String replicatorName, Replication.ChangeEvent event, int completed, int total) {

        // The first-run and continuous data pulls both feed the same change counter in
        // onPullChange.
        switch (replicatorName) {

            case "replicatorPullAllDataFirstRun":
                onPullChange(event);
                break;

            case "replicatorPullAllDataContinuous":
                onPullChange(event);
                break;

        }

    }

    @Override
    public void onStopped(Database database, Replicator replicator) {

        // The stopped replicator's name selects its follow-up; the table and data first-run cases
        // chain into each other.
        switch (replicator.getName()) {

            case "replicatorPullDefaultAppTranslations":
                // When the default translations pull stops, languages are cleaned and the same
                // pull is restarted as a continuous replicator on the system database.
                StorageManager.getInstance().getResourceRepository().cleanLanguages();
                Database systemDb = databases.openDatabase("system");
                startReplicator(systemDb, "replicatorPullDefaultAppTranslations", null, Replicator.SyncScope.SYSTEM, true);
                // The generic translations pull uses the id of the system table found under
                // mainUser's obrolio_$defaultApp entry, which collectChannels turns into
                // appdata_<id>.
                AbstractAgDocument appTable = StorageManager.getInstance().getTableRepository("system").getTableByCompanyAndAppIdAndName("mainUser", "system", "obrolio_$defaultApp");
                if (appTable != null) {
                    startReplicator(databases.openDatabase("system"), "replicatorPullGenericAppTranslationsData", appTable.getId(), Replicator.SyncScope.SYSTEM, true);
                }

                // For $defaultApp no current-app translation pull is started.
                if (ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId().equals("$defaultApp")) {

                    return;
                }

                // The app's table is found by the appName string read from common.xml in the
                // settings folder. Its id becomes the channel of a one-shot pull into the current
                // app's database.
                appTable = StorageManager.getInstance().getTableRepository("system").getTableByCompanyAndAppIdAndName("mainUser", "system", XmlResourceParser.readStringResourceFromFile(AppDirectories.INSTANCE.getSettingsFolder().getFile("common.xml"), "appName"));
                if (appTable != null) {
                    startReplicator(databases.openDatabase(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()), "replicatorPullCurrentGenericAppTranslationsData", appTable.getId(), Replicator.SyncScope.DATA, false);
                }
                break;


            case "replicatorPullCurrentGenericAppTranslationsData":
                // When that one-shot pull stops, it is restarted as continuous, with the table id
                // read again through the same lookup.
                startReplicator(database, "replicatorPullCurrentGenericAppTranslationsData", StorageManager.getInstance().getTableRepository("system").getTableByCompanyAndAppIdAndName("mainUser", "system", XmlResourceParser.readStringResourceFromFile(AppDirectories.INSTANCE.getSettingsFolder().getFile("common.xml"), "appName")).getId(), Replicator.SyncScope.DATA, true);
                break;


            case "replicatorPullAllDataFirstRun":
                Replication firstRunReplication = replicator.getReplication();
                // An error is handled only while this user's first run for the current app is not
                // done. If handleUnauthorized returns false, the case ends without storing the
                // sequence or starting FirstRunTask. After a 401, or when there is no error, both
                // steps run.
                if (replicator.lastError != null && !isFirstRunDone(GnLogin.loggedInUser.getUserId(), ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId())) {
                    if (!handleUnauthorized(replicator, replicator.getName(), database)) {
                        break;
                    }
                }

                storeFirstSequenceEnd(database, firstRunReplication);
                // FirstRunTask runs on its own thread because it polls until the sync is idle
                // before handing over to FirstRunFinisher.
                new Thread(new FirstRunTask(this, replicator, replicator.getName(), database)).start();

                break;


            case "replicatorPullConfigurationSet":

                Intent i = new Intent(StorageManager.getInstance().getContext(), IntentBroadcastReceiverGateway.class);
                i.setAction("com.obrolio.CONFIGURATION_REPLICATED");
                // The filter params serve as the appId extra, and the filter name is those params
                // appended to configurationSetReplicationFilter/configurationSet.
                i.putExtra("appId", replicator.getFilterParams());
                i.putExtra("INTENT_CONFIGURATION_REPLICATED_EXTRA_FILTER_NAME", "configurationSetReplicationFilter/configurationSet" + replicator.getFilterParams());
                StorageManager.getInstance().getContext().sendBroadcast(i);
                break;

            case "replicatorPullConfigurationSetUpdate":
                i = new Intent(StorageManager.getInstance().getContext(), IntentBroadcastReceiverGateway.class);
                i.setAction("com.obrolio.CONFIGURATION_REPLICATED");
                // The update variant sends an empty update-app extra instead of the appId extra.
                i.putExtra("INTENT_CONFIGURATION_REPLICATED_EXTRA_UPDATE_APP", "");
                i.putExtra("INTENT_CONFIGURATION_REPLICATED_EXTRA_FILTER_NAME", "configurationSetReplicationFilter/configurationSet" + replicator.getFilterParams());

                StorageManager.getInstance().getContext().sendBroadcast(i);
                break;


            case "replicatorPullAllTablesFirstRun":

                // Same rule as the data first run: an error that is not a 401 ends the case while
                // the first run is not done.
                if (replicator.lastError != null && !isFirstRunDone(GnLogin.loggedInUser.getUserId(), ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId())) {
                    if (!handleUnauthorized(replicator, replicator.getName(), database)) {
                        break;
                    }
                }

                // The one-shot tables replicator is stopped and unique views are built for its app
                // id. Then the one-shot data pull for the same database starts, and the last sync
                // time is stored in epoch milliseconds.
                ReplicatorRegistry.getInstance().stop(replicator.getName(), database);
                AppLogger.log(AppLogger.LogGroup.REPLICATION, LOG_TAG, "REPLICATOR_PULL_ALL_TABLES_FIRST_RUN complete.");

                databases.createUniqueViews(replicator.getFilterParams(), database);
                startFirstRunPull(database, replicator.getFilterParams());

                PreferenceUtils.putLong("PREF_KEY_LAST_SYNC", new Date().getTime());
                break;


            default:
                // Any other stopped replicator with an error goes through the same 401 check, and
                // its return value is not used.
                if (replicator.lastError != null) {
                    handleUnauthorized(replicator, replicator.getName(), database);
                }
        }


    }


    /**
     * These package-level bridges let FirstRunTask and FirstRunFinisher reach private members and
     * the log tag.
     */
    static boolean isSyncIdle(ReplicationManager instance) {
        return instance.noFirstRunActive();
    }

    static void saveFirstRunFlagFor(ReplicationManager instance, String appId) {
        instance.saveFirstRunFlag(appId);
    }

    static String getTag() {
        return LOG_TAG;
    }

    static void announceReindexStart() {
        broadcastReindexStart();
    }

    /**
     * Builds the set of app ids to sync: each non-null appId from the current app's replication
     * filters, plus the current app unless it is $defaultApp. A null filter list leaves only the
     * current app, or an empty set.
     */
    public static HashSet<String> collectAppIds(String currentAppId) {
        ArrayList<ConfigEntry> replicationFilters = ReplicationFilterLoader.getReplicationFilters(currentAppId, true);

        HashSet<String> appIds = new HashSet<String>();

        //add appIds from replication filters
        if (replicationFilters != null) {

            for (ConfigEntry filter : replicationFilters) {

                if (filter.getAppId() != null && !appIds.contains(filter.getAppId())) {
                    appIds.add(filter.getAppId());
                }

            }

        }
        //add current appId
        if (!ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId().equals("$defaultApp")) {
            // The id added here is read from the application instance; the currentAppId argument
            // only selects which filters are loaded.
            appIds.add(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
        }


        return appIds;
    }

    public static String buildPrefKey(String userId, String appId) {
        // The fixed prefix is followed by the user id and the appId with slashes removed; for
        // example, user u1 and appId a/b give the prefix plus u1ab.
        return "agUfR" + userId + appId.replace("/", "");
    }

    /**
     * Returns false while any registered first-run data replicator is running or has an error, and
     * also when the check throws. A null replication makes isRunning throw, which also yields
     * false. Returns true otherwise, including when no such replicator is registered.
     */
    private boolean noFirstRunActive() {

        try {
            ConcurrentHashMap<String, Replicator> replicators = new ConcurrentHashMap<>(ReplicatorRegistry.getInstance().getReplicators());


            for (Replicator r : replicators.values()) {

                if (r.getName().equals("replicatorPullAllDataFirstRun") && r.getReplication().isRunning()) {
                    return false;

                } else if (r.getName().equals("replicatorPullAllDataFirstRun") && r.lastError != null) {
                    return false;
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        return true;
    }


    /**
     * Maps a replicator name to its sync channel list. Unknown names give an empty list, which
     * makes startReplicator skip the start; null is returned only if an exception escapes the
     * switch.
     */
    private List collectChannels(String replicatorType, AgUserAndroid userEntry, String appId) {
        List list = null;
        try {

            list = new ArrayList<String>();

            switch (replicatorType) {
                case "replicatorPullAllTablesFirstRun":
                case "replicatorPullAllTablesContinuous":
                    if (userEntry != null && userEntry.getCompany() != null && appId != null) {
                        // For example, company acme and appId sales give apptables_acme_sales; the
                        // one fixed appId is read from mainUser's tables instead.
                        if (appId.equals("IIoTDevicesMngTool")) {
                            list.add("apptables_mainUser_" + appId);
                        } else {
                            list.add("apptables_" + userEntry.getCompany() + "_" + appId);
                        }
                    }
                    break;
                case "replicatorPullAllSystemTablesContinuous":

                    /*
                    only system table
                    */

                    if (appId != null && appId.equals("IIoTDevicesMngTool")) {

                        // For that fixed appId the system case uses the app's own tables channel
                        // and skips the company system channel.
                        list.add("apptables_mainUser_" + appId);

                        break;
                    }
                    if (userEntry != null && userEntry.getCompany() != null) {
                        list.add("apptables_" + userEntry.getCompany() + "_system");
                    }
                    break;
                case "replicatorPullAllSystemDataGeofencesContinuous":
                    if (userEntry != null && userEntry.getCompany() != null) {
                        AbstractAgDocument table = StorageManager.getInstance().getTableRepository("system").getTableByCompanyAndAppIdAndName(userEntry.getCompany(), "system", "SystemGeofences");

                        // If the lookup returns null, getId throws, the outer catch returns null
                        // and no geofence replicator is started.
                        list.add("appdata_" + table.getId());
                    }

                    break;
                case "replicatorPullAllDataFirstRun":
                case "replicatorPullAllDataContinuous":
                    // missing tables only skip the data channels, they do not abort the collection
                    try {
                        if (appId != null && appId.equals("IIoTDevicesMngTool")) {
                            list.add("appdata_mainUser__IIoTDevicesMngTool__devices");
                            list.add("appdata_mainUser__IIoTDevicesMngTool__customers");
                            list.add("appdata_mainUser__IIoTDevicesMngTool__configurationFiles");
                            list.add("appdata_mainUser__IIoTDevicesMngTool__model");
                            list.add("appdata_mainUser__IIoTDevicesMngTool__useCase");
                            AppLogger.log(AppLogger.LogGroup.REPLICATION, LOG_TAG, appId + ": Channels = " + list.size());

                        } else if (userEntry != null) {


                            // The data channels come from a replication plan built from the
                            // current app's configuration type, the user id, the company and
                            // appId's table service. A null plan or table list adds nothing, so
                            // the list stays empty.
                            ConfigurationType config = StorageManager.getInstance().getConfigurationRepository("system").getConfigurationType(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
                            ReplicationPlan replicationPlan = ReplicationPlanner.buildReplicationPlan(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId(), userEntry.getUserId(), userEntry.getCompany(), config, StorageManager.getInstance().getTableService(appId));
                            if (replicationPlan != null && replicationPlan.getTables() != null) {
                                AppLogger.log(AppLogger.LogGroup.REPLICATION, LOG_TAG, appId + ": Channels = " + replicationPlan.getTables().size());
                                list.addAll(replicationPlan.getTables());
                            } else {
                                AppLogger.log(AppLogger.LogGroup.REPLICATION, LOG_TAG, "Channels not created, data missing");
                            }
                        }
                    } catch (Exception e) {
                        // Exceptions whose message mentions stored tables are not printed;
                        // channels added before the exception stay in the list.
                        if (e.getMessage() != null && !e.getMessage().contains("have stored tables")) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case "replicatorPullUpdateRequestsContinuous":
                    // One channel per device, keyed by the device serial.
                    list.add("launcher_entry_update_requests_" + DeviceSerial.getSerial());
                    break;
                case "replicatorPullConfigurationSet":
                case "replicatorPullConfigurationSetUpdate":
                    if (appId != null) {
                        list.add("app_" + appId);
                    } else {
                        AppLogger.log(AppLogger.LogGroup.REPLICATION, LOG_TAG, "Channels not created, appId not provided");

                    }
                    break;
                case "replicatorPullCommands":
                    list.add("launcher_generalCommands");
                    break;
                case "replicatorPullExecuteCommandsCompany":
                    if (userEntry != null) {
                        list.add("launcher_companyCommands_" + userEntry.getCompany());
                    }
                    break;


                case "replicatorPullExecuteCommandsAll":
                    list.add("launcher_companyCommands_all");
                    break;

                case "replicatorPullDefaultAppTranslations":
                    list.add("apptables_mainUser_resource");
                    list.add("apptables_mainUser_system_resources");
                    list.add("appdata_mainUser__system__ResourcesLanguages");
                    list.add("appdata_mainUser__system__ResourcesFlavours");
                    list.add("appdata_mainUser__system__ResourcesApplications");
                    break;
                case "replicatorPullGenericAppTranslationsData":
                    // Here appId holds a table id passed in from onStopped, which gives
                    // appdata_<table id>.
                    list.add("appdata_" + appId);
                    break;
                case "replicatorPullCurrentGenericAppTranslationsData":
                    list.add("appdata_" + appId);
                    break;
            }
            AppLogger.log(AppLogger.LogGroup.REPLICATION, LOG_TAG, "Replicator:  " + replicatorType + ", collected channels: " + list);

            return list;
        } catch (Exception ex) {
            ex.printStackTrace();

        }

        return null;
    }

    /**
     * Records the last sequence for the replication's remote checkpoint, or "0" when there is
     * none, once per database name; an existing value is never overwritten.
     */
    private void storeFirstSequenceEnd(Database database, Replication replication) {

        if (PreferenceUtils.getString(database.getName() + "_PULL_FIRST_SEQUENCE_END", null) == null) {
            String lastSequence = database.lastSequenceWithCheckpointId(replication.remoteCheckpointDocID());
            if (lastSequence != null) {
                PreferenceUtils.putString(database.getName() + "_PULL_FIRST_SEQUENCE_END", lastSequence);
            } else {
                PreferenceUtils.putString(database.getName() + "_PULL_FIRST_SEQUENCE_END", "0");
            }
        }

    }


    private void startReplicator(final Database db, final String replicatorType, final String appId, final Replicator.SyncScope syncScope, boolean continuous) {

        // The count runs on its own thread, only for the first-run tables pull while syncStatus is
        // still 0. It is set only if no first-run flag exists for the user and the current app,
        // and the replicator below is created without waiting for it.
        if (replicatorType.equals("replicatorPullAllTablesFirstRun") && syncStatus == 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    AgUser loggedInUser = GnLogin.loggedInUser;
                    if (loggedInUser != null) {
                        if (!PreferenceUtils.hasKeyWithPrefix(ReplicationManager.buildPrefKey(loggedInUser.getUserId(), ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()))) {
                            syncStatus = DatabaseManager.getReplicatorDocumentsCount();
                        }
                    }

                }
            }).start();
        }

        // Channels are computed for the logged-in user; the replicator is registered under its
        // type name and started on db.
        List channels = this.collectChannels(replicatorType, GnLogin.loggedInUser, appId);
        if (channels == null || channels.size() == 0) {
            AppLogger.log(AppLogger.LogGroup.REPLICATION, LOG_TAG, "Replicator: " + replicatorType + " channels are null. Not creating/starting pull replicator.");
            return;
        }

        Replicator pullReplicator = new Replicator(db, replicatorType, Replicator.ReplicatorType.PULL, syncScope, continuous, channels, null, appId);
        ReplicatorRegistry.getInstance().register(replicatorType, pullReplicator);
        ReplicatorRegistry.getInstance().start(replicatorType, db);
    }


    private void onPullChange(Replication.ChangeEvent event) {
        //do not re-index on minor changes
        if (event.getTransition() == null) {
            // Only events with no transition and unequal completed and total counts add to the
            // counter. The 501st such event reindexes the source database and resets the count to
            // 0.
            if (event.getCompletedChangeCount() != event.getChangeCount()) {
                changeCount += 1;
                if (changeCount > 500) {
                    changeCount = 0;
                    reindexViews(event.getSource().getLocalDatabase());
                }

            }
        }
    }


    public void onPushComplete(List channels) {

    }


    public void startContinuousDataPull(Database db, String appId) {
        changeCount = 0;

        startReplicator(db, "replicatorPullAllDataContinuous", appId, Replicator.SyncScope.DATA, true);
    }


    public void startUpdateRequestsPull(final Database db) {
        // A true databases.enabled suppresses this start, as it does in the other guarded starters
        // below.
        if (!databases.enabled) {
            startReplicator(db, "replicatorPullUpdateRequestsContinuous", null, Replicator.SyncScope.DATA, true);
        }
    }


    public void startGeofencesPull() {

        // Continuous geofence pull on the system database; its channel is built from the logged-in
        // user's company.
        startReplicator(this.databases.openDatabase("system"), "replicatorPullAllSystemDataGeofencesContinuous", null, Replicator.SyncScope.SYSTEM, true);

    }

    public void startSystemTablesPull() {

        startReplicator(this.databases.openDatabase("system"), "replicatorPullAllSystemTablesContinuous", null, Replicator.SyncScope.SYSTEM, true);
    }


    public void startTablesPull(Database db, String appId) {

        this.startReplicator(db, "replicatorPullAllTablesContinuous", appId, Replicator.SyncScope.TABLE, true);

        // Unique views are created after the continuous table pull is registered; on the first-run
        // path they are created after the one-shot pull stops.
        databases.createUniqueViews(appId, db);
    }

    public void startTablesFirstRun(Database db, String appId) {

        startReplicator(db, "replicatorPullAllTablesFirstRun", appId, Replicator.SyncScope.TABLE, false);

    }


    @Override
    public void processFinish(Object output, String tag) {

    }

    public void startCompanyCommandsPull() {
        startReplicator(this.databases.openDatabase("system"), "replicatorPullExecuteCommandsCompany", null, Replicator.SyncScope.SYSTEM, true);
    }


    /**
     * Logs in again to obtain new sync details. It is skipped while a refresh is marked running
     * or user details are being fetched. The chain is SsoLoginTask, processFinish with an
     * SsoUser, UserLoginTask, then processFinish with an AgUserAndroid, which calls
     * restartUnauthorized.
     */
    public void requestNewSyncDetails() {
        // A stored non-empty token selects NFC login, otherwise username and password; the user
        // name is lower-cased and trimmed first.
        AgUser loggedInUser = GnLogin.loggedInUser;
        if (loggedInUser != null) {

            if (!refreshingDetails && !userDetailsFetched) {

                UserSession u = UserRepository.getUserById(loggedInUser.getUserId());
                LoginData data = new LoginData(u.getUserName().toLowerCase().trim(), u.getPassword().toString(), u.getToken());
                SsoLoginTask t = null;

                if (u.getToken() != null && !u.getToken().equals("")) {
                    t = new SsoLoginTask(SsoLoginTask.LoginMode.NFC, this, 1, true, true);
                } else {
                    t = new SsoLoginTask(SsoLoginTask.LoginMode.USERPASS, this, 1, true, true);
                }
                AppLogger.log(AppLogger.LogGroup.CONNECTION, LOG_TAG, "Unauthorized replicator detected, retrieval of new sync details.");
                t.executeOnExecutor(ObrolioLauncherApplication.getExecutor(), data);
                // Set right after the task is submitted; processFinish clears it when the SsoUser
                // arrives.
                refreshingDetails = true;
            }
        }
    }

    @Override
    public void pushPreparedCommands() {
        // Push replicators get no channel list; the push filter name $pushCommands is passed
        // instead.
        Replicator pushReplicator = new Replicator(this.databases.openDatabase("system"), "replicatorPushPreparedCommands", Replicator.ReplicatorType.PUSH, Replicator.SyncScope.SYSTEM, true, null, "$pushCommands", null);
        ReplicatorRegistry.getInstance().register("replicatorPushPreparedCommands", pushReplicator);
        ReplicatorRegistry.getInstance().start("replicatorPushPreparedCommands", this.databases.openDatabase("system"));
    }

    @Override
    public void stopAllReplicators() {

        // Registry entries are cleared first. Then every replication still attached to each app
        // database and to the system database is stopped directly.
        ReplicatorRegistry.getInstance().clearReplicators();

        HashSet<String> appIds = collectAppIds(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
        for (String appId : appIds) {
            if (databases.openDatabase(appId) != null) {
                List<Replication> replications = databases.openDatabase(appId).getAllReplications();
                for (Replication replication : replications) {
                    replication.stop();

                }
            }
        }
        if (databases.openDatabase("system") != null) {
            List<Replication> replications = databases.openDatabase("system").getAllReplications();
            for (Replication replication : replications) {
                replication.stop();

            }

        }

    }

    @Override
    public void stopSystemReplicators() {
        // Only SYSTEM-scope entries are removed; data and table replicators keep running.
        ReplicatorRegistry.getInstance().removeByType(Replicator.SyncScope.SYSTEM);
        AppLogger.log(AppLogger.LogGroup.REPLICATION, LOG_TAG, "All system replicators stopped");
    }


    @Override
    public void requestCompanyCommandsPull() {
        if (!databases.enabled) {
            startReplicator(this.databases.openDatabase("system"), "replicatorPullExecuteCommandsCompany", null, Replicator.SyncScope.SYSTEM, true);
        }
    }

    @Override
    public void startCommandsPull() {


        if (!databases.enabled) {
            startReplicator(this.databases.openDatabase("system"), "replicatorPullCommands", null, Replicator.SyncScope.SYSTEM, true);
        }
    }


    @Override
    public boolean isFirstRunDone(String u, String appId) {
        // Any key starting with the built prefix counts as done, whatever its value.
        return PreferenceUtils.hasKeyWithPrefix(buildPrefKey(u, appId));
    }

    @Override
    public void stopDataReplicators() {

        // TABLE-scope replicators are not removed here.
        ReplicatorRegistry.getInstance().removeByType(Replicator.SyncScope.DATA);
        ReplicatorRegistry.getInstance().removeByType(Replicator.SyncScope.TABLEANDDATA);
        AppLogger.log(AppLogger.LogGroup.REPLICATION, LOG_TAG, "All data/tableAndData replicators stopped");
    }

    @Override
    public void refreshAllPulls() {
        // Each first-run table pull started here later leads, through onStopped, to the data first
        // run for that app id.
        if (!databases.enabled) {

            startSystemTablesPull();
            startCompanyCommandsPull();
            HashSet<String> appIds = collectAppIds(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
            for (String appId : appIds) {
                startTablesFirstRun(StorageManager.getInstance().getDatabases().openDatabase(appId), appId);
            }
        }

    }

    @Override
    public void startConfigurationPull(String appId) {
        startReplicator(this.databases.openDatabase("system"), "replicatorPullConfigurationSet", appId, Replicator.SyncScope.SYSTEM, false);
    }

    @Override
    public void pushAll() {

        if (!databases.enabled) {
            // The system push and the per-app pushes share the registry name replicatorPushAll and
            // differ only by database; onIdle restarts whichever one went idle.
            Replicator pushReplicatorCommAlll = new Replicator(this.databases.openDatabase("system"), "replicatorPushAll", Replicator.ReplicatorType.PUSH, Replicator.SyncScope.SYSTEM, true, null, "$pushAll", null);
            ReplicatorRegistry.getInstance().register("replicatorPushAll", pushReplicatorCommAlll);
            ReplicatorRegistry.getInstance().start("replicatorPushAll", this.databases.openDatabase("system"));

            HashSet<String> appIds = collectAppIds(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());

            for (String appId : appIds) {
                Database db = StorageManager.getInstance().getDatabases().openDatabase(appId);


                Replicator pushReplicator = new Replicator(db, "replicatorPushAll", Replicator.ReplicatorType.PUSH, Replicator.SyncScope.TABLEANDDATA, true, null, "$pushAll", null);
                ReplicatorRegistry.getInstance().register("replicatorPushAll", pushReplicator);
                ReplicatorRegistry.getInstance().start("replicatorPushAll", db);

            }
        }

    }

    @Override
    public void startConfigurationUpdatePull(String appId) {
        startReplicator(this.databases.openDatabase("system"), "replicatorPullConfigurationSetUpdate", appId, Replicator.SyncScope.SYSTEM, false);
    }


    @Override
    public void initiateCommandsReplication() {

        // Runs the commands pull, the all-companies commands pull, then the prepared-commands
        // push. An exception skips the remaining steps and is only printed.
        AppLogger.log(AppLogger.LogGroup.INFO, LOG_TAG, "initiateCommandsReplication() ENTER");
        try {
            /*
            Replication logic for PUSH/PULL commands
             */
            startCommandsPull();


            startAllCommandsPull();
            pushPreparedCommands();


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void startAllCommandsPull() {
        if (!databases.enabled) {
            startReplicator(this.databases.openDatabase("system"), "replicatorPullExecuteCommandsAll", null, Replicator.SyncScope.SYSTEM, true);
        }
    }

    @Override
    public void onRemoved(String replicatorName) {
        // Every removed replicator, whatever its name, is treated as unauthorized and triggers a
        // re-login request, which the two flags limit to one chain at a time.
        switch (replicatorName) {


            default:
                AppLogger.log(AppLogger.LogGroup.REPLICATION, LOG_TAG, "Unauthorized replicator: " + replicatorName);
                requestNewSyncDetails();
                break;


        }
    }

    @Override
    public void processFinish(Object output) {
        // Handles both login steps according to the result type. An SsoUser clears
        // refreshingDetails, but only one whose error is non-null and not "fail" goes on to store
        // the user and start UserLoginTask.
        String userJson = null;
        if (output instanceof SsoUser) {
            refreshingDetails = false;
            SsoUser u = (SsoUser) output;
            if (u.getError() == null || u.getError().equals("fail")) {

            } else {
                // The SSO JSON is written only when the user already exists locally.
                if (UserRepository.getUserById(u.getUserId().toString()) != null) {
                    try {

                        userJson = ObrolioLauncherApplication.objectMapper.writeValueAsString(u);

                    } catch (JsonProcessingException ex) {
                        ex.printStackTrace();
                    }
                    UserRepository.updateUser(u.getUserId().toString(), u.getUserName(), null, null, userJson, null);
                    AppLogger.log(AppLogger.LogGroup.CONNECTION, LOG_TAG, "SsoUser updated");


                }

                UserLoginTask task = new UserLoginTask(this, 1, u.getTicket());

                // The user details URL carries the launcher version code and the device serial as
                // query parameters.
                task.executeOnExecutor(ObrolioLauncherApplication.getExecutor(), new String[]{LauncherUrls.getMyConfig("api/ag/user?launcherVersion=" + DeviceInfo.getAppVersionCode() + "&deviceSerialNumber=" + DeviceSerial.getSerial()).getUrl()});
                // With this set, requestNewSyncDetails starts no other login until the user
                // details arrive.
                userDetailsFetched = true;
            }
        } else if (output instanceof AgUserAndroid) {
            userDetailsFetched = false;
            AgUser u = (AgUserAndroid) output;
            try {

                userJson = ObrolioLauncherApplication.objectMapper.writeValueAsString(u);

            } catch (JsonProcessingException ex) {
                ex.printStackTrace();
            }
            // The AgUser JSON goes into the last field of the stored record, again only for an
            // existing local user.
            if (UserRepository.getUserById(u.getUserId()) != null) {

                UserRepository.updateUser(u.getUserId(), u.getUserName(), null, null, null, userJson);
                AppLogger.log(AppLogger.LogGroup.CONNECTION, LOG_TAG, "AgUser updated");

            }


            AppLogger.log(AppLogger.LogGroup.CONNECTION, LOG_TAG, "Replication details refreshed");
            // After the refreshed details are stored, the registry restarts the replicators that
            // handleUnauthorized marked unauthorized.
            ReplicatorRegistry.getInstance().restartUnauthorized();
        } else if (output == null) {
            // A failed user details request ends the refresh too, so a later 401 logs in again.
            userDetailsFetched = false;
        }
    }
}
