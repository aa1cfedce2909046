package com.obrolio.widgets;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.talrovik.ag.storage.api.forms.AgAppAndroid;
import com.talrovik.ag.storage.api.forms.AgUserAndroid;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.receivers.BroadcastedIntentEventListener;
import com.obrolio.receivers.BroadcastsIntentHandler;
import com.obrolio.receivers.IntentBroadcastReceiverGateway;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.internal.GnAppManagerAdapter;

import app.actions.ActionRunner;
import app.auth.DeviceSerial;
import app.callback.UserCallback;
import app.log.AppLogger;
import app.login.AndroidUserLoginTask;
import app.util2.DeviceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import launcher.LauncherUrls;

/**
 * The app manager of the start screen: lists the apps of the logged-in user (the AG user's
 * applications) through GnAppManagerAdapter, which installs, uninstalls and opens them. While its
 * screen is shown, LayoutActivity lets it fetch the user again at intervals, so apps added or
 * removed on the server show up.
 */
public class GnAppManager extends LinearLayout implements GnWidgetLifeCycle, UserCallback, BroadcastedIntentEventListener {

    public static final String TAG = GnAppManager.class.getName();

    /** Interval of the user checks while the screen is shown. */
    static final long USER_CHECK_INTERVAL_MS = 30 * 1000;

    private final Context context;
    private ListView listView;
    private GnAppManagerAdapter adapter;
    private XmlLayoutInflater inflater;
    private ActionRunner actionRunner;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean checksRunning = false;

    private final Runnable userCheck = new Runnable() {
        @Override
        public void run() {
            fetchUser();
            if (checksRunning)
                handler.postDelayed(this, USER_CHECK_INTERVAL_MS);
        }
    };

    public GnAppManager(Context context) {
        super(context);
        this.context = context;
        setOrientation(VERTICAL);
    }

    public GnAppManager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setOrientation(VERTICAL);
    }

    public GnAppManager(Context context, int orientation) {
        this(context);
    }

    public GnAppManagerAdapter getAdapter() {
        return adapter;
    }

    /**
     * Shows the apps of the user LayoutActivity holds: hidden apps are left out, each app's
     * installed flag is read from the device, apps gone from the user are dropped.
     */
    public void refreshApps() {
        if (adapter == null || !(context instanceof LayoutActivity))
            return;
        AgUserAndroid user = ((LayoutActivity) context).getAgUser();
        List<AgAppAndroid> apps = new ArrayList<>();
        if (user != null && user.getApplications() != null) {
            for (AgAppAndroid app : user.getApplications()) {
                if (app.isHidden())
                    continue;
                app.setIsInstalled(GnAppManagerAdapter.checkIfAppInstalled(context, app));
                apps.add(app);
            }
        }
        adapter.clearRemovedApps(apps);
        for (AgAppAndroid app : apps) {
            AgAppAndroid shown = adapter.getApp(app.getName());
            if (shown == null)
                adapter.addApp(app);
            else
                shown.setIsInstalled(app.getIsInstalled());
        }
        adapter.sortApps();
    }

    /**
     * Fetches the user again at intervals while the screen is shown (LayoutActivity.onResume).
     */
    public void startContinuousUserChecks(View appManager) {
        if (checksRunning)
            return;
        checksRunning = true;
        handler.post(userCheck);
    }

    /** Stops the checks started by startContinuousUserChecks (LayoutActivity.onPause). */
    public void stopContinuousUserChecks() {
        checksRunning = false;
        handler.removeCallbacks(userCheck);
    }

    private void fetchUser() {
        if (!(context instanceof LayoutActivity))
            return;
        LayoutActivity activity = (LayoutActivity) context;
        if (activity.ssoUser == null || activity.ssoUser.getTicket() == null || activity.ssoUser.getTicket().isEmpty()) {
            // Nobody logged in yet: just show what is known.
            refreshApps();
            return;
        }
        String url = LauncherUrls.getMyConfig("api/ag/user?launcherVersion=" + DeviceInfo.getAppVersionCode()
                + "&deviceSerialNumber=" + DeviceSerial.getSerial() + "&androidApiVersion=" + Build.VERSION.SDK_INT).getUrl();
        new AndroidUserLoginTask(context, this, 1, activity.ssoUser.getTicket(), false)
                .executeOnExecutor(ObrolioLauncherApplication.getExecutor(), new String[]{url});
    }

    @Override
    public void onUserReceived(AgUserAndroid user) {
        if (user != null && user.getUserId() != null && context instanceof LayoutActivity) {
            ((LayoutActivity) context).onAgUserLoaded(user);
        } else {
            AppLogger.log(AppLogger.LogGroup.CONNECTION, TAG, "onUserReceived(): no user");
        }
        refreshApps();
    }

    @Override
    public void setupWidget() {
        if (listView == null) {
            if (inflater == null && context instanceof LayoutActivity)
                inflater = new XmlLayoutInflater((LayoutActivity) context);
            listView = new ListView(context);
            listView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            adapter = new GnAppManagerAdapter(context, inflater, this, 0);
            listView.setAdapter(adapter);
            addView(listView);
        }
        BroadcastsIntentHandler.getInstance().addBroadcastedIntentEventListener(this);
        refreshApps();
    }

    /** An app's install has finished (StorageManager.ReplicationControl): its row shows its state again. */
    @Override
    public void newBroadcastIntentArrived(Intent intent) {
        if (IntentBroadcastReceiverGateway.INTENT_APPLICATION_INSTALLED.equals(intent.getAction())) {
            GnAppManagerAdapter.hmAppState.remove(intent.getStringExtra("appId"));
            refreshApps();
        }
    }

    @Override
    public void removeWidget() {
        stopContinuousUserChecks();
    }

    @Override
    public void backLoad() {
        refreshApps();
    }

    @Override
    public void setGlobalEventHandlerReference(ActionRunner actionRunner) {
        this.actionRunner = actionRunner;
    }

    @Override
    public void onSetTagComplete(Object tag) {
    }

    @Override
    public void onAllMethodsInvoked(View view) {
    }

    @Override
    public boolean invokeObrolioMethod(String namespace, View view, String name, String value, XmlLayoutInflater inflater) {
        this.inflater = inflater;
        return false;
    }

    @Override
    public Map layoutConfiguration() {
        return null;
    }

    @Override
    public Map storageConfiguration() {
        return null;
    }
}
