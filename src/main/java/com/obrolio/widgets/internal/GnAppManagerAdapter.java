/*
 * Backs the app manager list, where each row shows an app's localized name, a status label and a
 * colored status button that starts an install or an uninstall. An APK install looks up the app's
 * download configuration and then either downloads the file from a repository URL or hands off to
 * the store installer. A zip install first checks a minimum launcher version, then waits on a
 * shared flag and lock so that only one replication runs at a time. Both install paths also start
 * a thread that registers the install with the server and saves the returned user locally. Per-app
 * progress lives in a static map keyed by app name, which getView reads to choose a row's label;
 * an uninstall runs as an AsyncTask that deletes files and then sends a broadcast.
 */
package com.obrolio.widgets.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrovik.ag.storage.api.forms.AgAppAndroid;
import com.talrovik.ag.storage.api.forms.AgUserAndroid;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.R;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.activities.MigrateToApkActivity;
import com.obrolio.entities.Apk;
import com.obrolio.entities.Configuration;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.receivers.IntentBroadcastReceiverGateway;
import com.obrolio.storage.ConfigurationSetDeployer;
import com.obrolio.storage.StorageManager;
import com.obrolio.utils.update.DownloadOtaManager;

import app.auth.DeviceSerial;
import app.auth.ReplicationManager;
import app.database.schema.AppInstallChecker;
import app.database.schema.UserRepository;
import app.log.AppLogger;
import app.resources.cache.ResourceManager;
import app.storage.AppDirectories;
import app.util2.DeviceInfo;
import app.util2.DialogManager;
import app.util2.SyncConstants;
import app.util2.NetworkUtils;
import app.util2.PreferenceUtils;
import app.util2.ShortcutHelper;
import app.util2.StringHelper;
import app.util2.ViewUtils2;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import launcher.LauncherUrls;

/**
 * The rows are positions in the apps list; any change to that list needs notifyDataSetChanged
 * before the list view shows it.
 */
public class GnAppManagerAdapter extends BaseAdapter {

    /**
     * A transient per-app state. An app with no entry in hmAppState is idle, and getView then
     * falls back to the app's installed flag.
     */
    public enum AppState {
        INSTALL_PROGRESS,
        UNINSTALL_PROGRESS,
    }

    /**
     * Filter values; FILTER starts as ALL_APPS.
     */
    public static final String INSTALLED_APPS = "INSTALLED_APPS";
    public static final String ALL_APPS = "ALL_APPS";
    private static String FILTER = ALL_APPS;

    private Context context;

    /**
     * Holds one id table for each row this adapter has inflated, added in the order the rows were
     * created; getViewById searches the tables in that order.
     */
    List<Hashtable<String, Integer>> allIds = new ArrayList<>();

    /**
     * The backing list in display order. sortApps reorders it; addApp appends without notifying,
     * so callers can add many apps and refresh once.
     */
    private ArrayList<AgAppAndroid> apps = new ArrayList<>();
    /**
     * Inflates each row from XML and, right after inflating, supplies the table of local ids for
     * that row.
     */
    private XmlLayoutInflater parser;

    /**
     * Static, so every adapter instance shares it. It is keyed by app name, and while an entry
     * exists clickInstallUninstall ignores further taps for that app.
     */
    public static HashMap<String, AppState> hmAppState = new HashMap<>();

    /**
     * Resolved once in the constructor and reused for every row that getView binds.
     */
    String installProgressMessage;
    String unInstallProgressMessage;
    String installMessage;
    String uninstallMessage;

    public static final String TAG = GnAppManagerAdapter.class.getName();

    /**
     * Set only while replicationLock is held and cleared in a finally block outside it; volatile
     * so that a thread polling it sees the clear.
     */
    public volatile boolean isReplicating = false;

    /**
     * Makes the check of isReplicating and the set to true one step, so only one replication
     * thread gets past the wait at a time.
     */
    private final Object replicationLock = new Object();

    /**
     * Stores the inflater and context and resolves the four status labels through ResourceManager.
     */
    public GnAppManagerAdapter(Context context, XmlLayoutInflater inflater, View appManager, int maxHeight) {
        parser = inflater;
        this.context = context;
        installProgressMessage = ResourceManager.getInstance().getStringForApp("@string/$appManagerInstallProgress");
        unInstallProgressMessage = ResourceManager.getInstance().getStringForApp("@string/$appManagerUninstallProgress");
        installMessage = ResourceManager.getInstance().getStringForApp("@string/$appManagerInstall");
        uninstallMessage = ResourceManager.getInstance().getStringForApp("@string/$appManagerUninstall");
    }

    /**
     * Returns false when the sizes differ, when an app's name matches nothing in the other list,
     * or when two apps with the same name have different display names in the current locale.
     */
    public boolean checkIfListIsIdentical(List<AgAppAndroid> receivedApps) {
        // Checking the sizes first skips the nested loops when the counts already differ.
        if (apps.size() != receivedApps.size()) {
            return false;
        }

        // Each local app scans the whole received list. The inner loop keeps going after a match,
        // so every entry with the same name has its display name compared.
        for (AgAppAndroid myapp : apps) {
            boolean found = false;
            for (AgAppAndroid newApp : receivedApps) {
                if (myapp.getName().equals(newApp.getName())) {
                    found = true;
                    if (!myapp.getDisplayNameByLocale(ObrolioLauncherApplication.getLocaleTag()).equals(newApp.getDisplayNameByLocale(ObrolioLauncherApplication.getLocaleTag()))) {
                        return false;
                    }
                }
            }
            if (!found) {
                return false;
            }
        }

        return true;
    }

    /**
     * Removes from the list every app that newApps does not contain, judged by equals.
     * Iterator.remove avoids a ConcurrentModificationException. Unlike clearApps, this method does
     * not call notifyDataSetChanged.
     */
    public void clearRemovedApps(List<AgAppAndroid> newApps) {
        Iterator<AgAppAndroid> iterator = apps.iterator();
        while (iterator.hasNext()) {
            AgAppAndroid app = iterator.next();
            if (!newApps.contains(app)) {
                iterator.remove();
            }
        }
    }

    /**
     * A zip app counts as installed only when its app folder exists and lists at least one entry;
     * an empty folder counts as not installed.
     */
    public static boolean checkIfAppZipInstalled(AgAppAndroid app) {
        // Check if App folder exists
        File f = AppDirectories.INSTANCE.getAppFolder(new ObrolioApp(app.getName()));

        if (f.exists()) {
            try {
                // File.list returns null when the path is not a directory or cannot be read; that
                // case is handled the same way as an empty folder.
                String[] folderIndex = f.list();
                if (folderIndex == null || folderIndex.length == 0) {
                    return false;
                } else {
                    return true;
                }
            } catch(Exception ex) {
                ex.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Maps the app name to a package name and asks the package manager about it. For an app that
     * is not an APK this always returns false.
     */
    public static boolean checkIfAppApkInstalled(Context c, AgAppAndroid app) {
        if (app.isApk()) {
            return ShortcutHelper.isPackageInstalled(c, ShortcutHelper.toAppPackage(app.getName()));
        }

        return false;
    }

    /**
     * Either check is enough, so an APK app that still has an app folder counts as installed even
     * after its package is gone.
     */
    public static boolean checkIfAppInstalled(Context c, AgAppAndroid app) {
        return (checkIfAppApkInstalled(c, app) || checkIfAppZipInstalled(app));
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int i) {
        return apps.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0; rows are told apart only by position.
        return 0;
    }

    public void addApp(AgAppAndroid app) {
        apps.add(app);
    }

    /**
     * Unlike addApp, this clears the list and refreshes the view at once.
     */
    public void clearApps() {
        apps.clear();
        notifyDataSetChanged();
    }

    /**
     * Linear search that returns the first app with an exactly equal name, or null if none
     * matches.
     */
    public AgAppAndroid getApp(String name) {
        for (AgAppAndroid app : apps) {
            if (app.getName().equals(name)) {
                return app;
            }
        }

        return null;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        // A recycled convertView is rebound as it is; only a newly inflated row adds an id table
        // to allIds.
        View v = convertView;
        if (convertView == null) {
            // inflate the XML of the row layout
            v = ViewUtils2.inflateLayout(parser, "", "widget_appmanager_row.xml", parent);
            if(v != null){
                // Rebuilds the layout params as AbsListView.LayoutParams, keeping the inflated
                // width and height, because that is the params type the list's children use.
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(v.getLayoutParams().width, v.getLayoutParams().height);
                v.setLayoutParams(params);
                // Must run straight after this inflate so that the captured table belongs to this
                // row's views.
                allIds.add(parser.getLocalIdTable());
            }
        }

        TextView t;
        View appName = null;
        // Each of the three views is looked up first by its XML id through the inflater's tables
        // and then, as a fallback, by the compiled R.id.
        appName = findExternalViewById(parser, v, "tvappManagerAppName");
        if(appName!=null){
            t = (TextView) appName;
        } else {
            t = v.findViewById(R.id.tvappManagerAppName);
        }

        View appStatus = null;
        appStatus = findExternalViewById(parser, v, "tvAppManagerInstalledApplicationText");
        TextView tAppStatus;
        if(appStatus!=null){
            tAppStatus = (TextView) appStatus;
        } else {
            tAppStatus = v.findViewById(R.id.tvAppManagerInstalledApplicationText);
        }

        View semaphoreBackground = null;
        semaphoreBackground = findExternalViewById(parser, v, "ivAppManagerInstalledApplicationBackground");
        ImageView semaphore;
        if(semaphoreBackground!=null){
            semaphore = (ImageView) semaphoreBackground;
        } else {
            semaphore = v.findViewById(R.id.ivAppManagerInstalledApplicationBackground);
        }

        if (t != null) {
            t.setText(apps.get(pos).getDisplayNameByLocale(ObrolioLauncherApplication.getLocaleTag()));
        }

        if (tAppStatus != null) {
            // An in-progress state takes precedence over the installed flag. For example, an
            // installed app that has UNINSTALL_PROGRESS shows the uninstall-progress text on the
            // fixed in-progress color instead of the uninstall label.
            AppState state = hmAppState.get(apps.get(pos).getName());
            if (state != null && state == AppState.INSTALL_PROGRESS) {
                tAppStatus.setText(installProgressMessage);
                semaphore.setBackgroundColor(Color.parseColor("#808080"));
                // Click sounds are muted in both progress states, because a tap there returns
                // early in clickInstallUninstall.
                semaphore.setSoundEffectsEnabled(false);
            } else if (state != null && state == AppState.UNINSTALL_PROGRESS) {
                tAppStatus.setText(unInstallProgressMessage);
                semaphore.setBackgroundColor(Color.parseColor("#808080"));
                semaphore.setSoundEffectsEnabled(false);
            } else if (!apps.get(pos).getIsInstalled()) {
                tAppStatus.setText(installMessage);
                semaphore.setBackgroundColor(Color.parseColor("#46B4E7"));
                semaphore.setSoundEffectsEnabled(true);
            } else
            {
                tAppStatus.setText(uninstallMessage);
                semaphore.setBackgroundColor(Color.parseColor("#46B4E7"));
                semaphore.setSoundEffectsEnabled(true);
            }

            // A new listener is set on every bind so that pos always matches the row as it is
            // currently bound.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // -> APK app with an existing app folder -> Migrate to Apk Activity
                    // -> Otherwise -> If APK is installed -> open app
                    if (apps.get(pos).isApk()) {
                        File appFile = AppDirectories.INSTANCE.getAppFolder(new ObrolioApp(apps.get(pos).getName()));
                        if (appFile.exists()) {
                            // The configuration lookup and startActivity run on a new thread.
                            // isAppStoreGoogle is true unless a configuration exists and names the
                            // "obrolio" store, so a missing configuration counts as Google.
                            new Thread(() -> {
                                Apk apk = DownloadOtaManager.INSTANCE.getConfigurationInfo(apps.get(pos).getName());
                                boolean isAppStoreGoogle = apk == null || apk.getAppStoreToUse() == null || !apk.getAppStoreToUse().equals("obrolio");
                                Intent intent = new Intent(context, MigrateToApkActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                                intent.putExtra("appId", apps.get(pos).getName());
                                intent.putExtra("isAppStoreGoogle", isAppStoreGoogle);

                                context.startActivity(intent);
                            }).start();
                        } else {
                            // An APK app with no app folder is launched only when its installed
                            // flag is set; otherwise the tap does nothing.
                            if (apps.get(pos).getIsInstalled()) {
                                ShortcutHelper.launchApp(context, ShortcutHelper.toAppPackage(apps.get(pos).getName()));
                            }
                        }
                        // -> It is a obrolio Zip, and it is installed -> Open Obrolio App
                    } else {
                        // An installed zip app is opened by finishing the current LayoutActivity
                        // and restarting the launcher task with a new root path.
                        if (apps.get(pos).getIsInstalled()) {
                            ((LayoutActivity) context).finish();

                            // makeRestartActivityTask builds an intent that clears the task and
                            // starts the launcher's launch component as the new root.
                            Intent restart = Intent.makeRestartActivityTask(context.getPackageManager().
                                    getLaunchIntentForPackage(context.getPackageName()).getComponent());

                            // The root path is the file name with ".zip" removed, for example
                            // "shop.zip" becomes "shop".
                            restart.putExtra("newRootPath", apps.get(pos).getFilename().replace(".zip", ""));
                            context.startActivity(restart);
                        }
                    }
                }
            });

            // This button handles install and uninstall; a tap on the rest of the row opens the
            // app.
            semaphore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // pos was captured when the row was bound and the list may have shrunk since.
                    // For example, with pos 5 and 5 apps, size-1 is 4, which is less than 5, so
                    // the tap is ignored.
                    if (getApps(GnAppManagerAdapter.this) != null && getApps(GnAppManagerAdapter.this).size()-1>=pos) {
                        AgAppAndroid clickApp = (AgAppAndroid) getApps(GnAppManagerAdapter.this).get(pos);
                        clickInstallUninstall(clickApp);
                    }
                }
            });
        }

        return v;
    }

    /**
     * Order: first the network check, then the in-progress guard, then install or uninstall
     * depending on the installed flag. Server tables are requested on their own thread once an
     * install has passed its checks.
     */
    public void clickInstallUninstall(final AgAppAndroid agAppAndroid) {
        // Offline, only a warning is shown; no state is recorded and no thread is started.
        if (!NetworkUtils.isNetworkConnected()) {
            DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().
                    getStringForApp("@string/$msgBoxInstallApplicationInternetConnection"));
            return;
        }

        // Any entry blocks the tap, whether it is an install or an uninstall that is in progress.
        if (hmAppState.get(agAppAndroid.getName()) != null) {
            return;
        } else if (!agAppAndroid.getIsInstalled()) {
            // Built here but started only after the install checks pass. It reads the
            // Authorization value from the SSO user of the LayoutActivity, so the adapter's
            // context must be a LayoutActivity.
            Thread generateServerTablesThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Activity activity = (LayoutActivity) getContext(GnAppManagerAdapter.this);
                    String ticket = ((LayoutActivity) getContext(GnAppManagerAdapter.this)).getSsoUser().getTicket();
                    generateServerTables(activity, ticket, agAppAndroid);
                }
            });
            // install ObrolioApk
            if (agAppAndroid.isApk()) {
                // When the permission check fails, nothing else happens, and the app stays without
                // a state entry.
                if (DownloadOtaManager.INSTANCE.checkPermissions(LayoutActivity.currentInstance)) {
                    generateServerTablesThread.start();
                    // Recording INSTALL_PROGRESS and refreshing right away greys the row while the
                    // configuration lookup runs in the background.
                    hmAppState.put(agAppAndroid.getName(), AppState.INSTALL_PROGRESS);
                    notifyDataSetChanged();

                    // The configuration lookups run on this thread, and each UI update from here
                    // is posted with runOnUiThread.
                    new Thread(() -> {
                        // GET APK Configuration
                        Apk apkConfig = DownloadOtaManager.INSTANCE.getConfigurationInfo(agAppAndroid.getName());

                        if (apkConfig != null) {
                            Configuration configuration = DownloadOtaManager.INSTANCE.getConfigurationAll();

                            // The download URL is the repo URL followed by "apks/<apkName>.apk",
                            // e.g. "<repo>apks/foo.apk". This branch passes the app name to
                            // downloadApkFromObrolio; the branch below passes the apk name.
                            if ("obrolio".equals(apkConfig.getAppStoreToUse()) && configuration != null) {
                                // Download APK from Obrolio
                                Uri downloadUri = Uri.parse(configuration.getApkRepoUrl() + "apks/" +
                                                apkConfig.getApkName() + ".apk");

                                // This download path leaves the INSTALL_PROGRESS entry in place.
                                DownloadOtaManager.INSTANCE.downloadApkFromObrolio((Activity) context, downloadUri, agAppAndroid.getName());
                            } else {
                                // Download APK from configured app store
                                if (configuration != null) {
                                    // Without a per-apk "obrolio" store, the configuration-wide
                                    // store setting decides between the repository download and
                                    // the store installer.
                                    if (configuration.getApkRepoAppStoreToUse().equals("obrolio")) {
                                        Uri downloadUri = Uri.parse(configuration.getApkRepoUrl() + "apks/" +
                                                apkConfig.getApkName() + ".apk");

                                        DownloadOtaManager.INSTANCE.downloadApkFromObrolio((Activity) context, downloadUri, apkConfig.getApkName());
                                    } else {
                                        // After handing off to the store installer, the progress
                                        // entry is removed on the UI thread so the row becomes
                                        // active again.
                                        DownloadOtaManager.INSTANCE.startGooglePlayStoreInstaller(context, agAppAndroid.getName());

                                        ((Activity) context).runOnUiThread(() -> {
                                            hmAppState.remove(agAppAndroid.getName());
                                            notifyDataSetChanged();
                                        });
                                    }
                                } else {
                                    // With no overall configuration, the failure is logged and the
                                    // progress entry is cleared so the row can be tapped again.
                                    AppLogger.log(AppLogger.LogGroup.CONNECTION, TAG, "Cannot reach configurationAll info!");

                                    ((Activity) context).runOnUiThread(() -> {
                                        hmAppState.remove(agAppAndroid.getName());
                                        notifyDataSetChanged();
                                    });
                                }
                            }
                        } else {
                            // Try to download from google play store
                            if (!DownloadOtaManager.INSTANCE.isOtaEnabled()) {
                                DownloadOtaManager.INSTANCE.startGooglePlayStoreInstaller(context, agAppAndroid.getName());

                                ((Activity) context).runOnUiThread(() -> {
                                    hmAppState.remove(agAppAndroid.getName());
                                    notifyDataSetChanged();
                                });
                            } else {
                                AppLogger.log(AppLogger.LogGroup.CONNECTION, TAG, "Cannot download apk for " + agAppAndroid.getName() + "!");

                                ((Activity) context).runOnUiThread(() -> {
                                    hmAppState.remove(agAppAndroid.getName());
                                    notifyDataSetChanged();
                                });
                            }
                        }
                    }).start();
                }
            }
            // install ObrolioZip
            else {
                // If Minimum launcher version specified -> Check if current version greater than it
                if (agAppAndroid.getMinLauncherVersion() != null) {
                    // The Wi-Fi-only preference is checked only when a minimum launcher version is
                    // set. With it on and the device on cellular, a dialog is shown and the method
                    // returns before any state is recorded.
                    if (PreferenceUtils.getBoolean("PREF_KEY_WIFI_ONLY", false) && !DeviceInfo.isWifiConnected() && NetworkUtils.isNetworkConnected()) {
                        // Connected to cellular && wifi only enabled
                        DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null,
                                ResourceManager.getInstance().getStringForApp("@string/$msgBoxWifiRequired"));
                        return;
                    } else if (Integer.parseInt(agAppAndroid.getMinLauncherVersion()) > ShortcutHelper.getVersionCode()) {
                        // Message: This version of obrolio is too old. Please deploy the new "obrolio" app from google play store
                        if (DownloadOtaManager.INSTANCE.isOtaEnabled()) {
                            DialogManager.INSTANCE.showDialogWithButton(DialogManager.DialogType.ERROR, null,
                                        ResourceManager.getInstance().getStringForApp("@string/$msgBoxMinimumLauncherVersionNotGoogle"),
                                        ResourceManager.getInstance().getStringForApp("@string/$msgBoxMinimumLauncherVersionOkNotGoogle"), (dialog, which) -> {
                                    dialog.cancel();

                                    // Open the launcher APK URL and close the app
                                    new Thread(() -> {
                                        Uri downloadUri = Uri.parse(DownloadOtaManager.INSTANCE.getApkUrl());

                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                intent.setData(downloadUri);
                                                context.startActivity(intent);
                                                ((Activity) StorageManager.getInstance().getCurrentContext()).finish();
                                                System.exit(0);
                                            }
                                        });
                                    }).start();
                                    }, null);
                        } else {
                            // With OTA disabled, the dialog button opens the launcher's store page
                            // through a market URI. NEW_TASK is added because the intent is
                            // started from the context that StorageManager holds, and the process
                            // then exits.
                            DialogManager.INSTANCE.showDialogWithButton(DialogManager.DialogType.INFORMATION, null,
                                        ResourceManager.getInstance().getStringForApp("@string/$msgBoxMinimumLauncherVersion"),
                                        ResourceManager.getInstance().getStringForApp("@string/$msgBoxMinimumLauncherVersionOk"), (dialog, which) -> {
                                    dialog.cancel();

                                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.obrolio"));
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    StorageManager.getInstance().getCurrentContext().startActivity(i);
                                    ((Activity) StorageManager.getInstance().getCurrentContext()).finish();
                                    System.exit(0);
                                },null);
                        }

                        return;
                    }
                }

                // Reached only when there is no minimum version or every check passed; the server
                // registration then runs alongside replication.
                generateServerTablesThread.start();

                hmAppState.put(agAppAndroid.getName(), AppState.INSTALL_PROGRESS);
                notifyDataSetChanged();

                new Thread(() -> {
                    /* Wait till the replication is complete and then install the app */
                    synchronized (replicationLock) {
                        // The thread holds replicationLock while it sleeps in this loop, so other
                        // installs block on entering the synchronized block rather than polling.
                        // An interrupt is printed and the loop keeps waiting.
                        while (isReplicating) {
                            try {
                                AppLogger.log(AppLogger.LogGroup.REPLICATION, TAG, "Replicating obrolio app in progress");
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // Setting the flag before releasing the lock means the next thread to get
                        // the lock sees true and waits.
                        isReplicating = true;
                    }
                    try {
                        // Polls every 300 ms, with no time limit, until ReplicationManager has
                        // replication details.
                        while (ReplicationManager.replicationDetails == null) {
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        StorageManager.getInstance().getReplicator().replicateApp(agAppAndroid.getName());
                    } finally {
                        // Clears the flag even if replicateApp throws, so the threads that are
                        // waiting can go on.
                        isReplicating = false;
                    }
                }).start();
            }
            // uninstall
        } else {
            // Each uninstall runs on the shared AsyncTask thread pool.
            hmAppState.put(agAppAndroid.getName(), AppState.UNINSTALL_PROGRESS);
            notifyDataSetChanged();
            // Using THREAD_POOL_EXECUTOR lets uninstalls of different apps run in parallel rather
            // than through the serial default executor.
            new UninstallAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, agAppAndroid);
        }
    }

    /**
     * Only params[0] is used. The same app object is passed on to onPostExecute on the UI thread.
     */
    class UninstallAsyncTask extends AsyncTask<AgAppAndroid, Void, AgAppAndroid> {

        @Override
        protected AgAppAndroid doInBackground(AgAppAndroid... params) {
            // If ZIP exists -> remove it
            // Check if App folder exists
            File f = AppDirectories.INSTANCE.getAppFolder(new ObrolioApp(params[0].getName()));

            // App-folder cleanup: the file name decides between removing a module and removing a
            // shortcut, and then the app's files are deleted.
            if (f.exists()) {
                if (ShortcutHelper.isModuleApp(params[0].getFilename())) {
                    ShortcutHelper.removeModule(params[0].getName());
                } else {
                    ShortcutHelper.removeShortcut(params[0].getName());
                }
                ConfigurationSetDeployer.deleteAppFiles(params[0].getName());
            }

            // If APK -> remove it
            // Check if app is installed first
            if (params[0].isApk() && ShortcutHelper.isPackageInstalled(context, ShortcutHelper.toAppPackage(params[0].getName()))) {
                ShortcutHelper.uninstallApp(context, ShortcutHelper.toAppPackage(params[0].getName()));
            }

            return params[0];
        }

        @Override
        protected void onPostExecute(AgAppAndroid a) {
            if (a != null) {
                // Recomputes the installed flag from the app folder and the package manager rather
                // than assuming the uninstall succeeded.
                a.setIsInstalled(checkIfAppInstalled(context, a));
            }

            hmAppState.remove(a.getName());
            notifyDataSetChanged();

            // Setting the gateway class on the intent sends the uninstall broadcast to that
            // receiver directly.
            Intent drawerIntent = new Intent(StorageManager.getInstance().getCurrentContext(), IntentBroadcastReceiverGateway.class);
            drawerIntent.setAction("com.obrolio.APPLICATION_UNINSTALLED");
            context.sendBroadcast(drawerIntent);
        }
    }

    /**
     * Does the same background work as UninstallAsyncTask, but after cleanup it can go straight
     * into clickInstallUninstall.
     */
    class UninstallObrolioAppZip extends AsyncTask<AgAppAndroid, Void, AgAppAndroid> {

        @Override
        protected AgAppAndroid doInBackground(AgAppAndroid... params) {
            // If ZIP exists -> remove it
            // Check if App folder exists
            File f = AppDirectories.INSTANCE.getAppFolder(new ObrolioApp(params[0].getName()));

            if (f.exists()) {
                if (ShortcutHelper.isModuleApp(params[0].getFilename())) {
                    ShortcutHelper.removeModule(params[0].getName());
                } else {
                    ShortcutHelper.removeShortcut(params[0].getName());
                }
                ConfigurationSetDeployer.deleteAppFiles(params[0].getName());
            }

            // If APK -> remove it
            // Check if app is installed first
            if (params[0].isApk() && ShortcutHelper.isPackageInstalled(context, ShortcutHelper.toAppPackage(params[0].getName()))) {
                ShortcutHelper.uninstallApp(context, ShortcutHelper.toAppPackage(params[0].getName()));
            }

            return params[0];
        }

        @Override
        protected void onPostExecute(AgAppAndroid a) {
            a.setIsInstalled(checkIfAppInstalled(context, a));
            hmAppState.remove(a.getName());
            notifyDataSetChanged();

            Intent drawerIntent = new Intent(StorageManager.getInstance().getCurrentContext(), IntentBroadcastReceiverGateway.class);
            drawerIntent.setAction("com.obrolio.APPLICATION_UNINSTALLED");
            context.sendBroadcast(drawerIntent);

            // By now the state entry is gone and the installed flag has been recomputed. An app
            // with no installed package and no folder therefore has its flag false, and
            // clickInstallUninstall takes the install path for that same app.
            if (!checkIfAppApkInstalled(context, a)) {
                clickInstallUninstall(a);
            }
        }
    }


    /**
     * Registers an install with the server and stores the returned user. It returns true for
     * "$defaultApp" without any request, true after a 200 response has been handled, and false for
     * any other status or any exception.
     */
    public static boolean generateServerTables(Activity a, String ticket, AgAppAndroid app) {
        if (app.getName().equals("$defaultApp")) {
            return true;
        } else {
            HttpsURLConnection conn = null;

            try {
                // The query sends the launcher version code, the device serial and the Android API
                // level, for example
                // "...?launcherVersion=120&deviceSerialNumber=<serial>&androidApiVersion=33".
                String url = LauncherUrls.getMyConfig("api/ag/user/install/" + app.getName() + "?launcherVersion=" + DeviceInfo.getAppVersionCode() + "&deviceSerialNumber="
                        + DeviceSerial.getSerial() + "&androidApiVersion=" + Build.VERSION.SDK_INT).getUrl();
                URL u = new URL(url);
                conn = (HttpsURLConnection) u.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Content-Type", "application/json");
                // The value passed in is sent as the raw Authorization header. The connect and
                // read timeouts are 20 seconds each.
                conn.setRequestProperty("Authorization", ticket);
                conn.setConnectTimeout(20000);
                conn.setReadTimeout(20000);

                long start = System.currentTimeMillis();
                conn.connect();

                // Any status other than 200 returns false. A 403 also shows a disabled-user dialog
                // posted to the activity's main looper, and 404, 504 and 500 each get a numbered
                // log line.
                if (conn.getResponseCode() != 200) {
                    if (conn.getResponseCode() == 403) {
                        AppLogger.log(AppLogger.LogGroup.CONNECTION, TAG, "1. generatingServerTables ERROR: " + conn.getURL().toString() + " | Error: " + conn.getResponseCode());
                        final HttpsURLConnection errorConn = conn;
                        Handler handler = new Handler(a.getMainLooper());
                        handler.post(new Runnable() {
                            public void run() {
                                try {
                                    DialogManager.INSTANCE.showDialogWithSecondaryAction(DialogManager.DialogType.ERROR,
                                            ResourceManager.getInstance().getStringForApp("@string/$msgBoxCodeTitle") + " (" + SyncConstants.messageCodes.get("@string/$msgBoxDisabledUserException") + ")",
                                            ResourceManager.getInstance().getStringForApp("@string/$msgBoxDisabledUserException") + " Err # " + errorConn.getResponseCode());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }

                    if (conn.getResponseCode() == 404) {
                        AppLogger.log(AppLogger.LogGroup.CONNECTION, TAG, "2. generatingServerTables ERROR: " + conn.getURL().toString() + " | Error: " + conn.getResponseCode());
                    }

                    if (conn.getResponseCode() == 504) {
                        AppLogger.log(AppLogger.LogGroup.CONNECTION, TAG, "3. generatingServerTables ERROR: " + conn.getURL().toString() + " | Error: " + conn.getResponseCode());
                    }

                    if (conn.getResponseCode() == 500) {
                        AppLogger.log(AppLogger.LogGroup.CONNECTION, TAG, "4. generatingServerTables ERROR: " + conn.getURL().toString() + " | Error: " + conn.getResponseCode());
                    }

                    AppLogger.log(AppLogger.LogGroup.CONNECTION, TAG, "Unexpected HTTP response code: " + conn.getResponseCode());
                    // Elapsed time is logged in seconds as milliseconds divided by 1000.0; for
                    // example, 1250 ms is logged as 1.25.
                    AppLogger.log(AppLogger.LogGroup.SPEED, TAG, "signup_generateServerTables END: " + ((System.currentTimeMillis() - start) / 1000.0));
                    return false;
                }

                AppLogger.log(AppLogger.LogGroup.SPEED, TAG, "signup_generateServerTablesApiCall: " + u + " END: " + ((System.currentTimeMillis() - start) / 1000.0));
                StringBuilder output = new StringBuilder();
                // readLine drops the line breaks, which leaves the JSON body's meaning unchanged.
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String readLine = null;

                while ((readLine = br.readLine()) != null) {
                    output.append(readLine);
                }

                AppLogger.log(AppLogger.LogGroup.SPEED, TAG, "signup_generateServerTablesReadOutput END: " + ((System.currentTimeMillis() - start) / 1000.0));

                AgUserAndroid agUser = null;
                try {
                    String userJson = output.toString();

                    // An empty body leaves agUser null, and a failure while mapping the JSON is
                    // printed and swallowed here.
                    if (!userJson.equals("")) {
                        agUser = ObrolioLauncherApplication.objectMapper.readValue(userJson, AgUserAndroid.class);
                        AppLogger.log(AppLogger.LogGroup.SPEED, TAG, "signup_generateServerTablesMappingUserToAgUserAndroid END: " + ((System.currentTimeMillis() - start) / 1000.0));
                        AppLogger.log(AppLogger.LogGroup.OTHER, TAG, "AGUSER : " + agUser.toString());

                        // The activity is told about the user only when the id is non-empty and
                        // the activity is a LayoutActivity.
                        if (agUser.getUserId() != null && !agUser.getUserId().equals("") && a instanceof LayoutActivity) {
                            ((LayoutActivity)a).onAgUserLoaded(agUser);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                AppLogger.log(AppLogger.LogGroup.OTHER, TAG, "Got: " + output.toString());

                // A user row is inserted when none exists for the id and updated otherwise, with
                // the raw JSON body saved alongside it.
                if (agUser.getUserId() != null && !agUser.getUserId().equals("null")) {
                    // IF NULL
                    if (UserRepository.getUserById(agUser.getUserId().toString()) == null) {
                        UserRepository.insertUser(agUser.getUserId().toString(), agUser.getUserName(), null, null, null, output.toString());
                        AppLogger.log(AppLogger.LogGroup.SPEED, TAG, "signup_generateServerTablesInsertingUserToSqlLiteDatabase END: " + ((System.currentTimeMillis() - start) / 1000.0));
                    } else {
                        UserRepository.updateUser(agUser.getUserId().toString(), agUser.getUserName(), null, null, null, output.toString());
                    }

                    // Records the app against the user, with 1 for an APK and 0 for a zip app.
                    AppInstallChecker.INSTANCE.registerUserApp(agUser.getUserId(), app.getName(), app.isApk() ? 1 : 0);
                    AppLogger.log(AppLogger.LogGroup.SPEED, TAG, "signup_generateServerTablesInsertingUserAppSqlLiteDatabase END: " + ((System.currentTimeMillis() - start) / 1000.0));
                }

                AppLogger.log(AppLogger.LogGroup.SPEED, TAG, "signup_generateServerTables END: " + ((System.currentTimeMillis() - start) / 1000.0));

                return true;
            } catch (Exception ex) {
                AppLogger.log(AppLogger.LogGroup.CONNECTION, TAG, "5. generatingServerTables ERROR: " + ex.getMessage() + "\n" + (ex.getCause() != null ? ex.getCause().toString() : ""));
                return false;
            } finally {
                if (conn != null ) {
                    conn.disconnect();
                }
            }
        }
    }

    /**
     * Collects the row and all its descendants. For each one tagged with an "android:id" entry, it
     * strips "@+id/" (for example "@+id/tvappManagerAppName" becomes "tvappManagerAppName") and
     * returns the view that getViewById resolves when that id equals componentId.
     */
    private View findExternalViewById(XmlLayoutInflater parser, View view, String componentId) {

        ArrayList<View> childrenOnAllLevels = new ArrayList<>();
        // The cast requires the row's root view to be a ViewGroup.
        childrenOnAllLevels = (ArrayList<View>) ViewUtils2.collectSelfAndChildren((ViewGroup) view, childrenOnAllLevels);

        for(View child : childrenOnAllLevels){
            if (child.getTag() != null && StringHelper.hasMapKey("android:id", child.getTag())) {
                String id =  StringHelper.getMapValueTrimmed("android:id", child.getTag()).replace("@+id/", "");
                // The returned view is the one found by numeric id under the row, not necessarily
                // the tagged child itself.
                View original =  getViewById(id, view);

                if(original!=null && id.equals(componentId)){
                    return original;
                }
            }
        }
        return null;
    }

    /**
     * Each row has its own table. Searching within the given row view makes the first table whose
     * numeric id resolves under that row the one that matches it.
     */
    private View getViewById(String componentId, View view) {
        View targetView = null;
        for (Hashtable<String, Integer> allIdsSource : allIds) {
            if (allIdsSource.containsKey(componentId)) {
                targetView = view.findViewById(allIdsSource.get(componentId));
                if (targetView != null) break;
            }
        }
        return targetView;
    }

    /**
     * Static accessors that the listener and thread classes above use to reach the adapter's
     * fields.
     */
    static Context getContext(GnAppManagerAdapter appManagerAdapter) {
        return appManagerAdapter.context;
    }

    static ArrayList getApps(GnAppManagerAdapter appManagerAdapter) {
        return appManagerAdapter.apps;
    }

    /**
     * Returns the adapter's own list, not a copy, so any change made through it changes the rows.
     */
    public ArrayList<AgAppAndroid> getAllApps() {
        return apps;
    }

    public void sortApps() {
        // Collation always uses the German locale, whatever the locale tag is. For example,
        // "Äpfel" sorts next to "Apfel" and before "Birne", rather than after "Z" as it would with
        // String.compareTo.
        final Collator coll = Collator.getInstance(Locale.GERMAN);
        Collections.sort(apps, new Comparator<AgAppAndroid>() {
            @Override
            public int compare(final AgAppAndroid a, final AgAppAndroid b) {
                // Names are read with the current locale tag; an app whose display name is null
                // sorts after every named app.
                String bName = b.getDisplayNameByLocale(ObrolioLauncherApplication.getLocaleTag());
                String aName = a.getDisplayNameByLocale(ObrolioLauncherApplication.getLocaleTag());

                if (aName != null && bName != null) {
                    return coll.compare(aName, bName);
                } else if (aName == null && bName == null) {
                    return 0;
                } else {
                    // Apps with a missing display name sort after those with one.
                    return aName == null ? 1 : -1;
                }
            }
        });

        // Refreshes the list so the new order is shown.
        notifyDataSetChanged();
    }
}
