package app.database.schema;

import android.content.ContentValues;
import android.database.Cursor;

import app.security.CryptoHelper;

/**
 * Which apps each user installed, in the userApplications table of obrolio.sqlite. App names are
 * stored encrypted (CryptoHelper), so lookups decrypt the user's rows.
 */
public class AppInstallChecker {

    public static final AppInstallChecker INSTANCE = new AppInstallChecker();

    private AppInstallChecker() {
    }

    /** True when the user has installed that app. */
    public boolean isAppInstalled(String userId, String appName) {
        if (userId == null || appName == null) return false;
        Cursor cursor = ObrolioDatabaseHelper.getInstance().getDatabase().rawQuery(
                "SELECT applicationName FROM userApplications WHERE userId=?", new String[]{userId});
        try {
            while (cursor.moveToNext()) {
                if (appName.equals(CryptoHelper.INSTANCE.decrypt(cursor.getString(0)))) return true;
            }
        } finally {
            cursor.close();
        }
        return false;
    }

    /** Records that the user installed the app (once per user and app). */
    public void saveAppInstall(String userId, String appName, int isApk) {
        if (isAppInstalled(userId, appName)) return;
        ContentValues cv = new ContentValues();
        cv.put("userId", userId);
        cv.put("applicationName", CryptoHelper.INSTANCE.encrypt(appName));
        cv.put("isApk", isApk);
        ObrolioDatabaseHelper.getInstance().getDatabase().insert("userApplications", null, cv);
    }

    public void record(String userId, String appName, int isApk) {
        saveAppInstall(userId, appName, isApk);
    }

    public void registerUserApp(String userId, String appName, int isApk) {
        saveAppInstall(userId, appName, isApk);
    }
}
