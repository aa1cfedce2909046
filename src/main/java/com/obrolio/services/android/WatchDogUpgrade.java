package com.obrolio.services.android;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.utils.update.DownloadOtaManager;

import app.log.AppLogger;

import java.util.concurrent.TimeUnit;

/**
 * Runs checks for new versions of the launcher.
 */
public class WatchDogUpgrade extends Worker {

  private static String TAG = WatchDogUpgrade.class.getName();

  /**
   * Creates new instance of WatchDog worker.
   * @param context android context
   * @param params params
   */
  public WatchDogUpgrade(Context context, WorkerParameters params) {
    super(context, params);
  }

  /**
   * Enqueues this worker as unique periodic work, keeping an already enqueued one.
   */
  public static void scheduleSelf() {
    AppLogger.log(AppLogger.LogGroup.SERVICE, TAG, "enqueueSelf()");
    // The unique name is the class name, and KEEP leaves an existing schedule as it is. Repeated
    // calls therefore neither reset the timer nor add a duplicate.
    WorkManager.getInstance(ObrolioLauncherApplication.getInstance()).enqueueUniquePeriodicWork(WatchDogUpgrade.class.getName(), ExistingPeriodicWorkPolicy.KEEP, buildWorkRequest());
  }

  /**
   * Builds a periodic work request running every 15 minutes.
   * @return periodic work request.
   */
  private static PeriodicWorkRequest buildWorkRequest() {
    // 15 minutes is the shortest interval WorkManager accepts for periodic work.
    return new PeriodicWorkRequest.Builder(WatchDogUpgrade.class, 15, TimeUnit.MINUTES).build();
  }

  /**
   * Launcher check.
   */
  public static void checkForNewVersion() {
    // Every exception is only printed, so a failed check does not propagate into doWork.
    try {
      AppLogger.log(AppLogger.LogGroup.SERVICE, TAG, "checkIfNewVersionObrolioLauncher()");

      // This runs before the checks below, which read the same DownloadOtaManager state.
      DownloadOtaManager.INSTANCE.checkAndStoreOTARepoUsed(ObrolioLauncherApplication.getInstance());

      AppLogger.log(AppLogger.LogGroup.SERVICE, TAG, "Check 1: "+ DownloadOtaManager.INSTANCE.isOtaEnabled());
      AppLogger.log(AppLogger.LogGroup.SERVICE, TAG, "Check 2: "+ DownloadOtaManager.INSTANCE.canInstallPackagesLauncherOrNotAvailable(ObrolioLauncherApplication.getInstance().getApplicationContext()));
      // Both conditions must hold. Each is evaluated twice per run because the log lines above
      // evaluate them as well.
      if (DownloadOtaManager.INSTANCE.isOtaEnabled() && DownloadOtaManager.INSTANCE.canInstallPackagesLauncherOrNotAvailable(ObrolioLauncherApplication.getInstance().getApplicationContext())) {
        AppLogger.log(AppLogger.LogGroup.SERVICE, TAG, "DownloadOtaManager start check");
        DownloadOtaManager.INSTANCE.check(ObrolioLauncherApplication.getInstance());
      }
    }catch (Exception e){
      e.printStackTrace();
    }
  }

  /**
   * Gets called when worker should do the actual work. Calls method to check for new version.
   * @return result of the work
   */
  @Override
  public ListenableWorker.Result doWork() {
    AppLogger.log(AppLogger.LogGroup.SERVICE, TAG, "doWork()");
    // checkForNewVersion catches its own exceptions, so the worker reaches the return below even
    // when the check fails.
    checkForNewVersion();
    return ListenableWorker.Result.success();
  }
}
