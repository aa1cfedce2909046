package com.obrolio.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.obrolio.entities.ObrolioApp;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage.TableRowsTestSupport;

import app.storage.AppDirectories;
import app.util2.PreferenceUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * When the update pull of an app's configuration set has replicated, the update receiver deploys
 * the new configuration set from the "system" database.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationReplicatedTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final IntentBroadcastReceiverGateway gateway = new IntentBroadcastReceiverGateway();

    @After
    public void tearDown() {
        gateway.unregisterReceiver();
        BroadcastsIntentHandler.close();
    }

    @Test
    public void replicatedConfigurationSetIsDeployed() throws Exception {
        TableRowsTestSupport.startApp("$defaultApp");
        PreferenceUtils.putBoolean("PREF_KEY_WIFI_ONLY", true);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // As the launcher runs: the gateway registered by the screen, the update receiver listening on the bus.
        gateway.registerReciever(app);
        new UpdateAppAlarmReceiver().executeUpdate();

        BootAppDeployTest.putConfigurationSet("inspections", "<v2/>");
        // What ReplicationManager sends when "replicatorPullConfigurationSetUpdate" has finished.
        Intent replicated = new Intent(StorageManager.getInstance().getContext(), IntentBroadcastReceiverGateway.class);
        replicated.setAction(IntentBroadcastReceiverGateway.INTENT_CONFIGURATION_REPLICATED);
        replicated.putExtra(IntentBroadcastReceiverGateway.INTENT_CONFIGURATION_REPLICATED_EXTRA_UPDATE_APP, "");
        replicated.putExtra(IntentBroadcastReceiverGateway.INTENT_CONFIGURATION_REPLICATED_EXTRA_FILTER_NAME,
                "configurationSetReplicationFilter/configurationSet" + "inspections");
        StorageManager.getInstance().getContext().sendBroadcast(replicated);
        shadowOf(Looper.getMainLooper()).idle();

        File start = new File(AppDirectories.INSTANCE.getAppFolder(new ObrolioApp("inspections")), "layout/start.xml");
        assertEquals("<v2/>", new String(Files.readAllBytes(start.toPath()), StandardCharsets.UTF_8));
    }
}
