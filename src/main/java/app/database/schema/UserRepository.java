/*
 * Stores and looks up app users and localized application display names in the SQLite tables the
 * schema defines, going through the shared database helper for every call. User fields are
 * encrypted with CryptoHelper on write and decrypted by readUserFromCursor on read. Lookups by
 * name, NFC token or password therefore first scan every row and compare decrypted values, then
 * fall back to a query on the encrypted input. Each database method catches its own exceptions,
 * prints them, destroys the helper instance and returns a fallback: null, false, -1 or an empty
 * list.
 */
package app.database.schema;

import android.content.ContentValues;
import android.database.Cursor;

import com.talrovik.ag.storage.api.forms.AgAppAndroid;
import com.talrovik.ag.storage.api.forms.AgUserAndroid;

import app.log.AppLogger;
import app.security.CryptoHelper;

import java.util.ArrayList;
import java.util.Map;

public abstract class UserRepository {

    /**
     * Tag passed to AppLogger with each log entry.
     */
    private static final String logTag = "UserRepository";

    /**
     * Removes the row whose userId is -1, the id that insertUser and updateUser refuse to write.
     * Nothing is returned, so callers cannot tell whether a row existed or the statement failed.
     */
    public static void deleteUnknownUser() {

        try {
            ObrolioDatabaseHelper.getInstance().getDatabase().execSQL("DELETE FROM users WHERE userId=='-1'");
            AppLogger.log(AppLogger.LogGroup.DATABASE, logTag, "User deleted by Id: -1");
        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabaseHelper.destroyInstance();
        }
    }

    /**
     * Returns true once a delete statement has run, even if it matched no row, and false only when
     * an exception was caught. A row found by the decrypted scan is deleted by its userId;
     * otherwise the name is lowercased, encrypted and matched against the stored column. A null
     * name misses the scan, then throws on toLowerCase, giving false.
     */
    public static boolean deleteUserByName(String userName) {

        try {

            UserSession tempUser = findUserByName(userName);

            if (tempUser != null) {
                ObrolioDatabaseHelper.getInstance().getDatabase().execSQL("DELETE FROM users WHERE userId=?", new Object[]{tempUser.getUserId()});
            } else {
                ObrolioDatabaseHelper.getInstance().getDatabase().execSQL("DELETE FROM users WHERE userName=?", new Object[]{CryptoHelper.INSTANCE.encrypt(userName.toLowerCase())});
            }

            AppLogger.log(AppLogger.LogGroup.DATABASE, logTag, "User deleted by userName: " + userName);
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabaseHelper.destroyInstance();
            return false;
        }
    }

    /**
     * Same flow as deleteUserByName but keyed on the n column, which holds the token; the token is
     * encrypted as given, without lowercasing. Returns true whenever no exception occurred.
     */
    public static boolean deleteUserByNfc(String nfc) {

        try {

            UserSession tempUser = findUserByNfc(nfc);

            if (tempUser != null) {
                ObrolioDatabaseHelper.getInstance().getDatabase().execSQL("DELETE FROM users WHERE userId=?", new Object[]{tempUser.getUserId()});
            } else {
                    ObrolioDatabaseHelper.getInstance().getDatabase().execSQL("DELETE FROM users WHERE n=?", new Object[]{CryptoHelper.INSTANCE.encrypt(nfc)});
            }

            AppLogger.log(AppLogger.LogGroup.DATABASE, logTag, "User deleted by NFC: " + nfc);
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabaseHelper.destroyInstance();
            return false;
        }
    }

    /**
     * Builds a UserSession from the current cursor row, so the caller must already have moved the
     * cursor onto a row. Columns map as p to password, n to token, agUser to userJson and ssoUser
     * to email. A NULL column leaves the matching field unset rather than passing null to decrypt.
     */
    private static UserSession readUserFromCursor(Cursor cursor) {

        // all columns except userId are stored encrypted
        UserSession user = new UserSession();
        user.setUserId(cursor.getString(cursor.getColumnIndex("userId")));

        String encryptedUserName = cursor.getString(cursor.getColumnIndex("userName"));
        if (encryptedUserName != null) {
            user.setUserName(CryptoHelper.INSTANCE.decrypt(encryptedUserName));
        }

        String encryptedPassword = cursor.getString(cursor.getColumnIndex("p"));
        if (encryptedPassword != null) {
            user.setPassword(CryptoHelper.INSTANCE.decrypt(encryptedPassword));
        }

        String encryptedToken = cursor.getString(cursor.getColumnIndex("n"));
        if (encryptedToken != null) {
            user.setToken(CryptoHelper.INSTANCE.decrypt(encryptedToken));
        }

        String encryptedAgUser = cursor.getString(cursor.getColumnIndex("agUser"));
        if (encryptedAgUser != null) {
            user.setUserJson(CryptoHelper.INSTANCE.decrypt(encryptedAgUser));
        }

        String encryptedSsoUser = cursor.getString(cursor.getColumnIndex("ssoUser"));
        if (encryptedSsoUser != null) {
            user.setEmail(CryptoHelper.INSTANCE.decrypt(encryptedSsoUser));
        }

        return user;
    }

    /**
     * Returns the value of the first row matching appId and languageCode, or null when none
     * matches or on error. The table has no unique key, so duplicate rows can exist and only the
     * first is read. String.valueOf turns a null argument into the text "null", so a null appId
     * searches for that literal.
     */
    public static String getApplicationName(String appId, String languageCode) {

        String result = null;

        try {
            Cursor cursor = ObrolioDatabaseHelper.getInstance().getDatabase().rawQuery("SELECT * FROM applicationNames WHERE appId=? AND languageCode=?", new String[]{String.valueOf(appId), String.valueOf(languageCode)});
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    result = cursor.getString(cursor.getColumnIndex("value"));
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabaseHelper.destroyInstance();
        }
        return result;
    }

    /**
     * Full table scan that decrypts every row and returns the first whose token equals nfc,
     * closing the cursor before returning. Its cost grows with the number of users, since each row
     * is decrypted in turn. Returns null when nothing matches or on error.
     */
    private static UserSession findUserByNfc(String nfc) {

        UserSession user;

        try {
            Cursor cursor = ObrolioDatabaseHelper.getInstance().getDatabase().rawQuery("SELECT * FROM users", null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        user = readUserFromCursor(cursor);
                        if (user.getToken() != null && user.getToken().equals(nfc)) {
                            cursor.close();
                            return user;
                        }
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabaseHelper.destroyInstance();
        }
        return null;
    }

    /**
     * Same scan as findUserByNfc but on userName. The argument is compared as given, while
     * insertUser stores names lowercased, so a mixed-case name such as "Admin" never matches here
     * and is left to the encrypted query in getUserByName, which lowercases first.
     */
    private static UserSession findUserByName(String userName) {

        UserSession user;

        try {
            Cursor cursor = ObrolioDatabaseHelper.getInstance().getDatabase().rawQuery("SELECT * FROM users", null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        user = readUserFromCursor(cursor);
                        if (user.getUserName() != null && user.getUserName().equals(userName)) {
                            cursor.close();
                            return user;
                        }
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabaseHelper.destroyInstance();
        }
        return null;
    }

    /**
     * Requires both the decrypted name and the token to match on the same row; the name is
     * compared without lowercasing.
     */
    private static UserSession findUserByNameAndNfc(String userName, String nfcId) {

        UserSession user;

        try {
            Cursor cursor = ObrolioDatabaseHelper.getInstance().getDatabase().rawQuery("SELECT * FROM users", null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        user = readUserFromCursor(cursor);
                        if (user.getUserName() != null && user.getUserName().equals(userName) && user.getToken() != null && user.getToken().equals(nfcId)) {
                            cursor.close();
                            return user;
                        }
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabaseHelper.destroyInstance();
        }
        return null;
    }

    /**
     * Only the name is lowercased before comparing, matching how insertUser stores it; the
     * password comparison is exact and case-sensitive.
     */
    private static UserSession findUserByNameAndPassword(String userName, String password) {

        UserSession user;

        try {
            Cursor cursor = ObrolioDatabaseHelper.getInstance().getDatabase().rawQuery("SELECT * FROM users", null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        user = readUserFromCursor(cursor);
                        if (user.getUserName() != null && user.getUserName().equals(userName.toLowerCase()) && user.getPassword() != null && user.getPassword().equals(password)) {
                            cursor.close();
                            return user;
                        }
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabaseHelper.destroyInstance();
        }
        return null;
    }

    /**
     * Returns the scanned match if there is one. Otherwise it queries for a row whose stored n
     * equals a fresh encryption of nfcId, which finds a row only if encrypt gives the same output
     * for the same input every time.
     */
    public static UserSession getUserByNfcId(String nfcId) {

        UserSession user = null;

        try {

            // first compare the decrypted values row by row
            user = findUserByNfc(nfcId);
            if (user != null) {
                return user;
            }

            // Only this fallback excludes the -1 row; the scan above does not.
            Cursor cursor = ObrolioDatabaseHelper.getInstance().getDatabase().rawQuery("SELECT * FROM users WHERE n=?" + " AND userId<>'-1'", new String[]{String.valueOf(CryptoHelper.INSTANCE.encrypt(nfcId))});
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    user = readUserFromCursor(cursor);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabaseHelper.destroyInstance();
        }
        return user;
    }

    /**
     * Plain lookup on the unencrypted primary key; returns null when no row matches or on error.
     */
    public static UserSession getUserById(String userId) {

        UserSession user = null;

        try {

            // userId is bound as text against an INTEGER column, and SQLite's type affinity
            // converts a numeric string such as "42" so that it still matches.
            Cursor cursor = ObrolioDatabaseHelper.getInstance().getDatabase().rawQuery("SELECT * FROM users WHERE userId=?", new String[]{String.valueOf(userId)});
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    user = readUserFromCursor(cursor);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabaseHelper.destroyInstance();
        }
        return user;
    }

    /**
     * A null userName passes the scan without a match, then throws on toLowerCase in the fallback;
     * that exception is caught and the method returns null.
     */
    public static UserSession getUserByName(String userName) {

        UserSession user = null;

        try {

            // first compare the decrypted values row by row
            user = findUserByName(userName);
            if (user != null) {
                return user;
            }

            // The fallback lowercases before encrypting, so it also covers mixed-case names the
            // scan skips, provided encryption is repeatable.
            Cursor cursor = ObrolioDatabaseHelper.getInstance().getDatabase().rawQuery("SELECT * FROM users WHERE userName=?", new String[]{String.valueOf(CryptoHelper.INSTANCE.encrypt(userName.toLowerCase()))});
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    user = readUserFromCursor(cursor);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabaseHelper.destroyInstance();
        }
        return user;
    }

    /**
     * The code is matched against the token column n. The fallback lowercases the name but
     * encrypts the code as given.
     */
    public static UserSession getUserByNameAndCode(String userName, String code) {

        UserSession user = null;

        try {

            // first compare the decrypted values row by row
            user = findUserByNameAndNfc(userName, code);
            if (user != null) {
                return user;
            }

            Cursor cursor = ObrolioDatabaseHelper.getInstance().getDatabase().rawQuery("SELECT * FROM users WHERE userName=?" + " AND n=?", new String[]{String.valueOf(CryptoHelper.INSTANCE.encrypt(userName.toLowerCase())), String.valueOf(CryptoHelper.INSTANCE.encrypt(code))});
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    user = readUserFromCursor(cursor);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabaseHelper.destroyInstance();
        }
        return user;
    }

    /**
     * Both paths lowercase the name and compare the password exactly; the first row matching both
     * is returned.
     */
    public static UserSession getUserByNameAndPassword(String userName, String password) {

        UserSession user = null;

        try {

            // first compare the decrypted values row by row
            user = findUserByNameAndPassword(userName, password);
            if (user != null) {
                return user;
            }

            Cursor cursor = ObrolioDatabaseHelper.getInstance().getDatabase().rawQuery("SELECT * FROM users WHERE userName=?" + " AND p=?", new String[]{String.valueOf(CryptoHelper.INSTANCE.encrypt(userName.toLowerCase())), String.valueOf(CryptoHelper.INSTANCE.encrypt(password))});
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    user = readUserFromCursor(cursor);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabaseHelper.destroyInstance();
        }
        return user;
    }

    /**
     * Returns a raw ArrayList of UserSession, one per row in cursor order, which is empty for an
     * empty table or on error. The do-while reads the first row before advancing, which is why
     * getCount is checked first.
     */
    public static ArrayList getAllUsers() {

        ArrayList users = new ArrayList();

        try {
            Cursor cursor = ObrolioDatabaseHelper.getInstance().getDatabase().rawQuery("SELECT * FROM users", null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        users.add(readUserFromCursor(cursor));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabaseHelper.destroyInstance();
        }
        return users;
    }

    /**
     * Inserts one row without checking for an existing appId and languageCode pair;
     * saveApplicationNames makes that check. Returns the new row id from SQLiteDatabase.insert, or
     * -1 on failure.
     */
    public static long insertApplicationName(String appId, String languageCode, String value) {

        long result = -1L;
        try {
            ContentValues initialValues = new ContentValues();
            initialValues.put("appId", appId);
            initialValues.put("languageCode", languageCode);
            initialValues.put("value", value);
            result = ObrolioDatabaseHelper.getInstance().getDatabase().insert("applicationNames", null, initialValues);
        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabaseHelper.destroyInstance();
        }
        return result;
    }

    /**
     * Writes a user row and returns its row id. It returns -1 when id is "-1", when username is
     * null (toLowerCase throws and is caught) or when the insert fails. A null id is allowed, and
     * SQLite then assigns the INTEGER PRIMARY KEY itself. An empty password or token, and an empty
     * or "null" email or user string, are left out, so those columns stay NULL.
     */
    public static long insertUser(String id, String username, String password, String token, String email, String user) {

        long result = -1L;

        try {

            if (id == null || !id.equals("-1")) {
                ContentValues initialValues = new ContentValues();
                initialValues.put("userId", id);
                initialValues.put("userName", CryptoHelper.INSTANCE.encrypt(username.toLowerCase()));

                if (password != null && !password.equals("")) {
                    initialValues.put("p", CryptoHelper.INSTANCE.encrypt(password));
                }

                if (token != null && !token.equals("")) {
                    initialValues.put("n", CryptoHelper.INSTANCE.encrypt(token));
                }

                if (email != null && !email.equals("") && !email.equals("null")) {
                    // The inner try means an encryption failure drops only this column; the row is
                    // still inserted.
                    try {
                        initialValues.put("ssoUser", CryptoHelper.INSTANCE.encrypt(email));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (user != null && !user.equals("") && !user.equals("null")) {
                    try {
                        initialValues.put("agUser", CryptoHelper.INSTANCE.encrypt(user));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The entry is logged before the insert runs, so it appears even when the insert
                // then fails.
                AppLogger.log(AppLogger.LogGroup.DATABASE, logTag, "User added : " + username);

                result = ObrolioDatabaseHelper.getInstance().getDatabase().insert("users", null, initialValues);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabaseHelper.destroyInstance();
        }
        return result;
    }

    /**
     * Selects only appId because the row count alone decides the result; returns false on no match
     * or on error.
     */
    public static boolean hasApplicationName(String appId, String languageCode) {

        boolean result = false;

        try {
            Cursor cursor = ObrolioDatabaseHelper.getInstance().getDatabase().rawQuery("SELECT appId FROM applicationNames WHERE appId=? AND languageCode=?", new String[]{String.valueOf(appId), String.valueOf(languageCode)});
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    result = true;
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabaseHelper.destroyInstance();
        }
        return result;
    }

    /**
     * Upserts every localized display name of each application, one row per language key, inserted
     * when absent and updated otherwise. For example, keys en and de on an application named mail
     * give two rows with appId mail. It has no try/catch of its own, so a null agUser or
     * application list throws to the caller, while failures inside the helpers are swallowed per
     * key. The check and the write are separate statements with no transaction around them.
     */
    public static void saveApplicationNames(AgUserAndroid agUser) {

        for (AgAppAndroid agApp : agUser.getApplications()) {
            if (agApp.getDisplayNameI18n() != null && agApp.getDisplayNameI18n() instanceof Map<?, ?>) {
                for (String key : agApp.getDisplayNameI18n().keySet()) {
                    if (!hasApplicationName(agApp.getName(), key)) {
                        insertApplicationName(agApp.getName(), key, agApp.getDisplayNameI18n().get(key));
                    } else {
                        updateApplicationName(agApp.getName(), key, agApp.getDisplayNameI18n().get(key));
                    }
                }
            }
        }

    }

    /**
     * Returns the number of rows changed, which can exceed one when duplicates exist. It returns 0
     * when none matched and -1 on error.
     */
    public static int updateApplicationName(String appId, String languageCode, String value) {

        int result = -1;

        try {
            ContentValues updateValues = new ContentValues();
            updateValues.put("value", value);
            result = ObrolioDatabaseHelper.getInstance().getDatabase().update("applicationNames", updateValues, "appId=? AND languageCode=?", new String[]{appId, languageCode});
        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabaseHelper.destroyInstance();
        }
        return result;
    }

    /**
     * Changes only the columns given non-empty values and leaves the rest as stored, so no field
     * can be cleared through this method. Returns the number of rows updated for the given id, or
     * -1 when id is "-1" or on error. A new username is lowercased before encryption, as in
     * insertUser, so name lookups keep working after a rename.
     */
    public static int updateUser(String id, String username, String password, String token, String email, String user) {

        int result = -1;

        try {

            if (id == null || !id.equals("-1")) {
                ContentValues updateValues = new ContentValues();
                if (username != null && !username.equals("")) {
                    updateValues.put("userName", CryptoHelper.INSTANCE.encrypt(username.toLowerCase()));
                }

                if (password != null && !password.equals("")) {
                    updateValues.put("p", CryptoHelper.INSTANCE.encrypt(password));
                }

                if (token != null && !token.equals("")) {
                    updateValues.put("n", CryptoHelper.INSTANCE.encrypt(token));
                }

                if (email != null && !email.equals("") && !email.equals("null")) {
                    // As in insertUser, an encryption failure here drops only this column from the
                    // update.
                    try {
                        updateValues.put("ssoUser", CryptoHelper.INSTANCE.encrypt(email));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (user != null && !user.equals("") && !user.equals("null")) {
                    try {
                        updateValues.put("agUser", CryptoHelper.INSTANCE.encrypt(user));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Logged even when username is null or empty and the name is not being changed.
                AppLogger.log(AppLogger.LogGroup.DATABASE, logTag, "User updated : " + username);

                result = ObrolioDatabaseHelper.getInstance().getDatabase().update("users", updateValues, "userId=?", new String[]{id});
            }
        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabaseHelper.destroyInstance();
        }
        return result;
    }

}
