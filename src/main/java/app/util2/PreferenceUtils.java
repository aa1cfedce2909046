package app.util2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.obrolio.ObrolioLauncherApplication;

import java.util.Iterator;
import java.util.Map;

/**
 * Static wrappers over SharedPreferences sharing one prefs field. Each call reselects the store
 * before use, and dumpPreferences reads whichever store was selected last.
 */
public abstract class PreferenceUtils {
    public static String PASSWORD_CHANGE_KEY_SUFFIX = "_lastPasswordChange";
    private static SharedPreferences prefs;
    /**
     * Sentinel name meaning the default shared preferences rather than a named file.
     */
    public static String DEFAULT_PREFERENCES_NAME = "---DEFAULT_PREFERENCES_AG---";

    public static void removeKey(String str) {
        removeKey(str, DEFAULT_PREFERENCES_NAME);
    }

    public static void removeKey(String str, String str2) {
        if (!str2.equals(DEFAULT_PREFERENCES_NAME)) {
            selectPreferences(str2);
        } else {
            selectPreferences(str2);
        }
        SharedPreferences.Editor editorEdit = prefs.edit();
        // Removing an absent key is skipped, but commit still runs.
        if (prefs.getAll().keySet().contains(str)) {
            editorEdit.remove(str);
        }
        // commit() writes synchronously and blocks until the data is stored.
        editorEdit.commit();
    }

    public static void removeKeysWithPrefix(String str) {
        removeKeysWithPrefix(DEFAULT_PREFERENCES_NAME, str);
    }

    public static void removeKeysWithPrefix(String str, String str2) {
        if (!str.equals(DEFAULT_PREFERENCES_NAME)) {
            selectPreferences(str);
        } else {
            selectPreferences(str);
        }
        // Keys come from a getAll snapshot, so removing them never alters the map being iterated.
        // All removals land in one commit. An empty prefix matches every key.
        Map<String, ?> all = prefs.getAll();
        SharedPreferences.Editor editorEdit = prefs.edit();
        for (String str3 : all.keySet()) {
            if (str3.startsWith(str2)) {
                editorEdit.remove(str3);
            }
        }
        editorEdit.commit();
    }

    public static boolean hasKeyWithPrefix(String str) {
        return hasKeyWithPrefix(DEFAULT_PREFERENCES_NAME, str);
    }

    /**
     * An empty prefix returns true whenever the store holds any key.
     */
    public static boolean hasKeyWithPrefix(String str, String str2) {
        if (!str.equals(DEFAULT_PREFERENCES_NAME)) {
            selectPreferences(str);
        } else {
            selectPreferences(str);
        }
        Map<String, ?> all = prefs.getAll();
        Iterator<String> it = all.keySet().iterator();
        while (it.hasNext()) {
            if (it.next().startsWith(str2)) {
                return true;
            }
        }
        return false;
    }

    public static Boolean getBoolean(String str, Boolean bool) {
        return getBoolean(DEFAULT_PREFERENCES_NAME, str, bool);
    }

    public static Boolean getBoolean(String str, String str2, Boolean bool) {
        if (!str.equals(DEFAULT_PREFERENCES_NAME)) {
            selectPreferences(str);
        } else {
            selectPreferences(str);
        }
        // The boxed default is unboxed, so a null default throws NullPointerException. So does a
        // null Long in putLong.
        return Boolean.valueOf(prefs.getBoolean(str2, bool.booleanValue()));
    }

    public static int getInt(String str, Integer num) {
        return getInt(DEFAULT_PREFERENCES_NAME, str, num);
    }

    public static int getInt(String str, String str2, Integer num) {
        if (!str.equals(DEFAULT_PREFERENCES_NAME)) {
            selectPreferences(str);
        } else {
            selectPreferences(str);
        }
        return prefs.getInt(str2, num.intValue());
    }

    public static Long getLong(String str, Long l) {
        return getLong(DEFAULT_PREFERENCES_NAME, str, l);
    }

    public static Long getLong(String str, String str2, Long l) {
        if (!str.equals(DEFAULT_PREFERENCES_NAME)) {
            selectPreferences(str);
        } else {
            selectPreferences(str);
        }
        return Long.valueOf(prefs.getLong(str2, l.longValue()));
    }

    public static String getString(String str, String str2) {
        return getString(DEFAULT_PREFERENCES_NAME, str, str2);
    }

    public static String getString(String str, String str2, String str3) {
        if (!str.equals(DEFAULT_PREFERENCES_NAME)) {
            selectPreferences(str);
        } else {
            selectPreferences(str);
        }
        return prefs.getString(str2, str3);
    }

    /**
     * Any other name opens a private file (mode 0) of that name.
     * ObrolioLauncherApplication.activeInstance must already be set.
     */
    private static void selectPreferences(String str) {
        if (str.equals(DEFAULT_PREFERENCES_NAME)) {
            prefs = PreferenceManager.getDefaultSharedPreferences(ObrolioLauncherApplication.activeInstance.getApplicationContext());
        } else {
            prefs = ObrolioLauncherApplication.activeInstance.getApplicationContext().getSharedPreferences(str, Context.MODE_PRIVATE);
        }
    }

    /**
     * Lists every entry of the current store. bool selects "<br>" or newline separators. Default
     * preferences are used only when no store was selected yet. A missing version name is silently
     * left out.
     */
    public static String dumpPreferences(Context context, Boolean bool) {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        String strConcat2 = "***PARAMETERS***".concat(bool.booleanValue() ? "<br>" : "\n");
        try {
            String str = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            strConcat2 = strConcat2 + "Application version => " + str + (bool.booleanValue() ? "<br>" : "\n");
        } catch (PackageManager.NameNotFoundException unused) {
        }
        Map<String, ?> all = prefs.getAll();
        // An empty store yields only the header and version lines.
        if (all.size() <= 0) {
            return strConcat2;
        }
        for (String str2 : all.keySet()) {
            try {
                // These four keys are masked as "*****" so their values never appear in the dump.
                if (str2.equals("edit_password") || str2.equals("securitycode") || str2.equals("edit_password_blackbox") || str2.equals("PREF_KEY_LOGIN_CREDENTIALS_PASSWORD")) {
                    strConcat2 = strConcat2 + str2 + " => *****" + (bool.booleanValue() ? "<br>" : "\n");
                } else {
                    // A null value throws here; the catch skips that entry and the dump continues.
                    strConcat2 = strConcat2 + str2 + " => " + all.get(str2).toString() + (bool.booleanValue() ? "<br>" : "\n");
                }
            } catch (Exception unused2) {
            }
        }
        return strConcat2;
    }

    public static void putBoolean(String str, String str2, boolean z) {
        if (!str.equals(DEFAULT_PREFERENCES_NAME)) {
            selectPreferences(str);
        } else {
            selectPreferences(str);
        }
        SharedPreferences.Editor editorEdit = prefs.edit();
        editorEdit.putBoolean(str2, z);
        editorEdit.commit();
    }

    public static void putBoolean(String str, boolean z) {
        putBoolean(DEFAULT_PREFERENCES_NAME, str, z);
    }

    public static void putInt(String str, int i) {
        putInt(DEFAULT_PREFERENCES_NAME, str, i);
    }

    public static void putInt(String str, String str2, int i) {
        if (!str.equals(DEFAULT_PREFERENCES_NAME)) {
            selectPreferences(str);
        } else {
            selectPreferences(str);
        }
        SharedPreferences.Editor editorEdit = prefs.edit();
        editorEdit.putInt(str2, i);
        editorEdit.commit();
    }

    public static void putLong(String str, Long l) {
        putLong(DEFAULT_PREFERENCES_NAME, str, l);
    }

    public static void putLong(String str, String str2, Long l) {
        if (!str.equals(DEFAULT_PREFERENCES_NAME)) {
            selectPreferences(str);
        } else {
            selectPreferences(str);
        }
        SharedPreferences.Editor editorEdit = prefs.edit();
        editorEdit.putLong(str2, l.longValue());
        editorEdit.commit();
    }

    public static void putString(String str, String str2) {
        putString(DEFAULT_PREFERENCES_NAME, str, str2);
    }

    public static void putString(String str, String str2, String str3) {
        if (!str.equals(DEFAULT_PREFERENCES_NAME)) {
            selectPreferences(str);
        } else {
            selectPreferences(str);
        }
        SharedPreferences.Editor editorEdit = prefs.edit();
        editorEdit.putString(str2, str3);
        editorEdit.commit();
    }
}
