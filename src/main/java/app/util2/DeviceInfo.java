/*
 * Reports device and app facts: screen density bucket and scale, formatted storage sizes, app
 * version name and code, Wi-Fi state and the automatic-time setting. It also builds two
 * "||"-separated descriptor strings, one for the app and one for the device. Context comes from
 * the StorageManager singleton or from the application's active instance, so both must be set up
 * before these methods are called. formatBytes turns the storage queries' byte counts into
 * readable strings.
 */
package app.util2;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Display;
import android.view.WindowManager;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.Apk;
import com.obrolio.storage.StorageManager;

import app.security.CryptoUtils;
import launcher.VersionCheck;

import java.io.File;
import java.util.regex.Pattern;

public abstract class DeviceInfo {

    /**
     * Thresholds are inclusive upper bounds: up to 160 dpi is MDPI, up to 240 HDPI, up to 320
     * XHDPI and up to 480 XXHDPI; anything above 480 is XXXHDPI. For example, a 420 dpi screen
     * gives XXHDPI.
     */
    public static DensityBucket getScreenDensityBucket() {
        DisplayMetrics dm = ObrolioLauncherApplication.activeInstance.getApplicationContext().getResources().getDisplayMetrics();
        int density = dm.densityDpi;
        DensityBucket densityName = DensityBucket.XHDPI;

        if (density <= 160) {
            densityName = DensityBucket.MDPI;
        } else if (density > 160 && density <= 240) {
            densityName = DensityBucket.HDPI;
        } else if (density > 240 && density <= 320) {
            densityName = DensityBucket.XHDPI;
        } else if (density > 320 && density <= 480) {
            densityName = DensityBucket.XXHDPI;
        } else if (density > 480 && density <= 640) {
            densityName = DensityBucket.XXXHDPI;
        } else {
            densityName = DensityBucket.XXXHDPI;
        }
        return densityName;
    }

    public static String getScreenDensityName() {
        return DeviceInfo.getScreenDensityBucket().getValue();
    }

    public enum DensityBucket {


        MDPI("mdpi"),
        HDPI("hdpi"),
        XHDPI("xhdpi"),
        XXHDPI("xxhdpi"),
        XXXHDPI("xxxhdpi");

        private String value;

        private DensityBucket(String value) {
            this.value = value;
        }

        /**
         * Case-sensitive lookup by the lowercase name; returns null for any unknown name.
         */
        public static DensityBucket fromValue(final String value) {
            for (final DensityBucket e : DensityBucket.values()) {
                if (e.getValue().equals(value)) {
                    return e;
                }
            }
            return null;
        }

        public String getValue() {
            return this.value;
        }
    }

    /**
     * Returns the ratio of the device dpi to the nominal dpi of the named density. For example, a
     * 480 dpi device with houseDens "xhdpi" (320) gives 1.5.
     */
    public static float getDensityScale(String houseDens) {
        DisplayMetrics dm = StorageManager.getInstance().getContext().getResources().getDisplayMetrics();
        float deviceDensity = (float) dm.densityDpi;
        float density = mapDensityNameToNumber(houseDens);
        float xMultiplier = deviceDensity / density;
        return xMultiplier;
    }

    // Unknown names count as hdpi (240).
    private static int mapDensityNameToNumber(String densityName) {
        // There is no "hdpi" case because that name already gets this default.
        int density = DisplayMetrics.DENSITY_HIGH;
        switch (densityName) {
            case "mdpi":
                density = DisplayMetrics.DENSITY_MEDIUM;
                break;
            case "xhdpi":
                density = DisplayMetrics.DENSITY_XHIGH;
                break;
            case "xxhdpi":
                density = DisplayMetrics.DENSITY_XXHIGH;
                break;
            case "xxxhdpi":
                density = DisplayMetrics.DENSITY_XXXHIGH;
                break;
        }
        return density;
    }

    /**
     * Divides by 1024 at most twice with integer division, so the largest unit is MB and fractions
     * are dropped. For example, 5,000,000,000 bytes gives 4,882,812 KB, then 4,768 MB, formatted
     * as "4,768MB"; values under 1024 get no suffix.
     */
    public static String formatBytes(final long bytes) {
        final int scale = 1024;
        long tempBytes = bytes;
        String suffix = null;

        if (tempBytes >= scale) {
            tempBytes /= scale;
            suffix = "KB";

            if (tempBytes >= scale) {
                tempBytes /= scale;
                suffix = "MB";
            }
        }

        StringBuilder resultBuilder = new StringBuilder(Long.toString(tempBytes));

        // Inserts a comma every three digits counting from the right. For "4768" the loop runs
        // once, at index 1, giving "4,768".
        for (int i = resultBuilder.length() - 3; i > 0; i -= 3) {
            resultBuilder.insert(i, ',');
        }

        if (suffix != null) {
            resultBuilder.append(suffix);
        }

        return resultBuilder.toString();
    }


    // Returns true when the automatic time setting is switched on.
    public static boolean isAutoTimeEnabled() {
        // From API 17 the flag is read from Settings.Global, before that from Settings.System; any
        // failure, such as a missing setting, reports false.
        try {
            // Android 4.2
            if (ShortcutHelper.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
                return Settings.Global.getInt(StorageManager.getInstance().getContext().getContentResolver(), Settings.Global.AUTO_TIME) != 0;
            }

            return Settings.System.getInt(StorageManager.getInstance().getContext().getContentResolver(), Settings.System.AUTO_TIME) != 0;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns null when assetLocationManager.json cannot be read or mapped to Apk. Otherwise it
     * joins, each followed by "||": app id, version, version code, environment, app store, the
     * literal 21, target SDK, build date-time and a fixed numeric string. The minimum client
     * version and the SHA-1 fingerprint come last, with no separator between them.
     */
    public static String buildAppInfo(Context context) {
        Apk authUpdateAndroid = null;
        try {
            authUpdateAndroid = ObrolioLauncherApplication.objectMapper.readValue(FileUtils2.readAsset(context, "assetLocationManager.json"), Apk.class);
        } catch (Exception ex1) {
            //do nothing
        }
        if (authUpdateAndroid == null) {
            return null;
        }

        String result = "";
        result += authUpdateAndroid.getObrolioApplicationId() + "||";
        result += authUpdateAndroid.getProperties().getVersion() + "||";
        result += authUpdateAndroid.getProperties().getVersionCode() + "||";
        result +=authUpdateAndroid.getProperties().getEnvironment()+"||";
        result +=authUpdateAndroid.getAppStoreToUse()+"||";
        result +=21+"||";
        result += authUpdateAndroid.getProperties().getTargetSdk() + "||";
        result += authUpdateAndroid.getProperties().getBuildDateTime()+"||";
        result +="125080492"+"||";

        result += VersionCheck.readMinClientVersion();
        result += CryptoUtils.getSha1Fingerprint(context);

        return result;
    }


    public static int getCpuCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * The string starts with "1||", then Build fields each followed by "||" (BRAND appears twice),
     * then width x height, dpi and the time zone id with no trailing separator. Any exception
     * returns "", so callers cannot tell a failure from an empty result.
     */
    public static String buildDeviceInfo(Context context) {
        try {
            String deviceInfo = "1||";
            deviceInfo += android.os.Build.ID + "||";
            deviceInfo += android.os.Build.SERIAL + "||";
            deviceInfo += android.os.Build.MANUFACTURER + "||";
            deviceInfo += android.os.Build.BRAND + "||";
            deviceInfo += android.os.Build.MODEL + "||";
            deviceInfo += android.os.Build.TYPE + "||";
            deviceInfo += android.os.Build.USER + "||";
            deviceInfo += android.os.Build.VERSION.INCREMENTAL + "||";
            deviceInfo += android.os.Build.VERSION.SDK_INT + "||";
            deviceInfo += android.os.Build.BOARD + "||";
            deviceInfo += android.os.Build.BRAND + "||";
            deviceInfo += android.os.Build.HOST + "||";
            deviceInfo += android.os.Build.FINGERPRINT + "||";
            deviceInfo += android.os.Build.VERSION.RELEASE + "||";

            // Pixel size and dpi come from the default display of the given context's window
            // manager.
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager =
                    (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            display.getMetrics(metrics);

            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            int density = metrics.densityDpi;

            deviceInfo += width + "x" + height + "||";
            deviceInfo += density + "||";
            deviceInfo += DateUtils2.getTimeZoneId();

            return deviceInfo;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    public static boolean isExternalStorageMounted() {
        return (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED));
    }

    /**
     * Total bytes are block count times block size; blockSize is a long, so the product is
     * computed in long arithmetic. Returns "N/A" when external storage is not mounted.
     */
    public static String getExternalStorageTotal() {
        if (isExternalStorageMounted()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            return formatBytes(totalBlocks * blockSize);
        }
        return "N/A";
    }

    /**
     * Same calculation as getExternalStorageTotal, applied to the data partition and with no
     * mounted check.
     */
    public static String getDataStorageTotal() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return formatBytes(totalBlocks * blockSize);
    }

    /**
     * Uses available blocks rather than free blocks, so the figure is the space this app may use.
     */
    public static String getDataStorageFreeSpace() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return formatBytes(availableBlocks * blockSize);
    }

    /**
     * Returns "N/A" when not mounted; otherwise available blocks times block size, formatted.
     */
    public static String getExternalStorageFreeSpace() {
        if (isExternalStorageMounted()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            return formatBytes(availableBlocks * blockSize);
        }
        return "N/A";
    }

    /**
     * Reads versionName through the StorageManager context; returns null if the package is not
     * found.
     */
    public static String getAppVersionName() {
        try {

            return StorageManager.getInstance().getContext().getPackageManager()
                    .getPackageInfo(StorageManager.getInstance().getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads versionCode through the application's active instance; returns 0 if the package is not
     * found. AppUpdater sends this value as launcherVersion.
     */
    public static int getAppVersionCode() {
        try {

            return ObrolioLauncherApplication.activeInstance.getPackageManager()
                    .getPackageInfo(ObrolioLauncherApplication.activeInstance.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * True only when the Wi-Fi NetworkInfo reports connected.
     */
    public static boolean isWifiConnected() {
        final ConnectivityManager connManager = (ConnectivityManager) StorageManager.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (info.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Returns the first account whose name is email-shaped and contains a gmail.com or
     * googlemail.com domain, or "" when there is none.
     */
    private static String findGmailAccount() {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(StorageManager.getInstance().getContext()).getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                if (account.name.contains("@gmail.com") || account.name.contains("@googlemail.com")) {
                    return account.name;
                }
            }
        }
        return "";
    }

    /**
     * Stores the found account, or "" when none is found, only when hasKeyWithPrefix returns false
     * for PREF_KEY_REPLY_TO.
     */
    public static void ensureReplyToPref() {
        if (!PreferenceUtils.hasKeyWithPrefix("PREF_KEY_REPLY_TO")) {
            PreferenceUtils.putString("PREF_KEY_REPLY_TO", DeviceInfo.findGmailAccount());
        }
    }

    /**
     * Adding 0.5 before the int cast rounds positive results to the nearest pixel. For example, 10
     * dp at density 2.625 gives 26.25 + 0.5, which truncates to 26.
     */
    public static int dpToPx(int dp) {
        // Get the screen's density scale
        final float scale = StorageManager.getInstance().getContext().getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (dp * scale + 0.5f);
    }
}
