package com.obrolio.services.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.layout.LayoutTestSupport;
import com.obrolio.storage.StorageManager;
import com.obrolio.layout.TestAppSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The sync service started by the app's screen follows the replication of the app: its notification shows
 * the state of the app's uploads and downloads and changes with it, until the service ends.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplicationStatusTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private LayoutActivity screen;

    private void setConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
    }

    /** The texts the status notification shows (posted through the screen). */
    private String shown() {
        Context posting = (Context) StorageManager.getInstance().getActivity();
        NotificationManager nm = (NotificationManager) posting.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(1);
        if (n == null || n.contentView == null) return "";
        View v = n.contentView.apply(screen, new FrameLayout(screen));
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    @Test
    public void notificationFollowsTheReplicationStatusWhileTheServiceRuns() throws Exception {
        LayoutTestSupport.startProgram();
        TestAppSupport.deploy("tasks");
        screen = TestAppSupport.open("tasks");

        // The service as the screen starts it.
        Intent started = shadowOf(application).getNextStartedService();
        while (started != null && !ObrolioService.class.getName().equals(started.getComponent().getClassName()))
            started = shadowOf(application).getNextStartedService();
        assertNotNull(started);
        ServiceController<ObrolioService> service = Robolectric.buildService(ObrolioService.class, started).create().startCommand(0, 1);

        // The status of the app's replications replaces the service's first notification, one row for the app:
        // no download runs, and the row follows the network.
        assertTrue(shown(), LayoutTestSupport.waitFor(() -> shown().contains("Download\nstopped"), 5000));
        assertTrue(shown(), shown().split("\\|").length == 4);
        setConnected(false);
        assertTrue(shown(), LayoutTestSupport.waitFor(() -> shown().contains("Download\noffline"), 5000));

        // Once the service ends, the notification is no longer updated.
        service.destroy();
        Thread.sleep(1200);
        NotificationManager nm = (NotificationManager) ((Context) StorageManager.getInstance().getActivity()).getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
        Thread.sleep(2500);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }
}
