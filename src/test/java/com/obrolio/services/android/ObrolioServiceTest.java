package com.obrolio.services.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.obrolio.R;
import com.obrolio.activities.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

/** The sync service runs in the foreground with its notification and is restarted by the system. */
@RunWith(RobolectricTestRunner.class)
public class ObrolioServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void syncServiceShowsItsNotificationAndIsSticky() {
        ServiceController<ObrolioService> controller = Robolectric.buildService(ObrolioService.class, new Intent(app, ObrolioService.class));
        ObrolioService service = controller.create().get();

        ShadowService shadow = shadowOf(service);
        Notification notification = shadow.getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(1, shadow.getLastForegroundNotificationId());
        assertEquals("ObrolioServiceChannel", notification.getChannelId());
        assertEquals(R.drawable.ic_launcher_notificationbar_turquoise_turquoise, notification.getSmallIcon().getResId());
        // Tapping it opens the launch activity.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(StartActivity.class.getName(), tap.getComponent().getClassName());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().contains(notification));

        assertEquals(Service.START_STICKY, service.onStartCommand(new Intent(), 0, 1));
        controller.destroy();
    }
}
