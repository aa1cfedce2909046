package com.obrolio.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Broadcasts reach the in-app bus through the registered gateway. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastBusTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final IntentBroadcastReceiverGateway gateway = new IntentBroadcastReceiverGateway();

    @After
    public void tearDown() {
        gateway.unregisterReceiver();
        BroadcastsIntentHandler.close();
    }

    private void setConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
    }

    private void send(String action) {
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void broadcastsReachEveryListenerAndConnectivityBecomesNetworkOnOff() {
        final List<String> first = new ArrayList<>();
        final List<String> second = new ArrayList<>();
        gateway.registerReciever(app);
        BroadcastsIntentHandler bus = BroadcastsIntentHandler.getInstance();
        bus.addBroadcastedIntentEventListener(intent -> first.add(intent.getAction()));
        // A listener that fails does not keep the intent from the others.
        bus.addBroadcastedIntentEventListener(intent -> { throw new IllegalStateException("boom"); });
        bus.addBroadcastedIntentEventListener(intent -> second.add(intent.getAction()));

        send(IntentBroadcastReceiverGateway.INTENT_CONFIGURATION_REPLICATED);
        setConnected(true);
        send(ConnectivityManager.CONNECTIVITY_ACTION);
        setConnected(false);
        send(ConnectivityManager.CONNECTIVITY_ACTION);
        // Not in the gateway's filter: never reaches the bus.
        send("com.obrolio.SOMETHING_ELSE");

        List<String> expected = new ArrayList<>();
        expected.add(IntentBroadcastReceiverGateway.INTENT_CONFIGURATION_REPLICATED);
        expected.add(IntentBroadcastReceiverGateway.KEY_NETWORK_ON);
        expected.add(IntentBroadcastReceiverGateway.KEY_NETWORK_OFF);
        assertEquals(expected, first);
        assertEquals(expected, second);
    }

    @Test
    public void unregisteredGatewayAndIntentsWithoutActionDeliverNothing() {
        final List<Intent> got = new ArrayList<>();
        BroadcastsIntentHandler.getInstance().addBroadcastedIntentEventListener(got::add);
        gateway.registerReciever(app);
        gateway.unregisterReceiver();
        gateway.unregisterReceiver();   // a second unregister is harmless

        send(IntentBroadcastReceiverGateway.INTENT_DB_UNAUTHORIZED);
        BroadcastsIntentHandler.getInstance().resolveIntent(new Intent());

        assertEquals(0, got.size());
    }
}
