package com.obrolio.storage;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import android.os.Build;

import com.talrovik.ag.storage.api.entity.NamedFilterInputStream;
import com.talrovik.ag.storage.api.forms.AgAppAndroid;
import com.talrovik.ag.storage.api.forms.AgUserAndroid;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.ObrolioApp;

import app.auth.AgUserRequests;
import app.auth.DeviceSerial;
import app.log.AppLogger;
import launcher.LauncherUrls;
import app.resources.cache.ResourceManager;
import app.storage.AppDirectories;
import app.util2.AppUpdater;
import app.util2.DeviceInfo;
import app.util2.DialogManager;
import app.util2.NumberUtils2;
import app.util2.XmlResourceParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;

/**
 * Downloads configuration, decompresses it and saves it to files to correct location.
 */
public abstract class ConfigurationSetDeployer {

  /**
   * Static TAG which is used to set tag for all devs printout messages.
   */
  private static final String TAG = "ConfigurationSetDeployer";

  /**
   * Returns tag used.
   * @return A string value of a tag
   */
  static String getTag() {
    return TAG;
  }

  /**
   * Checks whether the tmp folder has zip with given ID.
   * @param zipId App zip id
   * @return  TRUE if archive was found or FALSE otherwise
   */
  public static Boolean hasArchive(String zipId) {
    return AppDirectories.INSTANCE.getTmpFolder().resolve(zipId + ".zip").exists();
  }

  /**
   * Copies stream to a given file.
   * @param in    InputStream to copy from
   * @param dest  File to copy to
   * @throws IOException
   */
  private static void copyStream(InputStream in, File dest)
      throws IOException {
    // try-with-resources closes the output even on failure. The input stream is left for the
    // caller to close.
    try (OutputStream out = new FileOutputStream(dest)) {
      int n;
      byte[] buffer = new byte[1024];
      while ((n = in.read(buffer)) >= 0) {
        out.write(buffer, 0, n);
      }
    }
  }

  /**
   * Creates file and writes to it data from a stream.
   * @param name Name of a file
   * @param inStream Stream to read from
   * @return null if failed otherwise File object
   */
  private static File writeStreamToFile(String name, InputStream inStream){
    File outFile;
    try {
      outFile = new File(name);
      // Parent folders are created only for a new file. An existing file is overwritten.
      if (!outFile.exists()) {
        outFile.getParentFile().mkdirs();
      }
      // The caller's input stream is consumed and closed here.
      try (InputStream in = inStream; FileOutputStream fos = new FileOutputStream(outFile)) {
        int read;
        byte[] bytes = new byte[1024];

        while ((read = in.read(bytes)) != -1) {
          fos.write(bytes, 0, read);
        }
        fos.flush();
      }
    }
    catch (IOException e) {
      e.printStackTrace();
      return null;
    }
    return outFile;
  }

  /**
   * Decompresses config set zip file. Files will then be copied to configuration set folder where they are accessible.
   * An already deployed app folder is moved away and deleted in background.
   * @param zipAppFile Local app zip file
   * @param isInUse when set, deployment is skipped and only the app version info is updated
   */
  private static void deployConfigurationSet(File zipAppFile, boolean isInUse) {
    long t0 = System.currentTimeMillis();
    // Strips the prefix and extension, for example "FromAssets_myapp.zip" becomes "myapp" and
    // "myapp.zip" stays "myapp". Every occurrence of either string is replaced, not only the
    // leading or trailing one.
    final String appName = zipAppFile.getName()
        .replace("FromAssets_", "")
        .replace(".zip", "");
    AppLogger.log(AppLogger.LogGroup.DATABASE, TAG, "Starting deployment:" + appName);

    // When the app is in use, the deployed files and the local zip are left untouched. Only the
    // version update for the user is started.
    if (isInUse) {
      updateAppVersionForUser(appName);
      AppLogger.log(AppLogger.LogGroup.DATABASE, ConfigurationSetDeployer.getTag(),
          "Skipping deployment of config set: " + appName + " , app is currently used.");
      return;
    }

    AppDirectories appDirs = AppDirectories.INSTANCE;
    File appFolder = AppDirectories.INSTANCE.getAppFolder(new ObrolioApp(appName));
    if (appFolder.exists()) {
      AppLogger.log(AppLogger.LogGroup.DATABASE, ConfigurationSetDeployer.getTag(),
          "Deleting existing deployed config set:" + appName);
      // The existing folder is renamed to "forDelete_" + appName first. The new extraction can
      // then use the original path right away while the old tree is deleted on a background
      // thread.
      File toDelete = appDirs.getAppsFolder().getFolder("forDelete_" + appName);

      if (!appFolder.renameTo(toDelete)) {
        try {
          FileUtils.deleteDirectory(appFolder);
        }
        catch (IOException e) {
          e.printStackTrace();
        }
      }

      Thread thread = new Thread(new Runnable() {
        @Override public void run() {
          try {
            long t1 = System.currentTimeMillis();
            FileUtils.deleteDirectory(toDelete);
            AppLogger.log(AppLogger.LogGroup.DATABASE, ConfigurationSetDeployer.getTag(),
                "Deleting existing deployed configuration set complete: " + appName);
            AppLogger.log(AppLogger.LogGroup.SPEED, ConfigurationSetDeployer.getTag(),
                "Deleting existing deployed configuration set complete: " + (System.currentTimeMillis() - t1)/1000d);
          }
          catch (IOException e) {
            e.printStackTrace();
          }
        }
      });
      thread.start();
    }

    AppLogger.log(AppLogger.LogGroup.DATABASE, ConfigurationSetDeployer.getTag(),
        "Deploying config set: " + appName);
    // The app folder is looked up again after the rename and resolves to the same path appFolder
    // had.
    deployArchiveFiles(zipAppFile, appDirs.getAppFolder(new ObrolioApp(appName)));

    VariableStore.syncVariables(appName);

    AppLogger.log(AppLogger.LogGroup.DATABASE, ConfigurationSetDeployer.getTag(),
        "Configuration set deployed:" + appName + " ver.: " + getLocalZipVersion(zipAppFile));
    AppLogger.log(AppLogger.LogGroup.SPEED, ConfigurationSetDeployer.getTag(),
        "Configuration set deployed: "+  (System.currentTimeMillis() - t0)/1000d);
    Thread thread = new Thread(new Runnable() {
      @Override public void run() {
        long t1 = System.currentTimeMillis();
        zipAppFile.delete();
        AppLogger.log(AppLogger.LogGroup.DATABASE, ConfigurationSetDeployer.getTag(),
            "Deleting local zip config set complete: " + appName);
        AppLogger.log(AppLogger.LogGroup.SPEED, ConfigurationSetDeployer.getTag(),
            "Deleting local zip config set complete: "+  (System.currentTimeMillis() - t1)/1000d);
      }
    });
    thread.start();
  }

  /**
   * Fetches the obrolio user in background and passes the app's display name and version to the dialog manager.
   * @param appName Name of app to update
   */
  public static void updateAppVersionForUser(String appName) {
    // The current activity must be a LayoutActivity with a session. The ticket is read on the
    // calling thread, before the fetch starts.
    String ticket=((LayoutActivity)StorageManager.getInstance().getCurrentActivity()).getSsoUser().getTicket();
    String url = LauncherUrls.getMyConfig("api/ag/user?launcherVersion=" + DeviceInfo
        .getAppVersionCode() + "&deviceSerialNumber=" + DeviceSerial.getSerial() + "&androidApiVersion=" + Build.VERSION.SDK_INT).getUrl();

    Single.fromCallable(() -> fetchUser(url,ticket))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new SingleObserver<AgUserAndroid>() {
          // On success the fetched user's version is shown. On error the activity's previously
          // loaded user is used and an empty version string is passed.
          private void showAppUpdate(AgUserAndroid obrolioUser, boolean isSuccess) {
            AgAppAndroid app =
                AppUpdater.findAppByName(obrolioUser, appName);
            // If the app is not in the user object, this only logs and shows no dialog.
            if (app == null) {
              AppLogger.log(AppLogger.LogGroup.EXCEPTION, ConfigurationSetDeployer.getTag(),
                  "Cannot find obrolio app in obrolio user object: " + appName);
              return;
            }
            DialogManager.INSTANCE.showUpdateDialog(appName,
                app.getDisplayNameByLocale(ObrolioLauncherApplication.getLocaleTag()), isSuccess ? app.getVersion() : "");
          }

          @Override public void onSubscribe(Disposable disposable) {
          }

          @Override
          public void onError(Throwable t) {
            // in case of error use the previous user object
            showAppUpdate(((LayoutActivity)StorageManager.getInstance().getCurrentActivity()).getAgUser(), false);
          }

          @Override
          public void onSuccess(AgUserAndroid obrolioUser) {
            showAppUpdate(obrolioUser, true);
          }
        });

  }

  private static Object[] fetchArchiveById(String appId) {
    NamedFilterInputStream is =
        StorageManager.getInstance().getConfigurationSetRepository().getAppNameStream(appId);
    File appZipFile = null;
    // A null stream means no archive is stored for this id.
    if (is == null) {
      AppLogger.log(AppLogger.LogGroup.DATABASE, TAG, "Cannot find obrolio app in db with id: " + appId);
      return null;
    }
    AppDirectories appDirs = AppDirectories.INSTANCE;
    appZipFile = appDirs.getTmpFolder().getFile(is.getName());
    if (writeStreamToFile(appZipFile.getAbsolutePath(), is) == null) {
      appZipFile.delete();
    }
    // A failed write removes the partial file, so success is judged by the file existing.
    if (!appZipFile.exists()) {
      AppLogger.log(AppLogger.LogGroup.DATABASE, TAG, "Configuration set local failed to create at config sets folder: " + is.getName());
      return null;
    } else {
      AppLogger.log(AppLogger.LogGroup.DATABASE, TAG, "Configuration set local created for: " + is.getName());
    }
    // Holds the zip file at index 0 and the app name at index 1, for example "abc.zip" gives
    // "abc". deployById reads these two positions.
    return new Object[] {appZipFile, is.getName().replace(".zip", "")};
  }

  /**
   * Copies config set zip from built-in assets to the tmp folder as "FromAssets_" + "app name".zip
   *
   * @param appName App name, this must match zip file according to the
   *                following rule: "app name".zip
   * @return the copied file, or null if the asset is missing or copying failed
   */
  private static File extractAssetArchive(String appName) {
    File appZipFile = null;
    try {
      // The asset must sit at the root of the assets folder and be named appName + ".zip".
      if (Arrays.asList(
          ObrolioLauncherApplication.getInstance().getApplicationContext().getAssets().list(""))
          .contains(appName + ".zip")) {
        InputStream is = ObrolioLauncherApplication.getInstance().getApplicationContext().getAssets()
            .open(appName + ".zip");
        if (is == null) {
          return null;
        }
        AppDirectories appDirs = AppDirectories.INSTANCE;
        // The "FromAssets_" prefix is removed again by deployConfigurationSet to get back the app
        // name.
        appZipFile = writeStreamToFile(
            appDirs.getTmpFolder().getFile("FromAssets_" + appName + ".zip").getAbsolutePath(),
            is);
      }
    }
    catch (IOException e) {
      e.printStackTrace();
    }

    return appZipFile;
  }

  /**
   * Reads property app_version from common.xml in the settings folder of the deployed app.
   * @param appName Name of the app. Normally same as configuration set name.
   * @return installed version, null if the app is not installed, 0.0 if the version is not a number
   */
  private static Double getInstalledAppVersion(String appName) {
    long t0 = System.currentTimeMillis();
    AppDirectories appDirs = AppDirectories.INSTANCE;
    File geninspectorFile =
        appDirs.getSettingsFolder(new ObrolioApp(appName)).resolve("common.xml");
    // A missing settings/common.xml means the app counts as not installed. The null returned here
    // makes isUpdateAvailable return true.
    if (!geninspectorFile.exists()) {
      AppLogger.log(AppLogger.LogGroup.DATABASE, TAG, "App is not installed: " + appName);
      return null;
    }
    String appVersion = XmlResourceParser.readStringResourceFromFile(geninspectorFile, "app_version");
    if (NumberUtils2.isDecimal(appVersion)) {
      AppLogger.log(AppLogger.LogGroup.SPEED, TAG, "Getting installed app version: " + (System.currentTimeMillis() - t0)/1000d);
      return Double.parseDouble(appVersion);
    }

    // A non-numeric installed version becomes 0.0, so any zip with a positive version counts as
    // newer.
    return 0.0d;
  }

  /**
   * Gets app version from config set whose only local zip file is available. Not to be confused with getInstalledAppVersion.
   * @param zipFile Local app zip file.
   * @return App version found as defined in app_version property or 0.0 if not found.
   */
  private static Double getLocalZipVersion(File zipFile) {
    long t0 = System.currentTimeMillis();
    File f = zipFile;
    String appVersion = "0";

    try (ZipFile appZip = new ZipFile(f)) {
      ZipEntry zEntry = appZip.getEntry("settings/common.xml");

      if (zEntry != null) {
        appVersion = XmlResourceParser.readStringResourceFromStream(appZip.getInputStream(zEntry), "app_version");
        if (NumberUtils2.isDecimal(appVersion)) {
          AppLogger.log(AppLogger.LogGroup.SPEED, TAG, "Get local zip app version: " + (System.currentTimeMillis() - t0)/1000d);
          return Double.parseDouble(appVersion);
        }
        else {
          AppLogger.log(AppLogger.LogGroup.DATABASE, TAG, "Local zip version is not number: " + appVersion);
        }
      }
      AppLogger.log(AppLogger.LogGroup.DATABASE, TAG, "Local zip was not found: " + f.getAbsolutePath());
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    // A missing entry, an unreadable zip or a non-numeric version all give 0.0. Such a zip is
    // never newer than an installed version of 0.0 or above.
    return 0.0d;
  }

  public static void deployById(String appId, boolean isAppInUse, boolean forceIgnoreAppVersion) {
    Object[] arr = fetchArchiveById(appId);
    if(arr != null && arr.length > 0){
      deployArchive((File) arr[0], (String) arr[1], isAppInUse, forceIgnoreAppVersion);
    }
  }
  /**
   * Deploys the given zip if its version is newer than the installed one or if the version check is ignored.
   * @param zipFile local app zip file
   * @param appName name of the app
   * @param isAppInUse whether the app is currently used
   * @param forceIgnoreAppVersion deploy without comparing versions
   */
  public static void deployArchive(File zipFile, final String appName, boolean isAppInUse,
      boolean forceIgnoreAppVersion) {
    final File appZipFile = zipFile;
    if (appZipFile == null) {
      AppLogger.log(AppLogger.LogGroup.DATABASE, TAG, "Local zip not found.");
      return;
    }

    // forceIgnoreAppVersion skips the comparison, so the same or an older version is deployed
    // again.
    if (forceIgnoreAppVersion || isUpdateAvailable(appZipFile, appName)) {
      deployConfigurationSet(appZipFile, isAppInUse);
    }
  }

  public static void deployFromAssets(String appName, boolean forceIgnoreAppVersion) {
    File file = extractAssetArchive(appName);
    // Asset deployments are never treated as in use. A missing asset gives null, which
    // deployArchive only logs.
    deployArchive(file, appName, false, forceIgnoreAppVersion);
  }

  /**
   * Checks if there is new version of config set available then one that is deployed.
   * @return TRUE if there is an update available or the app is not installed, FALSE otherwise.
   */
  public static boolean isUpdateAvailable(File zipFile, String appName) {
    // get apps installed
    Double installedAppVersion = getInstalledAppVersion(appName);
    if (installedAppVersion == null) {
      return true;
    }

    // get local appzip
    double appVersionLocal;
    appVersionLocal = getLocalZipVersion(zipFile);

    // compare apps
    AppLogger.log(AppLogger.LogGroup.DATABASE, TAG,
        "Checking app update : " + appName + ",  local app zip version: " + appVersionLocal
            + " vs installed app version: " + installedAppVersion);
    // The comparison is strictly greater, so an equal version is never redeployed. Versions
    // compare as doubles: "1.10" parses to 1.1, which counts as lower than 1.9.
    return appVersionLocal > installedAppVersion;
  }

  private static AgUserAndroid fetchUser(String url, String ticket) {
    return AgUserRequests.fetchAgUserRetry(url, ticket);
  }
  public static void deleteAppFiles(String appId) {
    AppDirectories appDirs = AppDirectories.INSTANCE;
    // The tmp zip and the deployed folder are both keyed by appId. Either one may be absent.
    File zipAppFile = appDirs.getTmpFolder().resolve(appId + ".zip");
    File appFolder = appDirs.getAppFolder(new ObrolioApp(appId));

    try {
      if (zipAppFile.exists()) {
        FileUtils.deleteQuietly(zipAppFile);
      }
      if (appFolder.exists()) {
        FileUtils.deleteDirectory(appFolder);
      }
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Deploys service archive from the local file to a desired folder. Shows a warning dialog on failure.
   * @param zipFile         Archive to deploy
   * @param targetFolder    Target folder
   */
  public static void deployArchiveFiles(File zipFile, File targetFolder) {
    ZipFile zip = null;
    try {
      zip = new ZipFile(zipFile);
      for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
        ZipEntry entry = e.nextElement();
        File destinationPath = new File(targetFolder, entry.getName());
        // entries must stay inside the target folder
        String targetPath = targetFolder.getCanonicalPath();
        String destPath = destinationPath.getCanonicalPath();
        // An entry is kept only if its canonical path is the target folder itself or lies below
        // it. Entries such as "../x" resolve outside the folder and stop the whole extraction. The
        // separator is appended so that a sibling such as "/apps/foo2" does not pass as inside
        // "/apps/foo".
        if (!destPath.equals(targetPath) && !destPath.startsWith(targetPath + File.separator)) {
          // This is caught by the outer catch, which shows the warning dialog. Entries extracted
          // before it stay on disk.
          throw new SecurityException();
        }
        if (entry.isDirectory()) {
          destinationPath.mkdirs();
        } else {
          // Parent folders are created because a file entry may come before its directory entry,
          // or have none at all.
          destinationPath.getParentFile().mkdirs();
          try (InputStream in = zip.getInputStream(entry)) {
            copyStream(in, destinationPath);
          }
        }
      }

      try {
        // A failure while closing also shows the warning, even though every entry was already
        // written.
        zip.close();
      }
      catch (Exception e) {
        e.printStackTrace();
        DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxConfigurationSetHandlerError")+e.getMessage());
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      if (zip != null) {
        try {
          zip.close();
        }
        catch (IOException closeError) {
          closeError.printStackTrace();
        }
      }
      DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxConfigurationSetHandlerError")+e.getMessage());
    }
  }
}
