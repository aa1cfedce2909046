package utils;

import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.obrolio.ObrolioLauncherApplication;

/**
 * Facts about the running system and build.
 */
public final class SystemUtils {

    private SystemUtils() {
    }

    public static boolean isApiLevelAtLeast(int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }

    /**
     * True when the launcher was built debuggable (android:debuggable in its manifest).
     */
    public static boolean isDebuggable() {
        return (ObrolioLauncherApplication.getInstance().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
