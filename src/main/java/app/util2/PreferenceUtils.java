/*
 * Wraps Android SharedPreferences in static helpers that read, write and remove values in a store
 * addressed by name. Each public call first puts the chosen store into the static prefs field
 * through selectPreferences, then reads it, or edits it and commits synchronously. Overloads
 * without a name use DEFAULT_PREFERENCES_NAME. Because prefs is a single static field, it keeps
 * pointing at the store used last, and that is the store dumpPreferences lists.
 */
package app.util2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.obrolio.ObrolioLauncherApplication;

import java.util.Iterator;
import java.util.Map;

public abstract class PreferenceUtils {
    public static String PASSWORD_CHANGE_KEY_SUFFIX = "_lastPasswordChange";
    private static SharedPreferences prefs;
    /**
     * Sentinel name: passing it selects the app's default preferences file, not a file with this
     * literal name. The field is public and non-final, so reassigning it changes which name means
     * the default store.
     */
    public static String DEFAULT_PREFERENCES_NAME = "---DEFAULT_PREFERENCES_AG---";

    public static void removeKey(String key) {
        removeKey(key, DEFAULT_PREFERENCES_NAME);
    }

    public static void removeKey(String key, String prefsName) {
        if (!prefsName.equals(DEFAULT_PREFERENCES_NAME)) {
            selectPreferences(prefsName);
        } else {
            selectPreferences(prefsName);
        }
        SharedPreferences.Editor editor = prefs.edit();
        // A key that is not present is not removed, but commit still runs.
        if (prefs.getAll().keySet().contains(key)) {
            editor.remove(key);
        }
        editor.commit();
    }

    public static void removeKeysWithPrefix(String prefix) {
        removeKeysWithPrefix(DEFAULT_PREFERENCES_NAME, prefix);
    }

    public static void removeKeysWithPrefix(String prefsName, String prefix) {
        if (!prefsName.equals(DEFAULT_PREFERENCES_NAME)) {
            selectPreferences(prefsName);
        } else {
            selectPreferences(prefsName);
        }
        // All removals go into one editor and are applied together by the single commit. With an
        // empty prefix every key matches, so the whole store is cleared.
        Map<String, ?> all = prefs.getAll();
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : all.keySet()) {
            if (key.startsWith(prefix)) {
                editor.remove(key);
            }
        }
        editor.commit();
    }

    public static boolean hasKeyWithPrefix(String prefix) {
        return hasKeyWithPrefix(DEFAULT_PREFERENCES_NAME, prefix);
    }

    /**
     * With an empty prefix this returns true whenever the store has any entry, and false for an
     * empty store.
     */
    public static boolean hasKeyWithPrefix(String prefsName, String prefix) {
        if (!prefsName.equals(DEFAULT_PREFERENCES_NAME)) {
            selectPreferences(prefsName);
        } else {
            selectPreferences(prefsName);
        }
        Map<String, ?> all = prefs.getAll();
        Iterator<String> it = all.keySet().iterator();
        while (it.hasNext()) {
            if (it.next().startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    public static Boolean getBoolean(String key, Boolean defaultValue) {
        return getBoolean(DEFAULT_PREFERENCES_NAME, key, defaultValue);
    }

    /**
     * A null defaultValue fails on unboxing even when the key exists. A value stored under the key
     * with another type makes SharedPreferences throw ClassCastException.
     */
    public static Boolean getBoolean(String prefsName, String key, Boolean defaultValue) {
        if (!prefsName.equals(DEFAULT_PREFERENCES_NAME)) {
            selectPreferences(prefsName);
        } else {
            selectPreferences(prefsName);
        }
        return Boolean.valueOf(prefs.getBoolean(key, defaultValue.booleanValue()));
    }

    public static int getInt(String key, Integer defaultValue) {
        return getInt(DEFAULT_PREFERENCES_NAME, key, defaultValue);
    }

    /**
     * Returns a primitive int, and the Integer default is unboxed before the lookup, so it must
     * not be null.
     */
    public static int getInt(String prefsName, String key, Integer defaultValue) {
        if (!prefsName.equals(DEFAULT_PREFERENCES_NAME)) {
            selectPreferences(prefsName);
        } else {
            selectPreferences(prefsName);
        }
        return prefs.getInt(key, defaultValue.intValue());
    }

    public static Long getLong(String key, Long defaultValue) {
        return getLong(DEFAULT_PREFERENCES_NAME, key, defaultValue);
    }

    public static Long getLong(String prefsName, String key, Long defaultValue) {
        if (!prefsName.equals(DEFAULT_PREFERENCES_NAME)) {
            selectPreferences(prefsName);
        } else {
            selectPreferences(prefsName);
        }
        return Long.valueOf(prefs.getLong(key, defaultValue.longValue()));
    }

    public static String getString(String key, String defaultValue) {
        return getString(DEFAULT_PREFERENCES_NAME, key, defaultValue);
    }

    /**
     * Unlike the numeric getters, a null default passes through here, so a missing key yields
     * null.
     */
    public static String getString(String prefsName, String key, String defaultValue) {
        if (!prefsName.equals(DEFAULT_PREFERENCES_NAME)) {
            selectPreferences(prefsName);
        } else {
            selectPreferences(prefsName);
        }
        return prefs.getString(key, defaultValue);
    }

    /**
     * Any other name opens a private file (mode 0) of that name.
     * ObrolioLauncherApplication.activeInstance must already be set.
     */
    private static void selectPreferences(String prefsName) {
        if (prefsName.equals(DEFAULT_PREFERENCES_NAME)) {
            prefs = PreferenceManager.getDefaultSharedPreferences(ObrolioLauncherApplication.activeInstance.getApplicationContext());
        } else {
            prefs = ObrolioLauncherApplication.activeInstance.getApplicationContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }
    }

    /**
     * Lists every entry of the current store. html selects "<br>" or newline separators. Default
     * preferences are used only when no store was selected yet. A missing version name is silently
     * left out.
     */
    public static String dumpPreferences(Context context, Boolean html) {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // With html true, the text starts "***PARAMETERS***<br>" and each entry adds "key =>
        // value<br>". With html false, newlines are used instead.
        String dump = "***PARAMETERS***".concat(html.booleanValue() ? "<br>" : "\n");
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            dump = dump + "Application version => " + versionName + (html.booleanValue() ? "<br>" : "\n");
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        Map<String, ?> all = prefs.getAll();
        if (all.size() <= 0) {
            return dump;
        }
        for (String key : all.keySet()) {
            try {
                // These four keys are listed with ***** instead of their stored values.
                if (key.equals("edit_password") || key.equals("securitycode") || key.equals("edit_password_blackbox") || key.equals("PREF_KEY_LOGIN_CREDENTIALS_PASSWORD")) {
                    dump = dump + key + " => *****" + (html.booleanValue() ? "<br>" : "\n");
                } else {
                    // A null value throws on toString, and the catch drops that entry from the
                    // dump.
                    dump = dump + key + " => " + all.get(key).toString() + (html.booleanValue() ? "<br>" : "\n");
                }
            } catch (Exception ignored) {
            }
        }
        return dump;
    }

    public static void putBoolean(String prefsName, String key, boolean value) {
        if (!prefsName.equals(DEFAULT_PREFERENCES_NAME)) {
            selectPreferences(prefsName);
        } else {
            selectPreferences(prefsName);
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        // commit writes synchronously and reports success, but its result is discarded here.
        editor.commit();
    }

    public static void putBoolean(String key, boolean value) {
        putBoolean(DEFAULT_PREFERENCES_NAME, key, value);
    }

    public static void putInt(String key, int value) {
        putInt(DEFAULT_PREFERENCES_NAME, key, value);
    }

    public static void putInt(String prefsName, String key, int value) {
        if (!prefsName.equals(DEFAULT_PREFERENCES_NAME)) {
            selectPreferences(prefsName);
        } else {
            selectPreferences(prefsName);
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void putLong(String key, Long value) {
        putLong(DEFAULT_PREFERENCES_NAME, key, value);
    }

    /**
     * A null value fails when it is unboxed, which happens after the store is selected but before
     * anything is written.
     */
    public static void putLong(String prefsName, String key, Long value) {
        if (!prefsName.equals(DEFAULT_PREFERENCES_NAME)) {
            selectPreferences(prefsName);
        } else {
            selectPreferences(prefsName);
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value.longValue());
        editor.commit();
    }

    public static void putString(String key, String value) {
        putString(DEFAULT_PREFERENCES_NAME, key, value);
    }

    public static void putString(String prefsName, String key, String value) {
        if (!prefsName.equals(DEFAULT_PREFERENCES_NAME)) {
            selectPreferences(prefsName);
        } else {
            selectPreferences(prefsName);
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }
}
