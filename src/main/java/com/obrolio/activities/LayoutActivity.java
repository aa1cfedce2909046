/*
 * Hosts the configured app's screens in one activity. onCreate resets caches, registers the
 * instance, finishes any older one and starts periodic background work. About 200 ms later it
 * loads in-memory state and inflates start.xml and activity.xml into a view pager, whose pages are
 * tracked by rootIds, screenNameToId and screenStack. Back presses, configuration changes, NFC and
 * broadcast intents, and results from photo, QR, video, signature, gallery, document and
 * preference activities are passed to the widget services registered through the setters and add
 * methods. onDestroy stops the background work, releases views through clearState and, outside
 * debuggable builds, may end the process.
 */
package com.obrolio.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import androidx.fragment.app.FragmentActivity;

import app.actionmodel.Action2;
import cache.ActivityDestroyHolder;
import cache.TemplateCache;
import app.database.schema.BackupManager;
import app.database.schema.ObrolioDatabaseHelper;
import app.database.schema.NetworkStatus;
import app.database.schema.NetworkStatusDao;
import app.database.schema.UserRepository;
import app.service.BaseService;
import app.service.EventListener;
import app.service.EventPublisher;
import app.service.ResumeAware;
import app.service.ResumeListener;
import app.service.ServiceAttachListener;
import app.service.ServiceProvider;
import app.storage.AppDirectories;
import app.storage.FileHelper;
import launcher.LauncherUrls;
import launcher.SerialResultListener;
import launcher.VersionCheck;
import app.log.AppInfo;
import app.log.AppLogger;
import app.log.ToastManager;
import app.log.TrafficLogger;
import app.views.ReplicatorRegistry;
import app.actions.WidgetActions;
import app.actions.ActionRunner;
import app.resources.cache.ResourceCache;
import app.resources.cache.ResourceManager;
import app.resources.cache.ResourcePaths;
import app.security.CryptoHelper;
import app.security.CryptoUtils;
import app.auth.AgUserRequests;
import app.auth.DeviceSerial;
import app.auth.DocumentPicker;
import app.auth.GpsData;
import app.auth.LocationTracker;
import app.auth.LoginClient;
import services.NfcEntry;
import app.auth.PhotoCapture;
import app.auth.QrService;
import app.auth.ReplicationManager;
import app.auth.VideoCapture;
import app.auth.WidgetChangeRegistry;
import app.login.SsoLoginTask;
import app.login.UserLoginTask;
import column.definition.DataTypeRegistry;
import app.util2.AppUpdater;
import app.util2.BitmapUtils;
import app.util2.CrashReporter;
import app.util2.DeviceInfo;
import app.util2.DialogManager;
import app.util2.FileUtils2;
import app.util2.PermissionUtils;
import app.util2.PreferenceUtils;
import app.util2.StartupHelper;
import utils.SyncScheduler;
import utils.SystemUtils;
import app.util2.ViewUtils2;
import utils.WindowUtils;
import app.util2.XmlResourceParser;

import com.talrovik.ag.storage.api.forms.AgAppAndroid;
import com.talrovik.ag.storage.api.forms.AgUserAndroid;
import com.talrovik.inviu.ag.user.NetworkEvent;
import com.talrovik.inviu.ag.user.UserDeviceNetworkHistory;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.entities.EnSpecialViews;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.LoginData;
import com.obrolio.entities.SsoUser;
import com.obrolio.entities.Variable;
import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.layout.FragmentViewPager;
import com.obrolio.layout.LayoutCache;
import com.obrolio.layout.ScreenLoaderThread;
import com.obrolio.layout.ViewCache;
import com.obrolio.layout.ViewIdRegistry;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.receivers.BroadcastedIntentEventListener;
import com.obrolio.receivers.BroadcastsIntentHandler;
import com.obrolio.receivers.IntentBroadcastReceiverGateway;
import com.obrolio.receivers.UpdateAppAlarmReceiver;
import com.obrolio.services.EmailService;
import com.obrolio.services.KioskService;
import com.obrolio.services.NetworkStatusChecker;
import com.obrolio.services.android.ObrolioService;
import com.obrolio.services.android.WatchDogUpgrade;
import com.obrolio.storage.ConfigurationSetDeployer;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage.TableTemplateRegistry;
import com.obrolio.storage.ValueConverter;
import com.obrolio.storage.VariableStore;
import com.obrolio.utils.update.DownloadOtaManager;
import com.obrolio.utils.update.UpdateStatesListener;
import com.obrolio.widgets.GnAppManager;
import com.obrolio.widgets.GnCaptureSignature;
import com.obrolio.widgets.GnDatePicker;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnLogin;
import com.obrolio.widgets.GnMediaAction;
import com.obrolio.widgets.GnNfcEmulator;
import com.obrolio.widgets.GnQrEmulator;
import com.obrolio.widgets.GnResetPassword;
import com.obrolio.widgets.configuration.GnLanguageChange;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * Implements the listener interfaces so that BroadcastsIntentHandler can push intents to
 * newBroadcastIntentArrived, attached services can be told about pauses, widgets can register for
 * resume events, and event listeners can be collected in accessoryListeners.
 */
public class LayoutActivity<T> extends FragmentActivity implements BroadcastedIntentEventListener, EventPublisher, ResumeAware, ServiceAttachListener {

    /**
     * Tag passed to the AppLogger calls in this class.
     */
    private static String logTag = LayoutActivity.class.getName();
    /**
     * Layout file names requested through loadConfigFile, in request order. It is null before
     * initializeState and again after clearState, and while null loadConfigFile loads without
     * recording.
     */
    public ArrayList<String> loadedConfigFiles;
    /**
     * Hierarchy inflated from activity.xml and set as the content view. onConfigurationChanged
     * detaches it from its parent and sets it again.
     */
    public View rootView;
    /**
     * Maps screen names to screen root view ids. goScreenBack removes the entries of screens it
     * drops, and onConfigurationChanged searches it by value.
     */
    public Hashtable<String, Integer> screenNameToId;
    public int lastKnownIndex;
    public GnLogin loginWidget;
    public boolean pendingRestart;
    public Hashtable screenWidgetMap;
    public GpsData cardReaderService = null;
    NetworkStatusChecker networkChecker;
    /**
     * Pager positions to return to on back, most recent on top. goScreenBack pops one, or goes to
     * page 0 when the stack is empty. onDestroy sets it to null.
     */
    public Stack<Integer> screenStack = new Stack<>();
    /**
     * Configuration orientation; -1 until initializeState reads it. loadLayouts sets up widgets
     * and the content view only when its argument still equals this value.
     */
    public int orientation = -1;
    /**
     * Orientation saved in onPause. A photo result compares it with the orientation the activity
     * has on return and, if they differ, lays out the screen for this saved one while the photo is
     * handed over.
     */
    public int pendingOrientation = -1;
    public Handler startHandler;
    /**
     * Keyed by a screen's view id. goScreenBack passes the current screen's value to
     * viewPager.setPreviousScreenId before any page change.
     */
    public Hashtable previousScreens;
    public String currentTitle;
    /**
     * Reset to false at the start of each dispatchNfcIntent and set to true once the loop reaches
     * the last entry of nfcServices. It stays true after the loop ends.
     */
    public boolean isLastNfcEntry = false;
    public FragmentViewPager viewPager;
    /**
     * Kept so that a DB_UNAUTHORIZED broadcast opens no second update dialog while one is still
     * showing.
     */
    AlertDialog updateDialog;
    /**
     * Static, so it is shared across instances. initializeState clears it and onDestroy sets it
     * after clearState has run.
     */
    public static boolean isActivityClosing;
    public String activeUserId;
    /**
     * True for about one second after a 401 preference result, while string resources are replaced
     * and launcher-setting actions run. resetPreferenceChanged then clears it.
     */
    public static boolean preferenceChanged;
    public String lastLayoutName;
    /**
     * Four self-rescheduling handlers are created on the main thread in onCreate. onDestroy
     * removes each one's pending message 0 and drops the reference.
     */
    private UserRefreshHandler userCheckHandler;
    private SyncHandler syncHandler;
    private LogFlushHandler logHandler;
    private ScreenRefreshHandler screenRefreshHandler;
    /**
     * Created lazily by registerBroadcastReceiver. onResume registers it; onPause unregisters it
     * but keeps the object; exitApp and clearState unregister it and drop it.
     */
    public IntentBroadcastReceiverGateway broadcastGateway = null;
    public XmlLayoutInflater layoutBuilder;
    public ArrayList<Integer> rootIds;
    /**
     * Most recently created instance. onCreate finishes the previous one, and onDestroy kills the
     * process only while this field still points at the instance being destroyed.
     */
    public static LayoutActivity currentInstance;
    public ViewGroup contentContainer;
    /**
     * For each screen root id, views whose visible area swallows touches in dispatchTouchEvent.
     */
    HashMap<Integer, HashSet<View>> touchableViews = new HashMap<Integer, HashSet<View>>();
    /**
     * ScreenLoaderThread started at the end of loadLayouts. It is interrupted when the user leaves
     * from the first page and in onDestroy.
     */
    public Thread loadingThread;
    /**
     * Set by a back press and cleared by the next ACTION_UP touch or by clearBackPressedFlag once
     * the pager exists.
     */
    public boolean backPressedFlag = false;
    /**
     * Static subscription created by scheduleDeviceUpdates. While it is non-null no second
     * interval is started, even by a newer instance, until disposeUpdateSubscription runs in
     * onDestroy.
     */
    private static Disposable updateDisposable;
    /**
     * Filled by addEventListener with no duplicate check.
     */
    private ArrayList<EventListener> accessoryListeners = new ArrayList<EventListener>();
    public EnSpecialViews specialViews;
    private GnCaptureSignature signatureWidget;
    private QrService qrService;
    private VideoCapture videoService;
    /**
     * LocationTracker instances, created lazily. onResume restarts tracking for those without GPS
     * that feed a GnEditText on the current page, and onPause stops those with GPS.
     */
    private ArrayList gpsServiceListeners;
    private DocumentPicker documentService;
    private PhotoCapture photoService;
    private GnMediaAction mediaAction;
    /**
     * Notified by notifyResume, both when the window gains focus and in onResume.
     * addResumeListener skips listeners already present.
     */
    private List<ResumeListener> resumeListeners = Collections.synchronizedList(new ArrayList<ResumeListener>());
    /**
     * Services from onServiceAttached, notified by notifyPause on focus loss and in onPause.
     */
    private List<ServiceProvider> pauseListeners = Collections.synchronizedList(new ArrayList<ServiceProvider>());
    /**
     * Sorted by integer key, so dispatchNfcIntent visits entries in ascending key order and an
     * entry under -1 comes before any non-negative key.
     */
    private Map<Integer, NfcEntry> nfcServices = Collections.synchronizedMap(new TreeMap<Integer, NfcEntry>(new Comparator() {
        public int compareIntegers(Integer elem1, Integer elem2) {
            return elem1.compareTo(elem2);
        }

        @Override
        public int compare(Object o1, Object o2) {
            // The comparator is raw, so keys arrive as Object and are cast. A key that is not an
            // Integer would throw ClassCastException here.
            return compareIntegers((Integer) o1, (Integer) o2);
        }
    }));

    /**
     * Widgets that receive resume, pause and destroy through dispatchLifecycleEvent.
     * addLifecycleListener skips duplicates.
     */
    private List<LifecycleListener> lifecycleListeners = Collections.synchronizedList(new ArrayList<LifecycleListener>());

    /**
     * Replaced only through setSsoUser, and only by a user with an id, or created empty by
     * getSsoUser. UserRefreshHandler and the device reports read its ticket.
     */
    public SsoUser ssoUser;
    private LoginData loginData; /* to store data typed by the user for SsoLoginTask */
    /**
     * Server user record passed to onAgUserLoaded. getAgUser creates an empty one when none has
     * arrived yet.
     */
    public AgUserAndroid agUser;
    /**
     * Makes the update alarm run only on the first onAgUserLoaded of this instance.
     */
    boolean updateAlarmScheduled = false;

    /**
     * Reuses an existing gateway and registers it only when it is not registered yet, so the
     * startup runnable and onResume can both call it. The receiver is registered on
     * StorageManager's activity, which onCreate and onResume set to this instance.
     */
    private void registerBroadcastReceiver() {
        /* zaregistruj broadcast receiver */
        if (broadcastGateway == null) {
            broadcastGateway = new IntentBroadcastReceiverGateway();
        }
        if (!broadcastGateway.isReceiverRegistered()) {
            broadcastGateway.registerReciever(StorageManager.getInstance().getActivity());
        }
    }

    /**
     * Replaces the ActivityDestroyHolder data with an empty map and finishes the task's activities
     * on API 16 and later, or only this one before that. It then unregisters and drops the
     * broadcast receiver; an unregister failure is only printed.
     */
    public void exitApp(){
        ActivityDestroyHolder.data = new HashMap<>();
        if (SystemUtils.isApiLevelAtLeast(16)) {
            finishAffinity();
        } else {
            finish();
        }

        if (broadcastGateway != null) {
            try {
                broadcastGateway.unregisterReceiver();
                broadcastGateway = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Finds the assigned app whose name equals the current app id and compares versions as
     * doubles: a local 1.4 and server 1.5 start an update, while 1.5 and 1.5 do not. A version
     * that does not parse as a double, such as 1.4.2, throws NumberFormatException, which is
     * printed, and no update starts. The loop stops after the first matching app in any case.
     */
    private void checkAppUpdate(AgUserAndroid agUser) {
        /* if the server lists a newer version of the currently open app, the app is replaced on the device */

        for (final AgAppAndroid app : agUser.getApplications()) {//go through all the apps user has assigned
            if (app.getName().equals(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId())) {
                try {
                    // The local version is the app_version string read from common.xml in the
                    // settings folder.
                    double appVersion = Double.parseDouble(XmlResourceParser.readStringResourceFromFile(AppDirectories.INSTANCE.getSettingsFolder().getFile("common.xml"), "app_version"));
                    double serverVersion = Double.parseDouble(app.getVersion());
                    if (serverVersion > appVersion) {
                        //start loading app update
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                AppUpdater.checkAndReplicate(app);
                                ConfigurationSetDeployer.deployById(StorageManager.getInstance().getAppStorage("system").findApplication(app.getName()), true, false);
                            }

                        });
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            }
        }
    }


    /**
     * Starts periodic automatic logins to online users accounts
     *
     * @param view  parent
     * @param enMap map of id-s to start checks for
     */
    private void startUserChecks(View view, Hashtable enMap) {
        try {
            /* get list of user and app sets */
            Iterator<Map.Entry<String, Integer>> iterator = enMap.entrySet().iterator();
            /* go through them */
            while (iterator.hasNext()) {
                Map.Entry<String, Integer> next = iterator.next();
                // Ids that are not found under this view, or that belong to a widget other than
                // GnAppManager, are skipped. Passing screenNameToId therefore tests every screen
                // id against the given screen only.
                View appManager = view.findViewById(next.getValue());
                if (null != appManager && appManager instanceof GnAppManager)
                    ((GnAppManager) appManager).startContinuousUserChecks(appManager);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Stops already started automatic logins (started with startUserChecks)
     */
    private void stopUserChecks(View view, Hashtable enMap) {
        try {
            /* get list of user and app sets */
            Iterator<Map.Entry<String, Integer>> iterator = enMap.entrySet().iterator();
            /* go through them */
            while (iterator.hasNext()) {
                Map.Entry<String, Integer> next = iterator.next();
                // onPause calls this with the same map and screen lookup that onResume used to
                // start the checks.
                View appManager = view.findViewById(next.getValue());
                if (null != appManager && appManager instanceof GnAppManager)
                    ((GnAppManager) appManager).stopContinuousUserChecks();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Disposes and clears the static subscription so that a later scheduleDeviceUpdates can
     * subscribe again.
     */
    private void disposeUpdateSubscription() {
        try {
            if (updateDisposable != null) {
                updateDisposable.dispose();
                updateDisposable = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the gateway object so that onResume can register it again through
     * registerBroadcastReceiver.
     */
    private void unregisterBroadcastReceiver() {
        /* odregistruj broadcast receiver */
        if (broadcastGateway != null) {
            broadcastGateway.unregisterReceiver();
        }
    }


    /**
     * Registers the DownloadCompleteReceiver
     * which receives broadcasted message once the update is downloaded
     */
    private void registerDownloadListener() {
        // Registers this activity with the OTA manager using no-op start callbacks. onDestroy
        // clears the states listener again.
        DownloadOtaManager.INSTANCE.registerDownloadCompleteReceiver(this, new UpdateStatesListener() {

            @Override
            public void onDownloadStart() {
            }

            @Override
            public void onInstallStart() {
            }
        });

        //check on launch
        WatchDogUpgrade.checkForNewVersion();
    }

    /**
     * The first linear container under the root view becomes the place for overlays, and
     * removeLastImage later pops images from the end of the same container. A password-reset
     * widget is added only when handleResetIntent stored a ticket, which the startup runnable does
     * before loadLayouts.
     */
    private void setupContentContainer(View currentView) {
        //sets the container to put in widgets
        //adds resetPassword screen if invoked by link from email
        contentContainer = ViewUtils2.findFirstLinearContainer((ViewGroup) currentView);
        if (specialViews != null && specialViews.getTicketPwReset() != null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // -1 is RelativeLayout.TRUE, the value addRule expects for a rule that takes no anchor
            // view.
            params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            GnResetPassword resetPassword = new GnResetPassword(this, orientation);
            resetPassword.setTicket(specialViews.getTicketPwReset());
            contentContainer.addView(resetPassword, params);
        }
    }


    /**
     * Inflates start.xml and then activity.xml with one inflater. If either file fails to load, it
     * shows an error dialog that offers a restart and stops. It then starts ScreenLoaderThread
     * with a main-looper handler that hands the current rootIds to the pager for each message it
     * receives.
     */
    private void loadLayouts(int initialOrientation, final Handler startHandler,
                             Handler startAfterAttachedHandler) {

        // Resources the layout refers to are preloaded before the file is read and inflated; the
        // same is done for activity.xml below.
        ViewUtils2.preloadLayoutResources(ResourceManager.getInstance().loadLayout("start.xml"));
        String startConfig = loadConfigFile("start.xml", initialOrientation);

        if (startConfig == null) {
            DialogManager.INSTANCE.showDialogWithRestart(DialogManager.DialogType.ERROR,
                    ResourceManager.getInstance().getStringForApp("@string/$msgBoxErrorTitle"),
                    AppDirectories.INSTANCE.getCurrentAppFolder().getAbsolutePath() + ": " + ResourceManager.getInstance().getStringForApp("@string/$msgBoxLoadingInvalidConfigSet"));
            return;
        }

        /* inflate start hierarchy */
        layoutBuilder = new XmlLayoutInflater(this);
        // The start hierarchy's return value is not kept; only the activity.xml result becomes
        // rootView.
        layoutBuilder.inflateHierarchy("start.xml", startConfig, false);

        /* now inflate main hierarchy */
        String layoutConfig = loadConfigFile("activity.xml", initialOrientation);
        if (layoutConfig == null) {
            DialogManager.INSTANCE.showDialogWithRestart(DialogManager.DialogType.ERROR,
                    ResourceManager.getInstance().getStringForApp("@string/$msgBoxErrorTitle"),
                    AppDirectories.INSTANCE.getCurrentAppFolder().getAbsolutePath() + ": " + ResourceManager.getInstance().getStringForApp("@string/$msgBoxLoadingInvalidConfigSet"));
            return;
        }

        ViewUtils2.preloadLayoutResources(ResourceManager.getInstance().loadLayout("activity.xml"));
        rootView = layoutBuilder.inflateHierarchy("activity.xml", layoutConfig, false);
        if (viewPager != null) {
            viewPager.setRootIds(rootIds);
        }
        AppLogger.log(AppLogger.LogGroup.INFO, logTag, "Switching to view: generateAppByOrientation() forced to 0!");
        // The main hierarchy always opens on its first page.
        viewPager.setCurrentItem(0);
        // Both orientations are read from the resources' configuration inside the same startup
        // runnable, so they differ only if the configuration changed in between. In that case
        // widget setup, the load actions and setContentView are all skipped here.
        if (initialOrientation == orientation) {
            ActionRunner.getInstance().setupAllWidgets(rootView);
            // beforeLoad actions run before afterLoad actions, both on the freshly set-up root.
            ActionRunner.getInstance().runForTag(rootView, "gn:act_beforeLoad", null);
            ActionRunner.getInstance().runForTag(rootView, "gn:act_afterLoad", null);
        }
        setupContentContainer(rootView);
        if (initialOrientation == orientation) {
            setContentView(rootView);
        }
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (viewPager != null) {
                    viewPager.setRootIds(rootIds);
                }
            }
        };

        loadingThread = new ScreenLoaderThread(this, handler, startAfterAttachedHandler);
        loadingThread.start();
    }

    /**
     * The view's tag must be null or a HashMap of attribute names to values. The action stored
     * under gn:event_onLauncherSettingChange is run for that view. Called for each cached view
     * after a 401 preference result.
     */
    public static void executeLauncherSettingChangeActions(View view) {
        HashMap<String, String> tag = (HashMap<String, String>) view.getTag();
        if (tag != null) {
            String action = tag.get("gn:event_onLauncherSettingChange");

            if (action != null) {
                Action2 a = new Action2("gn:event_onLauncherSettingChange", action);
                ActionRunner.getInstance().resolveAction(a, view);
            }
        }
    }

    /**
     * Initialize those variables and read those settings which needs to be read exactly once after app has been started up
     */
    private void initializeState() {
        // Order matters here. Table templates load before the MIME types taken from their document
        // formats. Stores are initialized before the replicators start and the tables load.
        // Variables load before they are synced for the current app id.
        isActivityClosing = false;
        StartupHelper.clearPendingSync();
        /* Store current orientation */
        orientation = this.getResources().getConfiguration().orientation;
        screenNameToId = new Hashtable<>();
        loadedConfigFiles = new ArrayList<>();

        // Clearing first drops any templates left in the static registry before configuration.xml
        // from the database folder is read.
        TableTemplateRegistry.clear();
        TableTemplateRegistry.loadTableTemplates(this, AppDirectories.INSTANCE.getDatabaseFolder().getFile("configuration.xml"));

        DataTypeRegistry.updateMimeTypes(TableTemplateRegistry.getDocumentFormats());

        // The extra store is optional and initialized only when StorageManager has one.
        StorageManager.getInstance().getDataStore().initialize();
        StorageManager.getInstance().getReplication().initialize();
        if(StorageManager.getInstance().getExtraStore() != null){
            StorageManager.getInstance().getExtraStore().initialize();
        }
        ReplicatorRegistry.getInstance().startAll();
        StorageManager.getInstance().loadTables();
        LocationTracker.applyMockLocation(this);

        StorageManager.getInstance().loadVariables();

        VariableStore.syncVariables(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId());
        ReplicationManager.fetchReplicationDetails(this);

    }

    /**
     * Posted one second after a 401 preference result, which ends the window in which
     * preferenceChanged is true.
     */
    private static void resetPreferenceChanged() {
        preferenceChanged = false;
    }

    /**
     * Walks the hierarchy depth first. GnLanguageChange widgets refresh themselves, text views
     * resolve their android:text key again and render it as HTML, and other groups recurse into
     * their children. The GnLanguageChange check comes first, so such a widget is not descended
     * into even when it is a group.
     */
    public static void replaceStringResources(View view) {
        if (view instanceof GnLanguageChange) {
            ((GnLanguageChange) view).onLanguageChange();
        } else if (view instanceof TextView) {
            /* Let's replace string in operation */
            TextView tview = ((TextView) view);
            tview.setError(null);
            if (tview.getTag() != null && tview.getTag() instanceof HashMap) {
                String text = ((HashMap<String, String>) tview.getTag()).get("android:text");
                if (text != null) {
                    // The tag keeps the resource key rather than the resolved text, which is what
                    // lets this call resolve it again; the field's error is cleared just before.
                    tview.setText(Html.fromHtml(ResourceManager.getInstance().getStringForApp(text)));
                }
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup vgroup = (ViewGroup) view;
            for (int vidx = 0; vidx < vgroup.getChildCount(); vidx++) {
                replaceStringResources(vgroup.getChildAt(vidx));
            }
        }
    }

    /**
     * Looks up the current page's view in ViewCache by its id and sets up its NFC widgets.
     * Failures, such as a missing pager, are printed and ignored.
     */
    private void onScreenShown() {
        try {
            Integer id = viewPager.getCurrentView().getId();
            View currentView = ViewCache.getView(id);
            if (currentView != null) {
                WidgetActions.setupNfcWidgets(currentView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Releases views, listeners and references held by the activity.
     */
    private void clearState() {
        // Runs inside onDestroy after the handlers and the loader thread have been stopped. Each
        // step is null-checked, so a second call or a partly built activity passes through.
        try {
            touchableViews.clear();
            if (broadcastGateway != null) {
                try {
                    broadcastGateway.unregisterReceiver();
                    broadcastGateway = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            BroadcastsIntentHandler.close();
            if (rootView != null) {
                // Backgrounds are cleared before the views are removed, while the tree still
                // reaches them.
                BitmapUtils.clearBackgrounds((ViewGroup) rootView);
                ((ViewGroup) rootView).removeAllViews();
                rootView = null;
            }
            ViewCache.clearAll();
            if (rootIds != null) {
                rootIds.clear();
            }
            if (viewPager != null) {
                try {
                    viewPager.setRootIds(rootIds);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                viewPager = null;
            }
            rootIds = null;
            if (screenNameToId != null) {
                screenNameToId.clear();
                screenNameToId = null;
            }
            if (viewPager != null) {
                viewPager.removeAllViews();
                viewPager = null;
            }
            if (layoutBuilder != null) {
                layoutBuilder.releaseViews();
                layoutBuilder = null;
            }
            if (contentContainer != null) {
                BitmapUtils.clearBackgrounds(contentContainer);
                contentContainer.removeAllViews();
                contentContainer = null;
            }
            // The NFC map is dropped rather than cleared. addNfcService creates a new one on
            // demand, and hasActiveNfcService and dispatchNfcIntent treat null as having no
            // entries.
            nfcServices = null;
            previousScreens = null;
            loadedConfigFiles = null;
            activeUserId = null;
            if (screenWidgetMap != null) {
                screenWidgetMap.clear();
                screenWidgetMap = null;
            }
            qrService = null;
            photoService = null;
            videoService = null;
            if (gpsServiceListeners != null) {
                gpsServiceListeners.clear();
                gpsServiceListeners = null;
            }

            signatureWidget = null;
            documentService = null;
            startHandler = null;
            specialViews = null;
            if (loginWidget != null) {
                BitmapUtils.clearBackgrounds(loginWidget);
                loginWidget.removeAllViews();
                loginWidget = null;
            }
            // Passing null excepts no app. onCreate, by contrast, keeps the caches of the current
            // app.
            ResourceCache.getInstance().clearCachesExcept(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns the one pager whatever orientation is passed.
     */
    public FragmentViewPager getViewPager(int orientation) {
        return viewPager;
    }

    public ArrayList getRootIds() {
        return rootIds;
    }

    public HashMap getTouchableViews() {
        return touchableViews;
    }

    /**
     * On the first page it removes that screen's bookkeeping, clears the selected kiosk app, runs
     * the framework back handling and exits through exitApp. On a later page it drops the current
     * screen and moves to the popped position, or to page 0. Either way the new screen's NFC
     * widgets are set up afterwards. When that screen holds a login widget, the in-memory
     * variables are reloaded and backed-up state is restored.
     */
    public void goScreenBack() {

        try {
            Integer deletedId = -1;
            if (viewPager != null) {
                // The value recorded for the current screen is handed to the pager before any page
                // change.
                viewPager.setPreviousScreenId((String) previousScreens.get(viewPager.getCurrentView().getId()));

                if (viewPager.getCurrentItem() == 0) {
                    try {
                        // Interrupts the screen loader if it is still running before the activity
                        // is left.
                        if (loadingThread.isAlive()) {
                            loadingThread.interrupt();
                        }
                        deletedId = viewPager.getCurrentView().getId();
                        // Screens registered as cache roots stay cached; other screens are
                        // evicted.
                        if (!ViewCache.containsRootId(deletedId)) {
                            ViewCache.removeView(deletedId);
                        }
                        // deletedId is an Integer, so remove(Object) drops that id value rather
                        // than the element at that index. For example, rootIds [10, 11] with
                        // deletedId 11 becomes [10].
                        rootIds.remove(deletedId);
                        previousScreens.remove(deletedId);
                        viewPager.setRootIds(rootIds);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (!ViewCache.containsRootId(deletedId)) {
                        // The reverse lookup stops at the first name mapped to this id. Breaking
                        // right after the remove also keeps the entrySet iterator from being
                        // advanced after the table changed.
                        for (Map.Entry<String, Integer> entry : screenNameToId.entrySet()) {
                            if (entry.getValue().intValue() == deletedId.intValue()) {
                                screenNameToId.remove(entry.getKey());
                                break;
                            }
                        }
                    }

                    // The selected kiosk app is cleared before the framework back handling and the
                    // exit.
                    KioskActivity.setSelectedApp(null);
                    super.onBackPressed();
                    try {
                        exitApp();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        backPressedFlag = true;
                        deletedId = viewPager.getCurrentView().getId();
                        if (!ViewCache.containsRootId(deletedId)) {
                            // rootIds.indexOf gives the screen's pager position, and a screen
                            // whose position is still on screenStack is kept so a later back can
                            // reach it. For example, rootIds [10, 11, 12], current screen 12 and
                            // stack [0, 1]: position 2 is not on the stack, so 12 is evicted and
                            // removed from rootIds.
                            if (!screenStack.contains(rootIds.indexOf(deletedId))) {
                                ViewCache.removeView(deletedId);
                            }
                            if (!screenStack.contains(rootIds.indexOf(deletedId))) {
                                rootIds.remove(deletedId);
                                previousScreens.remove(deletedId);
                                viewPager.setRootIds(rootIds);
                            }
                            for (Map.Entry<String, Integer> entry : screenNameToId.entrySet()) {
                                if (entry.getValue().intValue() == deletedId.intValue()) {
                                    screenNameToId.remove(entry.getKey());
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // On failure the pager is resynced with whatever rootIds now holds before
                        // the error is printed.
                        viewPager.setRootIds(rootIds);
                        e.printStackTrace();
                    }
                    // A non-empty stack decides the target page; an empty one sends the pager to
                    // page 0.
                    if (screenStack.size() != 0) {
                        AppLogger.log(AppLogger.LogGroup.INFO, logTag, "Switching to view: goScreenBack() : " + screenStack.toString());
                        AppLogger.log(AppLogger.LogGroup.INFO, logTag, "Switching to view: pagerStack before POP: " + LayoutActivity.currentInstance.screenStack.toString());
                        viewPager.setCurrentItem(screenStack.pop().intValue());
                        AppLogger.log(AppLogger.LogGroup.INFO, logTag, "Switching to view: pagerStack after POP: " + LayoutActivity.currentInstance.screenStack.toString());
                    } else {
                        AppLogger.log(AppLogger.LogGroup.INFO, logTag, "Switching to view: goScreenBack() forced to 0!");
                        viewPager.setCurrentItem(0);
                    }
                    // Screen state is backed up after each back navigation within the app.
                    BackupManager.backupInBackground((LayoutActivity) StorageManager.getInstance().getActivity());


                }
            }
            onScreenShown();

            /* when the login widget is on the current screen, in-memory variables are reloaded */
            if (hasLoginView()) {
                AppLogger.log(AppLogger.LogGroup.GNVALUE, logTag, "Reload memory variables.");
                // The map is cleared first, so after the reload it holds only what loadVariables
                // reads.
                StorageManager.getInstance().getVariables().clear();
                StorageManager.getInstance().loadVariables();

                BackupManager.restore(this, rootView);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void addResumeListener(ResumeListener listener) {
        if (!resumeListeners.contains(listener)) {
            resumeListeners.add(listener);
        }
    }

    /**
     * Only resume, pause and destroy are recognised; other strings do nothing. A listener must not
     * add or remove lifecycle listeners while it is being dispatched, since the list iterator
     * would then throw ConcurrentModificationException.
     */
    public void dispatchLifecycleEvent(String messageType) {
        Iterator<LifecycleListener> iterator = lifecycleListeners.iterator();
        while (iterator.hasNext()) {
            LifecycleListener listener = iterator.next();
            switch (messageType) {
                case "resume":
                    listener.onResume();
                    break;
                case "pause":
                    listener.onPause();
                    break;
                case "destroy":
                    listener.onDestroy();
                    break;
            }
        }
    }

    public void addLifecycleListener(LifecycleListener listener) {
        if (!this.lifecycleListeners.contains(listener)) {
            this.lifecycleListeners.add(listener);
        }
    }

    /**
     * Never returns null. An empty AgUserAndroid is created and kept until onAgUserLoaded replaces
     * it, so callers such as newBroadcastIntentArrived always get an object.
     */
    public AgUserAndroid getAgUser() {
        if (agUser == null) {
            agUser = new AgUserAndroid();
        }
        return agUser;
    }

    /**
     * The flag is cleared only once the pager exists.
     */
    public void clearBackPressedFlag() {
        if (viewPager != null) {
            backPressedFlag = false;
        }
    }

    /**
     * Stores the user and publishes its replication details to ReplicationManager and
     * StorageManager. When the details are null, the cookie log line in the try block throws; the
     * error is printed and the rest of the method still runs.
     */
    public void onAgUserLoaded(AgUserAndroid agUser) {
        this.agUser = agUser;
        if (this.agUser.getReplicationDetails() == null) {
            AppLogger.log(AppLogger.LogGroup.REPLICATION, logTag, "NO REPLICATION DETAILS!!!");
        } else {
            AppLogger.log(AppLogger.LogGroup.REPLICATION, logTag, this.agUser.getReplicationDetails().getReplicationCookies().toString());
        }
        ReplicationManager.replicationDetails = this.agUser.getReplicationDetails();
        try {
            AppLogger.log(AppLogger.LogGroup.REPLICATION, logTag, this.agUser.getCompany() + ":" + ReplicationManager.replicationDetails.getReplicationCookies().toString());
        } catch (Exception pe) {
            pe.printStackTrace();
        }
        StorageManager.setAgUser(agUser);

        // The static agUserAndroid field is set before executeUpdate runs, so the alarm sees this
        // user.
        if (!updateAlarmScheduled) {
            UpdateAppAlarmReceiver alarm = new UpdateAppAlarmReceiver();
            UpdateAppAlarmReceiver.agUserAndroid  = agUser;
            alarm.executeUpdate();
            updateAlarmScheduled = true;
        }

    }

    /**
     * Services are added without a duplicate check, so a service attached twice receives
     * onPauseReceived twice.
     */
    @Override
    public void onServiceAttached(ServiceProvider service) {
        pauseListeners.add(service);
    }

    /**
     * Never returns null. handleResetIntent may replace the object with a new one that carries a
     * reset ticket.
     */
    public EnSpecialViews getSpecialViews() {
        if (specialViews == null) {
            specialViews = new EnSpecialViews();
        }
        return specialViews;
    }

    public void setSignatureWidget(GnCaptureSignature signatureWidget) {
        this.signatureWidget = signatureWidget;
    }

    public void setVideoService(VideoCapture videoService) {
        this.videoService = videoService;
    }


    /**
     * Returns -1 when the pager or its current view is missing; the exception is printed.
     */
    public int getCurrentViewId() {
        int viewId = -1;
        try {
            viewId = viewPager.getCurrentView().getId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return viewId;

    }


    /**
     * The list is created on first use, and a tracker already present is not added again.
     */
    public void addGpsServiceListener(LocationTracker service) {
        if (gpsServiceListeners == null) {
            gpsServiceListeners = new ArrayList();
        }
        if (!gpsServiceListeners.contains(service)) {
            gpsServiceListeners.add(service);
        }
    }

    public void removeLifecycleListener(LifecycleListener listener) {
        if (lifecycleListeners.contains(listener)) {
            lifecycleListeners.remove(listener);
        }
    }

    /**
     * A null tracker, or one that was never added, is ignored.
     */
    public void removeGpsServiceListener(LocationTracker service) {
        if (gpsServiceListeners != null) {
            if (null != service) {
                if (gpsServiceListeners.contains(service)) {
                    gpsServiceListeners.remove(service);
                }
            }
        }
    }

    /**
     * Holds what the user typed at login. UserRefreshHandler and scheduleDeviceUpdates log in
     * again with it, and a non-empty NFC value selects NFC login.
     */
    public void setLoginData(LoginData loginDataValue) {

        this.loginData = loginDataValue;
    }

    public LoginData getLoginData() {
        return loginData;
    }

    public Hashtable getScreenNameToId() {
        return screenNameToId;
    }


    public void setLoginWidget(GnLogin loginWidget) {
        this.loginWidget = loginWidget;
    }

    /**
     * Keeps a per-user timestamp in preferences under the user id plus PASSWORD_CHANGE_KEY_SUFFIX.
     * The first call only records the current time. Later calls compare the stored time with the
     * server's last password change; when the server's is newer, they warn on the main thread and
     * store the server time. For example, stored 1000 and server 2000 shows the warning and stores
     * 2000, and a later call with 2000 finds nothing newer. A user missing from the local
     * repository has its time reset to now instead.
     */
    public void checkPasswordChange(SsoUser ssoUser){
        if(ssoUser == null) {
            return;
        }
        // 0 is the default returned when no timestamp has been stored for this user yet.
        if(PreferenceUtils.getLong(ssoUser.getUserId() + PreferenceUtils.PASSWORD_CHANGE_KEY_SUFFIX, 0l) == 0){
            PreferenceUtils.putLong(ssoUser.getUserId() + PreferenceUtils.PASSWORD_CHANGE_KEY_SUFFIX, System.currentTimeMillis());
        }else{
            if(ssoUser.getLastPasswordChange() != null){
                System.out.println("ssoUser.getLastPasswordChange(): " + ssoUser.getLastPasswordChange().getTimestamp());
                if(UserRepository.getUserById(ssoUser.getUserId().toString()) == null){
                    PreferenceUtils.putLong(ssoUser.getUserId() + PreferenceUtils.PASSWORD_CHANGE_KEY_SUFFIX, System.currentTimeMillis());
                }else {
                    if (PreferenceUtils.getLong(ssoUser.getUserId() + PreferenceUtils.PASSWORD_CHANGE_KEY_SUFFIX, 0l) < ssoUser.getLastPasswordChange().getTimestamp()) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, ResourceManager.getInstance().getStringForApp("@string/$msgBoxPasswordChangeTitle"),
                                        ResourceManager.getInstance().getStringForApp("@string/$msgBoxPasswordChangeMessage"));
                            }
                        });
                        PreferenceUtils.putLong(ssoUser.getUserId() + PreferenceUtils.PASSWORD_CHANGE_KEY_SUFFIX, ssoUser.getLastPasswordChange().getTimestamp());
                    }
                }
            }

        }

    }

    /**
     * True when any registered NFC entry is in write mode; false for a null or empty map.
     */
    public boolean hasActiveNfcService() {
        if (nfcServices == null) {
            return false;
        }
        Iterator<Map.Entry<Integer, NfcEntry>> iterator = nfcServices.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, NfcEntry> next = iterator.next();
            if (next.getValue().isWriteMode()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the views under the current screen's cached view and reports whether any of them is
     * a GnLogin. Any failure, such as a missing pager, yields false.
     */
    public boolean hasLoginView() {
        try {
            View currentView = null;
            currentView = ViewCache.getView(viewPager.getCurrentView().getId());
            List<View> viewsUnder = ViewUtils2.getViewsUnder(rootIds, currentView);

            for (View view : viewsUnder) {
                if (view instanceof GnLogin) {
                    return true;
                }
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return false;
    }

    /**
     * When the launching intent's data string names one of the two SSO hosts or contains ticket,
     * the whole data string is kept as the reset ticket in a new EnSpecialViews and the resPwApp
     * preference is removed. setupContentContainer later turns the ticket into a GnResetPassword
     * widget.
     */
    public void handleResetIntent(){
        //store intent with link to reset password
        Intent intent = getIntent();
        if (intent != null && intent.getData() != null &&
                (intent.getDataString().contains("sso.company.example") || intent.getDataString().contains("testsso.company.example")
                        || intent.getDataString().contains("ticket"))) {
            PreferenceUtils.removeKey("resPwApp");
            specialViews = new EnSpecialViews();
            specialViews.setTicketPwReset(intent.getDataString());

        }
    }

    /**
     * Each disable action deletes the local user by name. OBROLIO_DISABLED and LAUNCHER_DISABLED
     * show an error with restart on a later page, or a plain error on the first page, where the
     * login progress screen also stops. ACCOUNT_DISABLED instead logs in again with the stored
     * login data. NETWORK_ON starts or stops replication, DB_UNAUTHORIZED offers a store or OTA
     * update, and NETWORK_OFF does nothing.
     */
    @Override
    public void newBroadcastIntentArrived(final Intent broadcastIntent) {

        switch (broadcastIntent.getAction()) {
            case "com.obrolio.OBROLIO_DISABLED":

                // User is being deleted from database
                AppLogger.log(AppLogger.LogGroup.DATABASE, logTag,
                        "User will be deleted (INTENT_OBROLIO_DISABLED): " + this.getAgUser().getUserName());
                UserRepository.deleteUserByName(this.getAgUser().getUserName());

                if (viewPager.getCurrentItem() != 0) {
                    DialogManager.INSTANCE.showDialogWithRestart(DialogManager.DialogType.ERROR, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxObrolioDisabled"));

                } else {
                    DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.ERROR, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxObrolioDisabled"));
                    loginWidget.stopProgressScreen();
                }
                break;

            case "com.obrolio.ACCOUNT_DISABLED":

                // User is being deleted from database
                AppLogger.log(AppLogger.LogGroup.DATABASE, logTag,
                        "User will be deleted (INTENT_ACCOUNT_DISABLED): " + this.getAgUser().getUserName());
                UserRepository.deleteUserByName(this.getAgUser().getUserName());
                // An empty NFC value selects user and password login; any other value selects NFC
                // login.
                if (getLoginData().getNfc().equals("")) {
                    new SsoLoginTask(SsoLoginTask.LoginMode.USERPASS, loginWidget, 0, true, true).
                            executeOnExecutor(ObrolioLauncherApplication.getExecutor(),
                                    getLoginData());
                } else {
                    new SsoLoginTask(SsoLoginTask.LoginMode.NFC, loginWidget, 0, true, true).
                            executeOnExecutor(ObrolioLauncherApplication.getExecutor(),
                                    getLoginData());
                }


                break;
            case "com.obrolio.LAUNCHER_DISABLED":

                // User is being deleted from database
                AppLogger.log(AppLogger.LogGroup.DATABASE, logTag,
                        "User will be deleted (INTENT_LAUNCHER_DISABLED): " + this.getAgUser().getUserName());
                UserRepository.deleteUserByName(this.getAgUser().getUserName());

                if (viewPager.getCurrentItem() != 0) {
                    DialogManager.INSTANCE.showDialogWithRestart(DialogManager.DialogType.ERROR, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxLauncherDisabled"));

                } else {
                    DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.ERROR, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxLauncherDisabled"));
                    loginWidget.stopProgressScreen();
                }

                break;

            case "com.obrolio.KEY_NETWORK_ON":
                if (DeviceSerial.getSerial().equals("")) {
                    new SerialResultListener(this).register();
                }
                // Nothing is done for the default app, or until the login widget reports a login
                // and agUser is set.
                if (StorageManager.getInstance() != null && !ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId().equals("$defaultApp")) {
                    if (loginWidget != null) {
                        if (loginWidget.isLoginStatus() && StorageManager.getInstance() != null && agUser != null) {//need to wait for login first
                            // The condition reduces to: wifi-only is off, or wifi is connected.
                            // With wifi-only on and only mobile data it is false, so replication
                            // is locked and stopped. With wifi-only on and wifi connected it is
                            // true, so replication is unlocked and started. With wifi-only off it
                            // is true whatever the connection.
                            if (!(PreferenceUtils.getBoolean("PREF_KEY_WIFI_ONLY", false) && !(PreferenceUtils.getBoolean("PREF_KEY_WIFI_ONLY", false) && DeviceInfo.isWifiConnected()))) {
                                StorageManager.getInstance().getReplication().unlock();
                                StorageManager.getInstance().getReplication().start();
                                // The follow-up user data check runs on each network-on event
                                // until the login widget reports it complete.
                                if (!loginWidget.isFollowUpCheckComplete())
                                    loginWidget.checkfollowUpUserData();
                            } else {
                                StorageManager.getInstance().getReplication().lock();
                                StorageManager.getInstance().getReplication().stop();
                            }
                        }
                    }
                }

                break;

            case "com.obrolio.KEY_NETWORK_OFF":
                break;
            case "com.obrolio.DB_UNAUTHORIZED": {

                // Without OTA, the button opens the store page for this package and finishes the
                // activity. With OTA, it starts a new version check. Either way, only one dialog
                // is open at a time.
                if (!DownloadOtaManager.INSTANCE.isOtaEnabled()) {
                    if (updateDialog == null || !updateDialog.isShowing()) {
                        updateDialog = DialogManager.INSTANCE.showDialogWithButton(DialogManager.DialogType.INFORMATION, null,
                                Html.fromHtml(ResourceManager.getInstance().getStringForApp("@string/$msgBoxUpdateLauncher")).toString(),
                                ResourceManager.getInstance().getStringForApp("@string/$msgBoxErrorDialogOk"),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        //update
                                        Intent updLauncher = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                                                + ObrolioLauncherApplication.getInstance().getPackageName()));
                                        updLauncher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(updLauncher);
                                        finish();
                                    }
                                }, null);
                    }
                } else {
                    //check OTA update
                    if (updateDialog == null || !updateDialog.isShowing()) {
                        updateDialog = DialogManager.INSTANCE.showDialogWithButton(DialogManager.DialogType.INFORMATION, null,
                                Html.fromHtml(ResourceManager.getInstance().getStringForApp("@string/$msgBoxUpdateLauncherObrolio")).toString(),
                                ResourceManager.getInstance().getStringForApp("@string/$msgBoxErrorDialogOk"),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        WatchDogUpgrade.checkForNewVersion();
                                    }
                                }, null);


                    }

                }
                break;
            }
        }

    }

    /**
     * Walks nfcServices in key order. The -1 entry is handled only while the current screen has a
     * login widget, and other keys only when more than one entry is registered. For example,
     * entries -1 and 3 on a login screen are both handled, while a lone entry 3 is not. Each
     * handled entry first gets its pending change's text as field value, encrypted when the entry
     * asks for it, and then the intent.
     */
    public void dispatchNfcIntent(Intent intent) {
        if (nfcServices != null) {

            int count = 0;
            isLastNfcEntry = false;
            Iterator<Map.Entry<Integer, NfcEntry>> iterator = nfcServices.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, NfcEntry> nfcService = iterator.next();
                count++;
                // Set before the entry is handled, so the last entry already sees true while it
                // processes the intent.
                if (count == nfcServices.size()){
                    isLastNfcEntry = true;
                }
                if ((hasLoginView() && nfcService.getKey() == -1) || ((nfcServices.size() > 1) && nfcService.getKey() != -1)) {
                    if (nfcService != null && nfcService.getValue() != null) {
                        if (nfcService.getValue().getChanges() != null) {
                            String fieldValue = nfcService.getValue().getChanges().getData().getValue(DtText.class).getText();
                            if (nfcService.getValue().isEncrypted()) {
                                fieldValue = CryptoHelper.INSTANCE.encrypt(fieldValue);
                            }
                            nfcService.getValue().setFieldValue(fieldValue);
                        }
                        nfcService.getValue().onNewIntent(intent);
                    } else {
                         AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "nfcService or nfcService.getValue() is NULL! Aborting!");
                         // Returning here also skips the timer-registry NFC service below.
                         return;
                    }
                }
            }
        }
        // When the timer registry holds an NFC map, the entry under its null key gets the same
        // field-value step and then the intent, and the method returns. Otherwise only an info
        // line is logged.
        if (WidgetChangeRegistry.getInstance().getTimerVariables() != null) {
            if(WidgetChangeRegistry.getInstance().getTimerVariables() != null && WidgetChangeRegistry.getInstance().getTimerVariables().get(WidgetActions.ServiceType.NFC) != null) {
                NfcEntry nfcService = (NfcEntry) ((Map) WidgetChangeRegistry.getInstance().getTimerVariables().get(WidgetActions.ServiceType.NFC)).get((Integer) null);
                if (nfcService != null && nfcService.getChanges() != null) {
                    String fieldValue = nfcService.getChanges().getData().getValue(DtText.class).getText();
                    if (nfcService.isEncrypted()) {
                        fieldValue = CryptoHelper.INSTANCE.encrypt(fieldValue);

                    }
                    nfcService.setFieldValue(fieldValue);
                }
                ((BaseService) ((Map) WidgetChangeRegistry.getInstance().getTimerVariables().get(WidgetActions.ServiceType.NFC)).get((Integer) null)).onNewIntent(intent);
                return;
            }
            AppLogger.info(logTag, "Currently NFC service is not running. Not passing nfc event to listeners of nfc");
        }

    }

    /**
     * An entry with a selected index is stored under that index instead of key. For example, key 5
     * with selected index 2 is stored under 2. An entry already under that index is replaced.
     */
    public void addNfcService(int key, NfcEntry nfcService) {
        if (nfcServices == null) {
            nfcServices = new HashMap();
        }
        int index = (nfcService.getSelectedIndex() != -1) ? nfcService.getSelectedIndex() : key;
        nfcServices.put(index, nfcService);
    }

    /**
     * If nothing is stored under key, the entry under 0 is removed instead. For example, removing
     * 5 when only 0 and 2 exist removes 0.
     */
    public void removeNfcService(int key) {
        if (nfcServices != null) {
            if (nfcServices.remove(key) == null) {
                nfcServices.remove(0);
            }
        }
    }

    /**
     * Called both on window focus gain and in onResume, so one return to the activity can notify a
     * listener twice.
     */
    public void notifyResume() {
        Iterator<ResumeListener> iterator = resumeListeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().onResumeReceived();
        }
    }

    /**
     * Called both on window focus loss and in onPause, so one pause can notify a service twice.
     */
    public void notifyPause() {
        Iterator<ServiceProvider> iterator = pauseListeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().onPauseReceived();
        }
    }


    /**
     * Posts an immediate sync request every 30 seconds.
     */
    class SyncHandler extends Handler {

        /**
         * Runs on a new thread started by handleMessage. The handler itself was created on the
         * main thread in onCreate, so its messages arrive there.
         */
        private void runSync() {
            new SyncScheduler().startSync("IMMEDIATELY");
            scheduleNext(30000);
        }

        /**
         * Removing message 0 first keeps at most one pending tick, so repeated calls move the next
         * run instead of adding ticks.
         */
        public void scheduleNext(long delay) {
            this.removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delay);
        }

        @Override
        public void handleMessage(Message message) {
            // The sync is started off the main thread.
            new Thread(() -> runSync()).start();
        }
    }

    /**
     * Periodically refreshes the current user's data from the server, or logs the user in again
     * when no ticket is available.
     */
    class UserRefreshHandler extends Handler {

        public void scheduleNext(long delay) {
            this.removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delay);
        }

        /**
         * With a ticket, it starts UserLoginTask with no widget against the user endpoint, passing
         * launcher version, serial and API level. Without one, it logs in again by NFC or by
         * password from the stored data. setSsoUser keeps the result only if it has a user id.
         * Failures are printed, and the finally block schedules another run.
         */
        @Override
        public void handleMessage(Message message) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ssoUser != null && ssoUser.getTicket() != null) {
                            new UserLoginTask(null, 1, ssoUser.getTicket()).executeOnExecutor(ObrolioLauncherApplication.getExecutor(),
                                    LauncherUrls.getMyConfig("api/ag/user?launcherVersion="
                                            + String.valueOf(DeviceInfo.getAppVersionCode()) + "&deviceSerialNumber=" + DeviceSerial.getSerial() + "&androidApiVersion=" + Build.VERSION.SDK_INT).getUrl()
                            );
                            scheduleNext(5 * 60 * 1000);
                        } else {
                            // Without stored login data no login is attempted, and the next tick
                            // tries again.
                            if (getLoginData() != null) { //only if user was logged in before
                                if ((getLoginData().getNfc() != null && !getLoginData().getNfc().equals(""))) {
                                    setSsoUser(LoginClient.loginNfc(new SsoUser(), getLoginData()));
                                } else {
                                    setSsoUser(LoginClient.login(new SsoUser(), getLoginData()));
                                }
                            }
                            scheduleNext(30 * 1000);
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    } finally {
                        scheduleNext(30 * 1000);
                    }
                }
            }).start();
        }

    }

    /**
     * Sends the traffic statistics log every 30 seconds.
     */
    class LogFlushHandler extends Handler {

        /**
         * The next flush is scheduled from the worker thread once logging finishes; a Handler
         * accepts messages from any thread.
         */
        public void scheduleNext(long delay) {
            this.removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delay);
        }

        @Override
        public void handleMessage(Message message) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    TrafficLogger.logTrafficStats("");
                    scheduleNext(30 * 1000);
                }
            }).start();
        }

    }

    /**
     * Backs up screen state in the background; the first run is one second after onCreate and each
     * run schedules the next 30 s later.
     */
    class ScreenRefreshHandler extends Handler {

        public void scheduleNext(long delay) {
            this.removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delay);
        }

        @Override
        public void handleMessage(Message message) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    BackupManager.backupInBackground(LayoutActivity.this);
                    scheduleNext(30 * 1000);
                }
            }).start();
        }

    }

    /**
     * An overlay image at the end of the content container is removed first and consumes the
     * press. Otherwise back restore runs for both scopes. Unless an action blocked back, widgets
     * are removed and the previous screen is shown, reloaded and set up. blockBack is reset
     * afterwards, so a block covers a single press.
     */
    @Override
    public void onBackPressed() {
        AppLogger.log(AppLogger.LogGroup.ACTIVITY, logTag, "onBackPressed()");

        AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "actionSystemHierarchy:   onBackPressed() START");

        backPressedFlag = true;


        // Only the image overlay is removed; this press does not move between screens.
        if (removeLastImage()) return;

        if (ActionRunner.getInstance() != null) {
            ActionRunner.getInstance().restoreBack(this, ActionRunner.BackScope.ALL);
            ActionRunner.getInstance().restoreBack(this, ActionRunner.BackScope.HARDWARE);

            if (!ActionRunner.getInstance().blockBack) {

                ActionRunner.getInstance().removeWidgets(this);
                goScreenBack();
                ActionRunner.getInstance().markEditTextsVisible(ActionRunner.getInstance().getCurrentView(this));//mark everything visible
                ActionRunner.getInstance().reloadScreen(this, null);
                onScreenShown();
            }
        }

        ActionRunner.getInstance().blockBack = false;
        AppLogger.log(AppLogger.LogGroup.ACTION, logTag, "actionSystemHierarchy:   onBackPressed() END");
    }

    /**
     * Only the last child is examined. It must hold a BitmapDrawable, whose bitmap is recycled
     * before the view is removed so its pixel memory is released right away.
     */
    public boolean removeLastImage() {
        if (contentContainer != null && contentContainer.getChildAt(contentContainer.getChildCount() - 1) instanceof ImageView) {
            ImageView imageView = (ImageView) contentContainer.getChildAt(contentContainer.getChildCount() - 1);
            if (((BitmapDrawable)imageView.getDrawable()).getBitmap() != null){
                ((BitmapDrawable)imageView.getDrawable()).getBitmap().recycle();
            }
            imageView.setImageDrawable(null);
            contentContainer.removeViewAt(contentContainer.getChildCount() - 1);
            return true;
        }
        return false;
    }

    /**
     * Updates orientation, detaches the root view, then shows it again on the page matched through
     * screenNameToId and backs up the screen state.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppLogger.log(AppLogger.LogGroup.ACTIVITY, logTag, "onConfigurationChanged()");

        WidgetActions.hideKeyboard();

        orientation = newConfig.orientation;

        if (rootView != null) {
            ViewGroup parent = (ViewGroup)rootView.getParent();
            if(parent != null){
                // The root view must leave its old parent before setContentView adds it again,
                // because a view can have only one parent.
                parent.removeAllViews();
            }

        }
        if (viewPager != null) {
            /* get actual id */
            if (rootIds.size() > 0) {
                // The current page's root id, read by pager position.
                int actualId = (int) rootIds.get(viewPager.getCurrentItem());
                int newId = -1;

                /* look for pair */
                Iterator<Map.Entry<String, Integer>> iterator = screenNameToId.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Integer> next = iterator.next();
                    // The Integer value is unboxed, so ids are compared by value. newId stays -1
                    // unless some name maps to the current id. For example, with rootIds [10, 11],
                    // current item 1 and 11 registered, pos is 1.
                    if (next.getValue() == actualId) {
                        newId = (int) next.getValue();
                    }
                }
                int pos = rootIds.indexOf(newId);
                AppLogger.log(AppLogger.LogGroup.INFO, logTag, "Switching to view : onConfigurationChanged() " + pos);
                viewPager.setCurrentItem(pos);
                setContentView(rootView);
                BackupManager.backupInBackground((LayoutActivity) StorageManager.getInstance().getActivity());
            } else {
                AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "Switching to view ERROR: onConfigurationChanged() rootIds size=0!");
            }

        }

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if(PreferenceUtils.getBoolean("PREF_KEY_INPUTS_AUTOMATION", false) == true){
            // With inputs automation on, each press of F1 toggles every NFC and QR
            // emulator on the current screen between visible and gone. The key is still passed on.
            if(event.getKeyCode() == KeyEvent.KEYCODE_F1 && event.getAction() == KeyEvent.ACTION_DOWN){
                try {
                    View currentView = null;
                    currentView = ViewCache.getView(viewPager.getCurrentView().getId());
                    // A failure, such as no pager yet, is printed and the key is still passed on.
                    List<View> viewsUnder = ViewUtils2.getViewsUnder(rootIds, currentView);
                    List<View> emulators = new ArrayList<>();
                    for (View view : viewsUnder) {
                        if (view instanceof GnNfcEmulator || view instanceof GnQrEmulator) {
                            emulators.add(view);
                        }
                    }
                    for (View view: emulators) {
                        if(view.getVisibility()==View.VISIBLE){
                            view.setVisibility(View.GONE);
                        }else {
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Touches inside a shown view registered in touchableViews for the current screen are consumed here.
     **/
    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // An ACTION_UP ends the back-press window marked by backPressedFlag.
        if (viewPager != null && motionEvent.getAction() == MotionEvent.ACTION_UP) {
            backPressedFlag = false;
        }

        try {
            // With no pager yet, this throws inside the try and the swallow check is skipped.
            if (touchableViews.containsKey(viewPager.getCurrentView().getId())) {
                for (View view : touchableViews.get(viewPager.getCurrentView().getId())) {
                    Rect rect = new Rect();
                    view.getGlobalVisibleRect(rect);

                    //a view with visibility gone still has a rect, so isShown is checked too
                    if (view.isShown() && rect.contains((int) motionEvent.getX(), (int) motionEvent.getY())) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // On ACTION_DOWN a focused LinearLayout loses focus. A focused EditText whose grandparent
        // is a GnEditText loses focus and hides the keyboard when the touch is outside that
        // GnEditText and the widget asks for an action on focus loss. A touch inside the field, or
        // on an EditText not wrapped this way, goes straight to the framework.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof LinearLayout) {
                v.clearFocus();
            } else if (v instanceof EditText) {
                Rect r = new Rect();


                v.getGlobalVisibleRect(r);
                View view;
                if (!r.contains((int) motionEvent.getX(), (int) motionEvent.getY())) {
                    if (v.getParent().getParent() instanceof GnEditText) {
                        view = (View) v.getParent().getParent();
                    } else {
                        try {
                            return super.dispatchTouchEvent(motionEvent);
                        } catch (Exception e) {
                            return false;
                        }
                    }

                } else {
                    try {
                        return super.dispatchTouchEvent(motionEvent);
                    } catch (Exception e) {
                        return false;
                    }
                }

                if (((GnEditText) view).isActionSetOnFocusLost()) {
                    Rect outRectEdit = new Rect();
                    view.getGlobalVisibleRect(outRectEdit);

                    if (!outRectEdit.contains((int) motionEvent.getRawX(), (int) motionEvent.getRawY())) {
                        view.clearFocus();
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
            }
        }
        try {
            return super.dispatchTouchEvent(motionEvent);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Results are passed on to handleActivityResult, which routes them by request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Window focus, not only the lifecycle, drives notifyResume and notifyPause, so a dialog or
     * other window taking focus notifies listeners too.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            notifyResume();
        } else {
            notifyPause();
        }
    }

    /**
     * Request code 100 is left out of PermissionUtils' handling.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 100) {
            PermissionUtils.handlePermissionResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * This instance is registered before anything else can look it up: StorageManager.setActivity
     * runs and currentInstance is set. Heavy initialization and inflation are posted 200 ms later
     * on the main looper, while the periodic handlers first fire 1 s after creation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CryptoUtils.getSha1Fingerprint(this);
        /**
         * Register update received from WatchDog
         */
        registerDownloadListener();

        if (PreferenceUtils.getBoolean("PREF_KEY_DEVELOP_MODE", false)) {
            FileHelper.INSTANCE.copyUploadedApps();
        }
        AppLogger.log(AppLogger.LogGroup.INFO, logTag, AppInfo.buildApplicationInfo());


        try {
            // Fallback strings are used when the current app has no locale file.
            ObrolioLauncherApplication.setUseFallbackStrings(!ResourcePaths.hasLocaleFile(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        TemplateCache.init();

        networkChecker = new NetworkStatusChecker();
        networkChecker.startMonitoring();

        LayoutCache.clear();
        // Caches of other apps are dropped, and the current app's caches are kept.
        ResourceCache.getInstance().clearCachesExcept(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId());
        ResourceManager.getInstance().getStringForApp("@string/workaroundToTriggerLoadOfAllNeededStringFiles");
        AppLogger.log(AppLogger.LogGroup.ACTIVITY, logTag, "onCreate()");

        KioskActivity.setSelectedApp(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId());
        StorageManager.setActivity(this);

        // From here on, uncaught exceptions of any thread without its own handler go to
        // CrashReporter.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter());

        // A window feature must be requested before any content is set, which here happens only in
        // the delayed runnable.
        if (KioskService.isKioskModeEnabled(this)) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        ViewIdRegistry.clearAll();
        BroadcastsIntentHandler.getInstance().addBroadcastedIntentEventListener(this);
        /* If application instance is still among currently running activities, finish it for now */
        if (null != currentInstance) {
            // Only one instance stays alive. The older one is finished, and because
            // currentInstance no longer points to it when its onDestroy runs, it does not kill the
            // process.
            currentInstance.finish();
        }

        currentInstance = this;

        StartupHelper.clearPendingSync();
        WatchDogUpgrade.scheduleSelf();

        startHandler = new Handler(Looper.getMainLooper());

        /*
         * Now initialize all in-memory data and run initial
         * multi screen inflation using provided handler
         */
        startHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Order matters: state and the reset ticket must exist before loadLayouts builds
                // the content container, and the receiver is registered before the screens load.
                initializeState();
                handleResetIntent();
                registerBroadcastReceiver();
                VersionCheck.checkLauncherVersion(LayoutActivity.this);
                loadLayouts(LayoutActivity.this.getResources().getConfiguration().orientation, startHandler, new Handler(Looper.getMainLooper()));
            }
        }, 200);

        /*
         * Start repetitive handlers for sync, user re-login,
         * traffic log dumps and screen state saving:
         */

        syncHandler = new SyncHandler();
        // Each periodic task first fires 1 s after onCreate and then reschedules itself.
        syncHandler.scheduleNext(1000);

        userCheckHandler = new UserRefreshHandler();
        userCheckHandler.scheduleNext(1000);

        logHandler = new LogFlushHandler();
        logHandler.scheduleNext(1000);

        screenRefreshHandler = new ScreenRefreshHandler();
        screenRefreshHandler.scheduleNext(1000);


        // The device-report interval is static and survives activity recreation until onDestroy
        // disposes it.
        scheduleDeviceUpdates();

        DeviceInfo.ensureReplyToPref();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Every new intent delivered to the running activity is handed to dispatchNfcIntent, whatever
     * its action.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        dispatchNfcIntent(intent);
    }


    /**
     * Every 5 seconds reports the device's network history and installed app to the server,
     * unless this was done within the last 75 seconds.
     */
    public void scheduleDeviceUpdates() {
        if (updateDisposable == null) {
            // Observable.interval emits on RxJava's computation scheduler by default, the first
            // tick at once, so this work runs off the main thread.
            updateDisposable = Observable.interval(0L, 5L, TimeUnit.SECONDS).subscribe(new Consumer() {
                public void onTick(Long value) {
                    try {
                        // For example, last report at time t: a tick at t + 60 s returns because
                        // 75 s have not passed, and a tick at t + 80 s sends the report. The
                        // timestamp is written only after a non-null server reply.
                        if ((PreferenceUtils.getLong("lastSystemDevicesTableUpdate", 0l) + 75 * 1000) > System.currentTimeMillis()) {
                            return;
                        }
                        SsoUser user = null;
                        // Each report logs in again with the stored login data; without any (no
                        // user logged in yet) the tick is skipped, as in UserRefreshHandler.
                        if (getLoginData() == null) return;
                        if (getLoginData().getNfc() != null && !getLoginData().getNfc().equals("")) {
                            user = LoginClient.loginNfc(new SsoUser(), getLoginData());
                        } else {
                            user = LoginClient.login(new SsoUser(), getLoginData());
                        }

                        // setSsoUser keeps only a user with an id; otherwise ssoUser stays as it
                        // was.
                        setSsoUser(user);
                        if (ssoUser != null) {
                            String ticket = ssoUser.getTicket();
                            // A missing or blank ticket skips the report for this tick.
                            if (ticket != null && !ticket.equals("")) {


                                UserDeviceNetworkHistory userDeviceNetworkHistory = new UserDeviceNetworkHistory();
                                // All stored network statuses are collected. They are deleted by
                                // id only after the server answers, so an unanswered report sends
                                // them again.
                                Set<NetworkStatus> allStatuses = NetworkStatusDao.getAllStatuses();

                                for (NetworkStatus networkStatus : allStatuses) {
                                    try {
                                        // A status whose labels or fields fail to convert is left
                                        // out of the report, and the rest are still added.
                                        NetworkEvent event = new NetworkEvent(ResourceManager.getInstance().getStringForApp(networkStatus.getEventType().getLabel()),
                                                networkStatus.getEventTime(), networkStatus.getConnectionDetails(), ResourceManager.getInstance().getStringForApp(networkStatus.getConnectionStatus().getLabel()));
                                        userDeviceNetworkHistory.add(event);
                                    } catch (Exception exception) {
                                        exception.printStackTrace();
                                    }
                                }

                                Map<String, String> installedApps = new HashMap<>();
                                String appId = ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId();
                                // The default app reports its display name instead of its id. The
                                // version comes from common.xml, as in checkAppUpdate.
                                installedApps.put(appId.equals("$defaultApp")
                                                ? ResourceManager.getInstance().loadString(new ObrolioApp("$defaultApp"), "@string/$inSettingsAppName")
                                                : appId,
                                        XmlResourceParser.readStringResourceFromFile(AppDirectories.INSTANCE.getSettingsFolder().getFile("common.xml"), "app_version"));
                                userDeviceNetworkHistory.setInstalledApps(installedApps);



                                String launcherVersion = String.valueOf(DeviceInfo.getAppVersionCode());
                                String serialNumber = DeviceSerial.getSerial();
                                String androidReleaseVersion = Build.VERSION.RELEASE;
                                String androidApiVersion = String.valueOf(Build.VERSION.SDK_INT);
                                String deviceModel = Build.MANUFACTURER.toUpperCase() + " " + Build.MODEL.toUpperCase();


                                String urlPath = "api/ag/user?";
                                urlPath = urlPath + "launcherVersion=" + launcherVersion;
                                urlPath = urlPath + "&deviceSerialNumber=" + serialNumber;
                                urlPath += "&launcherVersion=" + androidReleaseVersion;
                                urlPath += "&androidApiVersion=" + androidApiVersion;
                                // The device model is URL-encoded, since manufacturer and model
                                // are joined by a space.
                                urlPath += "&deviceModel=" + URLEncoder.encode(deviceModel, "UTF-8");
                                urlPath += "&doTrack=true";

                                String url = LauncherUrls.getMyConfig(urlPath).getUrl();
                                // The ticket authenticates the post. A null result leaves the
                                // statuses and the timestamp untouched, so a later eligible tick
                                // tries again.
                                AgUserAndroid result = AgUserRequests.postAgUserHistory(url, userDeviceNetworkHistory, ssoUser.getTicket());

                                AppLogger.log(AppLogger.LogGroup.INFO, logTag, "UpdateSystemDevicesTable: api/ag/user?launcherVersion="
                                        + String.valueOf(DeviceInfo.getAppVersionCode()) + "&deviceSerialNumber=" + DeviceSerial.getSerial()
                                        + "&launcherVersion=" + androidReleaseVersion + "&androidApiVersion=" + Build.VERSION.SDK_INT
                                        + "&deviceModel=" + Build.MANUFACTURER + " " + Build.MODEL + "&doTrack=true");


                                if (result != null) {
                                    PreferenceUtils.putLong("lastSystemDevicesTableUpdate", System.currentTimeMillis());
                                    for (NetworkStatus s : allStatuses) {
                                        NetworkStatusDao.deleteStatus(s.getId());
                                    }
                                    // The server reply also lists the user's apps, which is used
                                    // to check for a newer version of the current one.
                                    checkAppUpdate(result);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Consumer is used raw, so each emitted Long arrives as an Object and is cast
                // back.
                @Override
                public void accept(Object o) {
                    onTick((Long) o);
                }
            });
        }
    }

    /**
     * Services are started 50 ms later, and only if they are not already running. If the current
     * app's folder is gone, the app is cleared and the activity finishes before anything else
     * resumes. Otherwise listeners are notified, GPS tracking restarts where needed, the receiver
     * is registered and user checks start for the current screen.
     */
    @Override
    protected void onResume() {
        try {
            super.onResume();
            ObrolioLauncherApplication.setCurrentActivity(this);
            AppLogger.log(AppLogger.LogGroup.ACTIVITY, logTag, "onResume()");
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!ObrolioService.isServiceRunning(LayoutActivity.this, EmailService.class)) {
                        ObrolioLauncherApplication.startEmailService(LayoutActivity.this);
                    }
                    if (!ObrolioService.isServiceRunning(LayoutActivity.this, ObrolioService.class)) {
                        ObrolioLauncherApplication.startObrolioService();
                    }
                }
            }, 50);
            ObrolioLauncherApplication.onActivityResumed();
            /*Check if app directory exists every time when app is resumed.*/
            if (ObrolioLauncherApplication.getInstance().getCurrentApp() != null && !AppDirectories.INSTANCE.getCurrentAppFolder().exists()) {
                AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "App folder does not exist.");
                ObrolioLauncherApplication.getInstance().setCurrentApp(null);
                finish();
                return;
            }

            StorageManager.setActivity(this);

            notifyResume();
            dispatchLifecycleEvent("resume");
            ActionRunner.getInstance().onResume(this);

            if (gpsServiceListeners != null) {
                Iterator<LocationTracker> iterator = gpsServiceListeners.iterator();
                while (iterator.hasNext()) {
                    LocationTracker service = iterator.next();
                    if (!service.isGpsAvailable()) {
                        ArrayList<View> viewList = null;
                        // viewList stays null while the pager has no children, so no tracking
                        // starts then.
                        if (viewPager.getChildCount() > 0) {
                            viewList = (ArrayList<View>) ViewUtils2.collectSelfAndChildren((ViewGroup) viewPager.getCurrentView(), new ArrayList<View>());
                        }

                        if (viewList != null) {
                            for (View v : viewList) {
                                if (v instanceof GnEditText &&
                                        ((GnEditText) v).getGpsServiceLauncher() == service) {
                                    service.startTracking();
                                }
                            }
                        }
                    }
                }
            }

            registerBroadcastReceiver();

            if (viewPager != null) {
                // rootIds holds view ids by pager position, so the current item's id finds the
                // cached screen view.
                startUserChecks(ViewCache.getView((int) rootIds.get(viewPager.getCurrentItem())), screenNameToId);
            }

            WindowUtils.applyScreenSettings(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The action runner and lifecycle listeners are told first, while the activity is still
     * resumed. After super.onPause, pause listeners are notified and GPS, the receiver and the
     * user checks are stopped.
     */
    @Override
    protected void onPause() {
        try {
            ObrolioLauncherApplication.setCurrentActivity(null);

            if (getCurrentFocus() != null) {
                getCurrentFocus().clearFocus();
            }

            ActionRunner.getInstance().onPause(this);
            /* dej vediet widgetom ze sa ide pauzovat */
            dispatchLifecycleEvent("pause");

            // Saved so that handleActivityResult can compare it with the orientation after a photo
            // activity returns.
            pendingOrientation = orientation;
            ObrolioLauncherApplication.onActivityPaused();

            super.onPause();

            notifyPause();
            if (gpsServiceListeners != null) {
                Iterator<LocationTracker> gpsIterator = gpsServiceListeners.iterator();
                while (gpsIterator.hasNext()) {
                    LocationTracker service = gpsIterator.next();
                    if (service.isGpsAvailable()) {
                        service.stopTracking();
                    }
                }
            }


            /* Odregistruj aj tu broadcast receiver */
            unregisterBroadcastReceiver();
            // Stops the checks that onResume started for the same screen.
            if (rootIds != null && rootIds.size() > 0) {
                stopUserChecks(ViewCache.getView((int) rootIds.get(viewPager.getCurrentItem())), screenNameToId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppLogger.log(AppLogger.LogGroup.ACTIVITY, logTag, "onPause()");
    }

    /**
     * Monitoring, the device reports, replication, the periodic handlers and the loader thread are
     * stopped before clearState releases the views. Background services stop after that.
     */
    @Override
    protected void onDestroy() {
        try {
            networkChecker.stopMonitoring();
            disposeUpdateSubscription();
            StorageManager.getInstance().getReplication().stop();

            if (syncHandler != null) {
                // Removing message 0 drops the single pending tick, since scheduleNext keeps at
                // most one.
                syncHandler.removeMessages(0);
                syncHandler = null;
            }
            if (userCheckHandler != null) {
                userCheckHandler.removeMessages(0);
                userCheckHandler = null;
            }
            if (logHandler != null) {
                logHandler.removeMessages(0);
                logHandler = null;
            }
            if (screenRefreshHandler != null) {
                screenRefreshHandler.removeMessages(0);
                screenRefreshHandler = null;
            }
            if (loadingThread != null && loadingThread.isAlive()) {
                loadingThread.interrupt();
            }
            loadingThread = null;
            try {
                clearState();
            } catch (Exception ee) {
                ee.printStackTrace();
            }

            isActivityClosing = true;

            Intent emailService = new Intent(this, EmailService.class);
            stopService(emailService);

            ObrolioLauncherApplication.stopBackgroundServices();

            screenStack = null;

            lifecycleListeners.clear();

            DownloadOtaManager.INSTANCE.setApkUpdateStatesListener(null);
            if(SystemUtils.isDebuggable() == false && currentInstance == this){
                // In a non-debuggable build the process ends here, unless a newer instance has
                // taken over (it finished this one in its onCreate). Nothing after this call runs
                // there, including the destroy dispatch, the database close and super.onDestroy.
                // Work that must happen on destroy has to come before it.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        dispatchLifecycleEvent("destroy");
        WidgetChangeRegistry.getInstance().reset();
        ObrolioDatabaseHelper.destroyInstance();
        ObrolioLauncherApplication.releaseResources();
        super.onDestroy();
        AppLogger.log(AppLogger.LogGroup.ACTIVITY, logTag, "onDestroy()");
        AppLogger.log(AppLogger.LogGroup.APPLICATION_LIFECYCLE, logTag, "stop");
        // Only debuggable builds, or an instance a newer one has replaced, reach this point with
        // the process still alive.
        if(SystemUtils.isDebuggable() == false && currentInstance == this) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    public void setDocumentService(DocumentPicker documentService) {
        this.documentService = documentService;
    }

    public void setPhotoService(PhotoCapture photoService) {
        this.photoService = photoService;
    }

    public void setQrService(QrService qrService) {
        this.qrService = qrService;
    }

    public void setMediaAction(GnMediaAction mediaService) {
        this.mediaAction = mediaService;
    }

    /**
     * Routes by request code: 1 QR, 2 photo, 3 video, 4 preferences, 5 signature widget, 6
     * signature media action, 7 gallery, 8 document. Each branch returns, and any other code only
     * writes an info line.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // photo
        if (requestCode == 2) {
            AppLogger.info(logTag, "Photo Activity result");
            if (resultCode == Activity.RESULT_OK) {
                // A photo taken in another orientation is handled in the orientation saved in
                // onPause and then switched back. For example, paused in portrait and returned in
                // landscape: the layout switches to portrait, the photo is finished, then it
                // returns to landscape. Both switches change the resources' configuration object
                // in place before onConfigurationChanged runs.
                int previousOrientation = getResources().getConfiguration().orientation;
                boolean shouldSwitchOrientation = (pendingOrientation != getResources().getConfiguration().orientation);
                if (shouldSwitchOrientation) {
                    Configuration l_conf = getResources().getConfiguration();
                    l_conf.orientation = pendingOrientation;
                    onConfigurationChanged(l_conf);
                }
                if (photoService != null) {

                    photoService.finishWithCapturedPhoto();

                } else {
                    AppLogger.info(logTag, "photoService is NULL!");
                }
                if (previousOrientation != getResources().getConfiguration().orientation) {
                    Configuration l_conf = getResources().getConfiguration();
                    l_conf.orientation = previousOrientation;
                    onConfigurationChanged(l_conf);
                }
                AppLogger.info(logTag, "Photo Activity returned OK result");
            } else if (resultCode == Activity.RESULT_CANCELED) {
                if (photoService != null) {
                    photoService.showNotTakenToast();
                } else {
                    AppLogger.info(logTag, "photoService is NULL!");
                }
            } else {
                if (photoService != null) {
                    photoService.showNotTakenToast();
                } else {
                    AppLogger.info(logTag, "photoService is NULL!");
                }
            }
            return;
        }
        // QR code
        if (requestCode == 1) {
            AppLogger.info(logTag, "QRcode Activity result");
            if (resultCode == Activity.RESULT_OK) {
                AppLogger.info(logTag, "QR_code Activity returned OK result");
                if (qrService != null) {
                    // The service gets the result before the toast, and isDestroyed keeps toasts
                    // from being shown on a destroyed activity.
                    this.qrService.onActivityResult(requestCode, resultCode, data);
                    try {
                        if (!this.isDestroyed()) {
                            ToastManager.show(this, "@string/$qrServiceCodeIsTakenToast", ResourceManager.getInstance().getStringForApp("@string/$qrServiceCodeIsTakenToast"), Toast.LENGTH_SHORT);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                try {
                    if (resultCode == Activity.RESULT_CANCELED && !this.isDestroyed()) {
                        ToastManager.show(this, "@string/$qrServiceCodeIsNotTakenToast", ResourceManager.getInstance().getStringForApp("@string/$qrServiceCodeIsNotTakenToast"), Toast.LENGTH_LONG);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // For any QR result the service is stopped and the tertiary handlers are cleared.
            if (qrService != null) {
                qrService.stop();
            }
            WidgetChangeRegistry.getInstance().getTertiaryHandlers().clear();
            return;
        }
        // video
        if (requestCode == 3) {
            AppLogger.info(logTag, "Video Activity result");
            // An OK result with no video service falls through to the final else and shows the
            // not-taken toast.
            if (resultCode == Activity.RESULT_OK && videoService != null) {
                AppLogger.info(logTag, "Video Activity returned OK result");
                videoService.saveVideo(data);
                try {
                    if (!this.isDestroyed()) {
                        ToastManager.show(this, "@string/$videoServiceVideoTakenToast", ResourceManager.getInstance().getStringForApp("@string/$videoServiceVideoTakenToast"), Toast.LENGTH_LONG);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return;
            } else if (resultCode == Activity.RESULT_CANCELED) {
                try {
                    if (!this.isDestroyed()) {
                        ToastManager.show(this, "@string/$videoServiceVideoNotTakenToast", ResourceManager.getInstance().getStringForApp("@string/$videoServiceVideoNotTakenToast"), Toast.LENGTH_LONG);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    if (!this.isDestroyed()) {
                        ToastManager.show(this, "@string/$videoServiceVideoNotTakenToast", ResourceManager.getInstance().getStringForApp("@string/$videoServiceVideoNotTakenToast"), Toast.LENGTH_LONG);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        // preference changes
        if (requestCode == 4) {
            AppLogger.info(logTag, "Preference change request result");
            PreferencesActivity.Companion preferences = PreferencesActivity.Companion;
            // Tags registered by the preferences screen are handled in ascending order. 401
            // retranslates each cached view and runs launcher-setting actions. 402 finishes and
            // restarts the launcher task one second later. 403 applies the mock location again.
            if (preferences.getRegisteredTags() != null) {
                List<Integer> allTags = new ArrayList<>(preferences.getRegisteredTags());
                // Sorting makes a set such as {403, 401} run 401 before 403.
                Collections.sort(allTags);
                for (Integer tag : allTags) {
                    switch (tag) {
                        case 401:
                            preferenceChanged = true;
                            for (View view : (Collection<View>) ViewCache.getAllViews()) {
                                if (view != null) {
                                    replaceStringResources(view);
                                    executeLauncherSettingChangeActions(view);
                                }
                            }
                            new Handler(Looper.getMainLooper()).postDelayed(() -> resetPreferenceChanged(), 1000);
                            break;
                        case 402:
                            finish();
                            try {
                                if (!this.isDestroyed()) {
                                    ToastManager.show(getApplicationContext(), "@string/$inMsgCriticalPreferenceChanged", Html.fromHtml(ResourceManager.getInstance().getStringForApp("@string/$inMsgCriticalPreferenceChanged")), Toast.LENGTH_SHORT);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // makeRestartActivityTask clears the task and starts the
                                    // package's launch activity at its root, with the current app
                                    // id carried in EXTRA_TEXT.
                                    Intent i = Intent.makeRestartActivityTask(getPackageManager()
                                            .getLaunchIntentForPackage(getPackageName())
                                            .getComponent());
                                    i.putExtra(Intent.EXTRA_TEXT, ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId());
                                    startActivity(i);
                                }
                            }, 1000);
                            break;
                        case 403:
                            LocationTracker.applyMockLocation(this);
                            break;
                        default:
                            break;
                    }
                }
            }
            // Cleared even when no tags were set, so the next preference result starts empty.
            PreferencesActivity.Companion.setRegisteredTags(null);
            return;
        }

        // signature
        if (requestCode == 5 || requestCode == 6) {
            AppLogger.info(logTag, "Signature request result");
            // Code 5 hands the intent to the signature widget, and code 6 passes the
            // KEY_SIGNATURE_PATH extra to the media action as SIGNATURE_DATA. The recorded toast
            // shows even when that target is null.
            if (resultCode == Activity.RESULT_OK) {
                AppLogger.info(logTag, "Signature returned OK result");
                if (requestCode == 5) {
                    if (signatureWidget != null) {
                        signatureWidget.setIntPathToFile(data);
                        signatureWidget.processFinish(null);
                    }
                } else {
                    if (mediaAction != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("SIGNATURE_DATA", (String) data.getExtras().get("KEY_SIGNATURE_PATH"));
                        mediaAction.processFinish(bundle);
                    }
                }
                try {
                    if (!this.isDestroyed()) {
                        ToastManager.show(this, "@string/$signatureServiceRecordedToast", ResourceManager.getInstance().getStringForApp("@string/$signatureServiceRecordedToast"), Toast.LENGTH_LONG);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    if (!this.isDestroyed()) {
                        ToastManager.show(this, "@string/$signatureServiceNotRecordedToast", ResourceManager.getInstance().getStringForApp("@string/$signatureServiceNotRecordedToast"), Toast.LENGTH_LONG);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        // gallery
        if (requestCode == 7) {
            AppLogger.info(logTag, "Gallery request result");
            if (resultCode == Activity.RESULT_OK && photoService != null) {
                AppLogger.info(logTag, "Gallery returned OK result");
                // The content URI is turned into a file path before the photo service receives it.
                String pathToImage = FileUtils2.getPathFromUri(this, data.getData());
                photoService.finishWithPath(pathToImage);
            } else if (photoService != null) {
                photoService.showNotPickedToast();
            }
            return;
        }
        // document
        if (requestCode == 8) {
            AppLogger.info(logTag, "Document request result");
            if (resultCode == Activity.RESULT_OK && documentService != null) {
                AppLogger.info(logTag, "Document returned OK result");
                documentService.onDocumentPicked(data.getDataString());
            } else if (documentService != null) {
                documentService.notifyNotPicked();
            }
            return;
        }
        AppLogger.info(logTag, "Log dump uri result NOT OK");

    }

    /**
     * Delegates to GnNfcEmulator with this activity class as the target.
     */
    public void automationNfcScan(String nfcWidgetId, String tagNotTable) {
        AppLogger.log(AppLogger.LogGroup.OTHER, logTag, "automation - automationNfcScan started");
        GnNfcEmulator.nfcScanSimulate(this, LayoutActivity.class, nfcWidgetId, tagNotTable);
    }

    /**
     * Searches for the first GnQrEmulator widget on the current screen, sets the passed text
     * to its QR id field and clicks its dispatch button programmatically
     * to simulate scanning of specified value.
     *
     * @param qrCode qrCode value to send
     */
    public void automationQRScan(String qrCode) {
        AppLogger.log(AppLogger.LogGroup.OTHER, logTag, "automation - automationQRScan(qrCode) started");
        View currentView = null;
        // Only the current screen is searched, and the first GnQrEmulator in the order returned by
        // getViewsUnder is used.
        currentView = ViewCache.getView(viewPager.getCurrentView().getId());
        List<View> viewsUnder = ViewUtils2.getViewsUnder(rootIds, currentView);
        GnQrEmulator gnQREmulator = null;
        for (View view : viewsUnder) {
            if (view instanceof GnQrEmulator) {
                gnQREmulator = (GnQrEmulator) view;
                break;
            }
        }
        if (gnQREmulator != null) {
            AppLogger.log(AppLogger.LogGroup.OTHER, logTag, "automation - GnQrEmulator widget found, executing qr scan");
            gnQREmulator.getEtQrId().setText(qrCode);
            gnQREmulator.getBtnQrDispatch().callOnClick();
        } else {
            AppLogger.log(AppLogger.LogGroup.OTHER, logTag, "automation - no GnQrEmulator widget found");
        }

    }

    /**
     * Unlike the one-argument form, this clicks the emulator widget itself rather than its
     * dispatch button.
     */
    public void automationQRScan(String screenWidgetId, String qrCode) {
        AppLogger.log(AppLogger.LogGroup.OTHER, logTag, "automation - automationQRScan(screenWidgetId,qrCode) started");
        View screenWidgetById = null;
        View currentView = ViewCache.getView(viewPager.getCurrentView().getId());
        screenWidgetById = ViewUtils2.findViewAny(currentView, screenWidgetId);
        if (screenWidgetById == null) {
            AppLogger.log(AppLogger.LogGroup.OTHER, logTag, "automation - target widget not found, aborting.");
            return;
        }
        if (!(screenWidgetById instanceof GnQrEmulator)) {
            AppLogger.log(AppLogger.LogGroup.OTHER, logTag, "automation - target widget is not GnQrEmulator, aborting.");
            return;
        }
        GnQrEmulator gnQRWidget = (GnQrEmulator) screenWidgetById;
        AppLogger.log(AppLogger.LogGroup.OTHER, logTag, "automation - GnQrEmulator widget found, executing qr scan");
        gnQRWidget.getEtQrId().setText(qrCode);
        gnQRWidget.callOnClick();
    }

    /**
     * Searches for GNDatePicker and sets its value as specified.
     *
     * @param gnDatePickerWidgetId - widget id
     * @param dateValue            - date value in format \"MMM-dd-yyyy\", for example: Jan-02-2018
     */
    public void automationGnDatePicker(String gnDatePickerWidgetId, String dateValue) {
        AppLogger.log(AppLogger.LogGroup.OTHER, logTag, "automation - automationGnDatePicker started");
        View screenWidgetById = null;
        View currentView = ViewCache.getView(viewPager.getCurrentView().getId());
        screenWidgetById = ViewUtils2.findViewAny(currentView, gnDatePickerWidgetId);
        if (screenWidgetById == null) {
            AppLogger.log(AppLogger.LogGroup.OTHER, logTag, "automation - target widget not found, aborting.");
            return;
        }
        if (!(screenWidgetById instanceof GnDatePicker)) {
            AppLogger.log(AppLogger.LogGroup.OTHER, logTag, "automation - target widget is not GnDatePicker, aborting.");
            return;
        }
        Date d = null;
        try {
            // SimpleDateFormat uses the default locale's month names here, so Jan-02-2018 parses
            // where that locale uses Jan. A value that fails to parse aborts without changing the
            // widget.
            String inputFormat = "MMM-dd-yyyy";
            SimpleDateFormat sdf = new SimpleDateFormat(inputFormat);
            d = sdf.parse(dateValue);
        } catch (ParseException e) {
            AppLogger.log(AppLogger.LogGroup.OTHER, logTag, "automation - invalid date value, aborting.");
            e.printStackTrace();
            return;
        }
        GnDatePicker gnDatePickerWidget = (GnDatePicker) screenWidgetById;
        AppLogger.log(AppLogger.LogGroup.OTHER, logTag, "automation - GnDatePicker widget found, changing the value");
        gnDatePickerWidget.setData(new DtDate(d.getTime()));
    }

    /**
     * Searches for a screen value holding variable with specified name and sets its value.
     * The variable has to be of TEXT type.
     *
     * @param variableName  variable name as defined in configurator
     * @param variableValue value to set
     */
    public void automationSetVariable(String variableName, String variableValue) {
        AppLogger.log(AppLogger.LogGroup.OTHER, logTag, "automation - automationSetVariable started");
        Variable variable = StorageManager.getInstance().getVariables().get(variableName);
        if (variable == null) {
            AppLogger.log(AppLogger.LogGroup.OTHER, logTag, "automation - variable not found, aborting.");
            return;
        }
        // Variables of any other data type are left unchanged.
        if (variable.getDataType() != DataType.TEXT) {
            AppLogger.log(AppLogger.LogGroup.OTHER, logTag, "automation - supported variables only of type TEXT, aborting.");
            return;
        }

        ValueConverter.setValueToTarget(variable, new DtText(variableValue));

        AppLogger.log(AppLogger.LogGroup.OTHER, logTag, "automation - variable \"" + variableName + "\" value changed to: " + variableValue);
    }

    /**
     * Never returns null; an empty SsoUser is created and kept when none has been set.
     */
    public SsoUser getSsoUser() {
        if (ssoUser == null) {
            ssoUser = new SsoUser();
        }
        return ssoUser;
    }


    /**
     * A user without an id is ignored and the previous one kept. An accepted user also goes
     * through the password-change check.
     */
    public void setSsoUser(SsoUser ssoUser) {
        if (ssoUser.getUserId() != null) {
            this.ssoUser = ssoUser;
            checkPasswordChange(ssoUser);
        }
    }

    /**
     * Returns the same map as getScreenNameToId.
     */
    public Hashtable getScreenIds() {
        return screenNameToId;
    }

    /**
     * The name is recorded only while loadedConfigFiles exists. loadLayouts treats a null result
     * as an invalid configuration set.
     */
    public String loadConfigFile(String configFile, int orientation) {
        String config = ResourceManager.getInstance().loadLayout(configFile);
        if (loadedConfigFiles != null) {
            loadedConfigFiles.add(configFile);
        }
        return config;
    }

    /**
     * Listeners are appended without a duplicate check.
     */
    @Override
    public void addEventListener(EventListener listener) {
        accessoryListeners.add(listener);
    }

    /**
     * Callbacks mirrored from the activity's onResume, onPause and onDestroy through
     * dispatchLifecycleEvent. In a non-debuggable build the current instance ends the process
     * before destroy is dispatched, so there only a replaced instance sends onDestroy.
     */
    public interface LifecycleListener {
        void onDestroy();

        void onPause();

        void onResume();
    }
}
