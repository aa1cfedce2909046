/*
 * Runs replication monitoring inside a foreground service. onCreate posts a notification and
 * promotes the service to the foreground, each start command starts monitoring on the shared
 * ReplicationNotifier instance, and onDestroy stops it. A static helper reports whether a given
 * service class is currently running.
 */
package com.obrolio.services.android;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.obrolio.R;
import com.obrolio.activities.StartActivity;

import app.auth.ReplicationNotifier;

/**
 * Service for foreground synchronization of data.
 */
public class ObrolioService extends Service {
  /**
   * Does nothing.
   * @param intent binding intent
   * @return null
   */
  @Override public IBinder onBind(Intent intent) {
    // Returning null means clients cannot bind, so the service is driven only through start
    // commands.
    return null;
  }

  /**
   * Inits foreground notification.
   */
  @Override public void onCreate() {
    super.onCreate();

    showForegroundNotification();
  }

  /**
   * Stops engine replication and sync process.
   */
  @Override public void onDestroy() {
    ReplicationNotifier.getInstance().stopMonitoring();
    super.onDestroy();
  }

  /**
   * Starts engine replication and sync process.
   * @param intent start intent
   * @param flags start flags
   * @param startId start id
   * @return START_STICKY
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    ReplicationNotifier.getInstance().startMonitoring();
    // With START_STICKY the system recreates the service after killing it and calls onStartCommand
    // again, which restarts monitoring.
    return Service.START_STICKY;
  }

  public static boolean isServiceRunning(Context context, Class serviceClass) {
    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    // Passing Integer.MAX_VALUE asks for every running service entry, and matching is by fully
    // qualified class name.
    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
      if (serviceClass.getName().equals(service.service.getClassName())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Init foreground notification.
   */
  private void showForegroundNotification(){
    String NOTIFICATION_CHANNEL_ID = "ObrolioServiceChannel";
    try {
      Intent intent = new Intent(this, StartActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

      PendingIntent pendingIntent = PendingIntent.getActivity(
        this, 1, intent, PendingIntent.FLAG_IMMUTABLE
      );
      Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
        .setContentTitle("")
        .setContentText("")
        .setContentIntent(pendingIntent)
        .setSmallIcon(R.drawable.ic_launcher_notificationbar_turquoise_turquoise)
        .setAutoCancel(true)
        .build();
      // Android Q (API 29) and later accept a foreground service type, and here it is declared as
      // data sync.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
      } else {
        startForeground(1, notification);
      }
      NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      // Reusing id 1 from startForeground makes this post update the same notification.
      manager.notify(1, notification);
    }catch (Exception e){
      // Failures are only printed, so the service may keep running without being in the
      // foreground.
      e.printStackTrace();
    }
  }
}
