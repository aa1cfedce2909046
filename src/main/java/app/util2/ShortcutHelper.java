package app.util2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import app.log.AppLogger;
import app.log.ToastManager;
import app.resources.cache.ResourceManager;
import app.storage.AppDirectories;
import app.storage.FileHelper;

import com.obrolio.activities.StartActivity;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.storage.StorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Static helpers for per-app launcher shortcuts. On Android O and later these are pinned and
 * dynamic shortcuts; below O they are install and uninstall broadcasts. Every shortcut id is the
 * app folder name.
 */
public abstract class ShortcutHelper {

    public static final String TAG = "ShortcutHelper";

    // Verificar que la aplicación tenga los archivos y recursos indispensables para generar el acceso directo
    private static boolean isAppValid(String appName) {
        // Both layout files must exist before strings.xml is consulted. The name lookup uses the
        // shared values folder with the app name as key.
        File startFile = AppDirectories.INSTANCE.getLayoutFolder(new ObrolioApp(appName)).getFile("start.xml");
        File activityFile = AppDirectories.INSTANCE.getLayoutFolder(new ObrolioApp(appName)).getFile("activity.xml");
        if (!startFile.exists() || !activityFile.exists()) {

            return false;
        } else if (XmlResourceParser.readStringResourceFromFile(AppDirectories.INSTANCE.getValuesFolder(null).getFile("strings.xml"), appName) == null) {
            return false;
        }
        return true;
    }

    /**
     * On O and later, a pin is requested only when the launcher supports pinning and this app id
     * is not already pinned. Any exception is printed and the request is dropped.
     */
    public static void requestShortcut(String appName) {
        try {
            if (isSdkAtLeast(Build.VERSION_CODES.O)) {
                ShortcutManager shortcutManager = StorageManager.getInstance().getContext().getSystemService(ShortcutManager.class);
                ShortcutInfo shortcut = buildShortcutInfo(StartActivity.class.getName(), appName);
                HashSet<String> pinnedIds = getPinnedShortcutIds();


                if (shortcutManager != null && shortcut != null && !pinnedIds.contains(shortcut.getId()) && shortcutManager.isRequestPinShortcutSupported()) {
                    shortcutManager.requestPinShortcut(shortcut, null);
                }
            } else {
                installLegacyShortcut(StartActivity.class.getName(), appName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void updateAllShortcuts() {
        updateShortcuts(AppDirectories.INSTANCE.getListAppIds());
    }

    /**
     * Returns null when the app lacks its layouts or its name string. Otherwise it builds a
     * shortcut whose id is the folder name. A missing icon or title raises a toast; without an
     * icon the shortcut is built with none, and without a title null is returned.
     */
    public static ShortcutInfo buildShortcutInfo(String activityName, String folderName) {

        if (!isAppValid(folderName)) {
            // For the "files" folder, the warning dialog is suppressed and only null is returned.
            if (!folderName.equals("files")) {
                try {
                    DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxErrorBadObrolioAppShortcutError") + folderName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
        AppLogger.log(AppLogger.LogGroup.OTHER, TAG, "GENERATING SHORTCUT FOR : " + folderName);


        // setAction replaces ACTION_SEND with the custom launch action. The folder name travels in
        // EXTRA_TEXT, and SINGLE_TOP reuses StartActivity when it is already on top.
        Intent forShortcut = new Intent(Intent.ACTION_SEND);
        forShortcut.setAction("com.obrolio.OBROLIO_LAUNCH_ACTION");
        forShortcut.setClassName(StorageManager.getInstance().getContext(), activityName);
        forShortcut.putExtra(Intent.EXTRA_TEXT, folderName);
        forShortcut.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);


        // Icons are looked up in order: drawable "appIcon", then "app_icon", then the first
        // "image" file in the app's assets folder.
        Bitmap icon = ((BitmapDrawable) ResourceManager.getInstance().loadDrawable(new ObrolioApp(folderName), "@drawable/appIcon").getDrawable()).getBitmap();

        if (icon == null)
            icon = ((BitmapDrawable) ResourceManager.getInstance().loadDrawable(new ObrolioApp(folderName), "@drawable/app_icon").getDrawable()).getBitmap();


        File assets = AppDirectories.INSTANCE.getAssetsFolder(new ObrolioApp(folderName));

        if (icon == null) {
            Bitmap appIcon = BitmapFactory.decodeFile(FileHelper.INSTANCE.findFile(assets.getAbsolutePath(), "image"));

            if (appIcon != null) {
                // Asset images are scaled to exactly 128x128 px, whatever their size or aspect
                // ratio.
                appIcon = Bitmap.createScaledBitmap(appIcon, 128, 128, true);
                icon = appIcon;
            }
        }
        try {

            if (icon == null) {
                // A toast is shown only when the shared context is a live Activity. Errors from
                // showing it are swallowed.
                if (StorageManager.getInstance().getContext() != null && StorageManager.getInstance().getContext() instanceof Activity) {
                    if (!((Activity) StorageManager.getInstance().getContext()).isDestroyed()) {
                        ToastManager.show(StorageManager.getInstance().getContext(), "()", "Missing resource application icon that has same name as appId", Toast.LENGTH_LONG);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String title = ResourceManager.getInstance().loadString(new ObrolioApp(folderName), "@string/appNameShortcut");
        try {
            if (title == null) {
                if (StorageManager.getInstance().getContext() != null && StorageManager.getInstance().getContext() instanceof Activity) {
                    if (!((Activity) StorageManager.getInstance().getContext()).isDestroyed()) {
                        ToastManager.show(StorageManager.getInstance().getContext(), "()", "Missing resource application name that has same name as app appId in strings.xml", Toast.LENGTH_LONG);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The same title serves as both short and long label.
        ShortcutInfo shortcutInfo;
        try {
            ShortcutInfo.Builder builder = new ShortcutInfo.Builder(StorageManager.getInstance().getContext(), folderName)
                            .setShortLabel(title)
                            .setLongLabel(title)
                            .setIntent(forShortcut);
            if (icon != null) {
                builder.setIcon(Icon.createWithBitmap(icon));
            }
            shortcutInfo = builder.build();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }

        return shortcutInfo;
    }

    /**
     * Legacy counterpart of buildShortcutInfo. It uses the same validation and icon order, then
     * sends an INSTALL_SHORTCUT broadcast. It returns false only for an invalid app; true means
     * the broadcast was sent, not that a launcher accepted it.
     */
    private static boolean installLegacyShortcut(String activityName, String folderName) {
        if (!isAppValid(folderName)) {
            if (!folderName.equals("files")) {
                try {
                    DialogManager.INSTANCE.showMessageDialog(DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp("@string/$msgBoxErrorBadObrolioAppShortcutError") + folderName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return false;
        }
        AppLogger.log(AppLogger.LogGroup.OTHER, TAG, "GENERATING SHORTCUT FOR : " + folderName);


        Intent forShortcut = new Intent(Intent.ACTION_SEND);
        forShortcut.setAction("com.obrolio.OBROLIO_LAUNCH_ACTION");
        forShortcut.setClassName(StorageManager.getInstance().getContext(), activityName);
        forShortcut.putExtra(Intent.EXTRA_TEXT, folderName);
        forShortcut.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);


        Bitmap icon = ((BitmapDrawable) ResourceManager.getInstance().loadDrawable(new ObrolioApp(folderName), "@drawable/appIcon").getDrawable()).getBitmap();
        if (icon == null)
            icon = ((BitmapDrawable) ResourceManager.getInstance().loadDrawable(new ObrolioApp(folderName), "@drawable/app_icon").getDrawable()).getBitmap();


        if (icon == null) {
            File assets = AppDirectories.INSTANCE.getAssetsFolder(new ObrolioApp(folderName));
            Bitmap appIcon = BitmapFactory.decodeFile(FileHelper.INSTANCE.findFile(assets.getAbsolutePath(), "image"));

            if (appIcon != null) {
                appIcon = Bitmap.createScaledBitmap(appIcon, 128, 128, true);
                icon = appIcon;
            }
        }
        try {
            if (icon == null) {
                if (StorageManager.getInstance().getContext() != null && StorageManager.getInstance().getContext() instanceof Activity) {
                    if (!((Activity) StorageManager.getInstance().getContext()).isDestroyed()) {
                        ToastManager.show(StorageManager.getInstance().getContext(), "()", "Missing resource application icon that has same name as folder", Toast.LENGTH_LONG);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String title = ResourceManager.getInstance().loadString(new ObrolioApp(folderName), "@string/appNameShortcut");
        try {
            if (title == null) {
                if (StorageManager.getInstance().getContext() != null && StorageManager.getInstance().getContext() instanceof Activity) {
                    if (!((Activity) StorageManager.getInstance().getContext()).isDestroyed()) {
                        ToastManager.show(StorageManager.getInstance().getContext(), "()", "Missing resource application name that has same name as app folder in strings.xml", Toast.LENGTH_LONG);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent shortcut = new Intent();
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, forShortcut);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
        // The icon extra is attached only when some icon was found.
        if (icon != null) {
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
        }
        shortcut.putExtra("duplicate", false);
        shortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

        StorageManager.getInstance().getContext().sendBroadcast(shortcut);
        return true;
    }
    /**
     * Refreshes shortcuts for the given app folders and skips folders that do not exist. On O and
     * later, unpinned shortcuts get a pin request and disabled pinned ones are re-enabled. Below
     * O, a legacy install broadcast is sent again for each folder.
     */
    public static void updateShortcuts(List<String> shortcutNames) {
        if (isSdkAtLeast(Build.VERSION_CODES.O)) {
            ShortcutManager shortcutManager = StorageManager.getInstance().getContext().getSystemService(ShortcutManager.class);
            ArrayList<ShortcutInfo> dynamicShortcuts = new ArrayList<>();
            final HashSet<String> pinnedShortcutIds = getPinnedShortcutIds();


            for (String folderName : shortcutNames) {
                File file = AppDirectories.INSTANCE.getAppFolder(new ObrolioApp(folderName));

                //Para actualizarse, el folder debe existir
                if (!file.isDirectory())
                    continue;

                // This runs before the reserved-name and module checks, so every existing folder
                // in the list passes through it.
                clearFiles(folderName);

                // Each literal loses its slash before comparison, for example "$debug/" becomes
                // "$debug". Folder names therefore match without a trailing slash.
                if ("$configSets/".replace("/", "").equals(folderName) || "$defaultApp/".replace("/", "").equals(folderName) || "$debug/".replace("/", "").equals(folderName)) {
                    //No es necesario indexar
                    continue;
                }
                // Besides answering, isModuleApp clears the module state of an app whose package
                // is not installed.
                if (isModuleApp(folderName))
                    continue;


                // The ".zip" suffix is stripped, so "sales.zip" and "sales" both produce the
                // shortcut id "sales".
                ShortcutInfo shortcutInfo = buildShortcutInfo(StartActivity.class.getName(), folderName.replace(".zip", ""));

                if (shortcutInfo == null) {
                    continue;
                }
                dynamicShortcuts.add(shortcutInfo);

                //Si no está fijado el shortcut que se quiere actualizar, manda a pedir fijarlo
                if (!pinnedShortcutIds.contains(shortcutInfo.getId())) {
                    if (shortcutManager != null && shortcutManager.isRequestPinShortcutSupported()) {
                        try {
                            shortcutManager.requestPinShortcut(shortcutInfo, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // A newly requested shortcut skips the enable step below but stays in the
                    // dynamic list.
                    continue;
                }
                ShortcutInfo pinnedShortcutById = findPinnedShortcut(shortcutInfo.getId());

                // Re-enables a pinned shortcut that was disabled, for example by removeShortcut.
                if (shortcutManager != null && pinnedShortcutById != null && !pinnedShortcutById.isEnabled()) {
                    shortcutManager.enableShortcuts(Arrays.asList(pinnedShortcutById.getId()));
                }


            }
            // All shortcuts built in this pass are published in one call, both pinned and newly
            // requested ones. If the call throws, the failure is only logged.
            if (dynamicShortcuts.size() > 0 && shortcutManager != null) {
                try {
                    shortcutManager.addDynamicShortcuts(dynamicShortcuts);
                } catch (Exception e) {
                    AppLogger.log(AppLogger.LogGroup.EXCEPTION, TAG, "Max number of dynamic shortcuts exceeded");
                }
            }
        } else {
            for (String folderName : shortcutNames) {
                File file = AppDirectories.INSTANCE.getAppFolder(new ObrolioApp(folderName));

                //Para actualizarse, el folder debe existir
                if (!file.isDirectory())
                    continue;

                clearFiles(folderName);

                if ("$configSets/".replace("/", "").equals(folderName) || "$defaultApp/".replace("/", "").equals(folderName) || "$debug/".replace("/", "").equals(folderName)) {
                    //No es necesario indexar
                    continue;
                }

                if (isModuleApp(folderName))
                    continue;

                installLegacyShortcut(StartActivity.class.getName(), folderName.replace(".zip", ""));

            }
        }
    }
    /**
     * Only "qaPaidTest" gets the test prefix, giving "com.obrolio.test.qaPaidTest".
     */
    public static String toAppPackage(String appId) {
        if (appId.equals("qaPaidTest"))
            return "com.obrolio.test." + appId;
        else
            return "com.obrolio." + appId;
    }
    /**
     * Like toAppPackage, except "$defaultApp" maps to the launcher package. For example, "sales"
     * gives "com.obrolio.sales".
     */
    public static String resolvePackageName(String appId) {
        String packageName;
        if (appId.equals("$defaultApp"))
            packageName = "com.obrolio.launcher";
        else if (appId.equals("qaPaidTest"))
            packageName = "com.obrolio.test." + appId;
        else
            packageName = "com.obrolio." + appId;
        return packageName;
    }
    /**
     * Returns null when no ShortcutManager is available, and an empty set when nothing is pinned.
     */
    private static HashSet<String> getPinnedShortcutIds() {
        HashSet<String> pinnedShortcutIds;
        ShortcutManager shortcutManager = StorageManager.getInstance().getContext().getSystemService(ShortcutManager.class);

        if (shortcutManager != null) {
            pinnedShortcutIds = new HashSet<>();
            List<ShortcutInfo> pinnedShortcuts = shortcutManager.getPinnedShortcuts();
            for (ShortcutInfo si : pinnedShortcuts) {
                pinnedShortcutIds.add(si.getId());
            }
        } else
            pinnedShortcutIds = null;

        return pinnedShortcutIds;
    }
    /**
     * Linear scan of pinned shortcuts. It returns null when the id is not pinned or no
     * ShortcutManager exists.
     */
    private static ShortcutInfo findPinnedShortcut(String shortcutId) {
        ShortcutManager shortcutManager = StorageManager.getInstance().getContext().getSystemService(ShortcutManager.class);
        ShortcutInfo pinnedShortcutInfo = null;

        if (shortcutManager != null) {
            List<ShortcutInfo> pinnedShortcuts = shortcutManager.getPinnedShortcuts();
            for (ShortcutInfo si : pinnedShortcuts) {
                if (si.getId().equals(shortcutId)) {
                    pinnedShortcutInfo = si;
                    break;
                }
            }
        }
        return pinnedShortcutInfo;
    }
    /**
     * Returns -1 when the package lookup fails.
     */
    public static int getVersionCode() {
        try {
            return StorageManager.getInstance().getContext().getPackageManager().getPackageInfo(StorageManager.getInstance().getContext().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return -1;
    }
    /**
     * Returns null when the package lookup fails.
     */
    public static String getVersionName() {
        try {
            return StorageManager.getInstance().getContext().getPackageManager().getPackageInfo(StorageManager.getInstance().getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * A null context falls back to the shared StorageManager context. The name goes through
     * resolvePackageName, so "$defaultApp" checks the launcher package.
     */
    public static boolean isAppInstalled(Context context, String appName) {
        Context ctx;
        if (context == null) {
            ctx = StorageManager.getInstance().getContext();
        } else
            ctx = context;

        PackageManager pm = ctx.getPackageManager();
        try {
            pm.getPackageInfo(resolvePackageName(appName), PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    public static boolean hasCamera() {
        boolean hasSystemFeatureCamera = false;
        if (StorageManager.getInstance().getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // this device has a camera
            hasSystemFeatureCamera = true;
        } else {
            // this device has no camera
            hasSystemFeatureCamera = false;
        }
        return hasSystemFeatureCamera;
    }
    public static boolean isSdkAtLeast(int value) {
        return Build.VERSION.SDK_INT >= value;
    }
    public static boolean isSdkBelow(int value) {
        return Build.VERSION.SDK_INT < value;
    }
    public static boolean isUnavailable() {
        return false;
    }
    /**
     * An app counts as a module only if its package is installed and a "$module:<name>" preference
     * exists. ".zip" is stripped first.
     */
    public static boolean isModuleApp(String appName) {
        String name = appName.replace(".zip", "");
        if (!isAppInstalled(null, name)) {
            removeModule(name);
            return false;
        }
        return PreferenceUtils.getString("$module:" + name, null) != null;
    }
    public static boolean isPackageInstalled(Context context, String packagename) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_META_DATA);
        } catch (Exception e) {
            return false;
        }
        return true;
    }
    /**
     * NEW_TASK allows starting this from a non-Activity context.
     */
    public static void openMarketPage(Context context, String appPackageName) {
        String url = "market://details?id=" + appPackageName;
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
    /**
     * Only the "files" folder is touched. File.delete removes a directory only when it is empty.
     */
    private static void clearFiles(String folderName){
        if (folderName.equals("files")){
            File file = AppDirectories.INSTANCE.getAppFolder(new ObrolioApp(folderName));
            if (file.exists()) {
                file.delete();
            }
        }
    }
    public static void removeModule(String appId) {
        if (PreferenceUtils.hasKeyWithPrefix("$module:" + appId))
            PreferenceUtils.removeKey("$module:" + appId);
    }
    /**
     * On O and later the shortcut is dropped from the dynamic list and disabled. A pinned copy
     * stays visible but disabled until updateShortcuts re-enables it.
     */
    public static void removeShortcut(String shortcutName) {
        if (isSdkAtLeast(Build.VERSION_CODES.O)) {
            ShortcutManager shortcutManager = StorageManager.getInstance().getContext().getSystemService(ShortcutManager.class);
            if (shortcutManager != null) {
                shortcutManager.removeDynamicShortcuts(Arrays.asList(shortcutName));
                shortcutManager.disableShortcuts(Arrays.asList(shortcutName));
            }
        } else {
            removeLegacyShortcut(shortcutName);
        }
    }
    /**
     * Boolean extras keep their type; every other value is sent as its toString form. A package
     * without a launch intent is treated as missing, and nothing is started.
     */
    public static void launchAppWithExtras(Context context, String appName, Bundle extras) {

        // Getting an instance of package manager
        PackageManager packageManager = context.getPackageManager();
        String packageName = resolvePackageName(appName);

        try {
            // Getting the main intent of package
            Intent mainIntent = packageManager.getLaunchIntentForPackage(packageName);

            if (mainIntent == null) {
                throw new PackageManager.NameNotFoundException();
            }
            for (String key : extras.keySet()) {

                if (extras.get(key) instanceof Boolean) {
                    mainIntent.putExtra(key, (boolean) extras.get(key));
                } else {
                    mainIntent.putExtra(key, extras.get(key).toString());
                }
            }

            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            context.startActivity(mainIntent);
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }

    }
    /**
     * Does nothing when the package has no launch intent.
     */
    public static void launchApp(Context context, String packageName) {

        // Getting an instance of package manager
        PackageManager packageManager = context.getPackageManager();

        try {
            // Getting the main intent of package
            Intent mainIntent = packageManager.getLaunchIntentForPackage(packageName);
            if (mainIntent != null)
                context.startActivity(mainIntent);


        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
    /**
     * No NEW_TASK flag is added, so callers pass an Activity context.
     */
    public static void uninstallApp(Context context, String packageName) {
        Uri packageURI = Uri.parse("package:" + packageName);
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
        context.startActivity(uninstallIntent);
    }
    /**
     * The inner intent repeats the one installLegacyShortcut sends, so the UNINSTALL_SHORTCUT
     * broadcast describes the same shortcut.
     */
    private static void removeLegacyShortcut(String shortcutName) {

        Intent shortcutIntent = new Intent(Intent.ACTION_SEND);
        shortcutIntent.setAction("com.obrolio.OBROLIO_LAUNCH_ACTION");
        shortcutIntent.setClassName(StorageManager.getInstance().getContext(), StartActivity.class.getName());
        shortcutIntent.putExtra(Intent.EXTRA_TEXT, shortcutName);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        File assets = AppDirectories.INSTANCE.getAssetsFolder(new ObrolioApp(shortcutName));
        Bitmap appIcon = BitmapFactory.decodeFile(FileHelper.INSTANCE.findFile(assets.getAbsolutePath(), "image"));

        Bitmap icon = null;
        if (appIcon != null) {
            appIcon = Bitmap.createScaledBitmap(appIcon, 128, 128, true);
            icon = appIcon;
        }

        if (icon == null) {
            icon = ((BitmapDrawable) ResourceManager.getInstance().getDrawable("@drawable/" + shortcutName).getDrawable()).getBitmap();
        }
        String title = ResourceManager.getInstance().loadString(new ObrolioApp(shortcutName), "@string/appNameShortcut");

        Intent shortcut = new Intent();
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
        if (icon != null) {
            shortcut.putExtra("duplicate", false);
        }
        shortcut.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");

        StorageManager.getInstance().getContext().sendBroadcast(shortcut);
    }


}
