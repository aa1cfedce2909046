package launcher;

import android.app.Activity;
import android.content.Context;

import app.resources.cache.ResourceManager;
import app.storage.AppDirectories;
import app.storage.StorageFolder;
import app.util2.DialogManager;
import app.util2.ShortcutHelper;
import app.util2.XmlResourceParser;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.ObrolioApp;

import java.io.File;

/**
 * Checks the launcher's version code against the "min_client_version" an app asks for in its
 * settings/common.xml.
 */
public final class VersionCheck {

    private static final String MIN_CLIENT_VERSION = "min_client_version";

    private VersionCheck() {
    }

    private static String readMinClientVersion(StorageFolder settingsFolder) {
        File common = settingsFolder.getFile("common.xml");
        if (!common.exists()) {
            return null;
        }
        return XmlResourceParser.readStringResourceFromFile(common, MIN_CLIENT_VERSION);
    }

    /**
     * The minimum launcher version of the current app; null when it names none.
     */
    public static String readMinClientVersion() {
        return readMinClientVersion(AppDirectories.INSTANCE.getSettingsFolder());
    }

    /**
     * True when the app asks for no minimum (or for one that is not a number) or when this
     * launcher's version code reaches it.
     */
    public static boolean isLauncherVersionOk(Context context, String appId) {
        String minVersion = readMinClientVersion(AppDirectories.INSTANCE.getSettingsFolder(new ObrolioApp(appId)));
        if (minVersion == null || minVersion.trim().isEmpty()) {
            return true;
        }
        try {
            return Integer.parseInt(minVersion.trim()) <= ShortcutHelper.getVersionCode();
        } catch (NumberFormatException e) {
            return true;
        }
    }

    /**
     * Checks the current app's minimum; when this launcher is too old, tells the user and offers
     * the store page of the launcher, and returns false.
     */
    public static boolean checkLauncherVersion(final Activity activity) {
        if (isLauncherVersionOk(activity, ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId())) {
            return true;
        }
        DialogManager.INSTANCE.showDialogWithButton(DialogManager.DialogType.INFORMATION, null,
                ResourceManager.getInstance().getStringForApp("@string/$msgBoxMinimumLauncherVersion"),
                ResourceManager.getInstance().getStringForApp("@string/$msgBoxMinimumLauncherVersionOk"), (dialog, which) -> {
                    dialog.cancel();
                    ShortcutHelper.openMarketPage(activity, activity.getPackageName());
                }, null);
        return false;
    }
}
