/*
 * Persists the values of the variables held by StorageManager in the Variables table, one row per
 * app id, user id and variable id, and writes them back on restore. saveVariables walks every
 * variable and queries variableExists to choose between updateVariable and insertVariable. Values
 * are stored as the JSON string of the variable's data. BackupManager.parseValue parses them back
 * using the variable's data type. Failures are printed and followed by destroyInstance on the
 * shared database helper.
 */
package app.database.schema;

import android.content.ContentValues;
import android.database.Cursor;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.Variable;
import com.obrolio.storage.StorageManager;

import app.log.AppLogger;

public abstract class VariableStore {
    private static final String TAG = "VariableStore";

    public static void saveVariables(LayoutActivity layoutActivity) {
        // With no StorageManager instance or no variable map, nothing is written and no row is
        // touched.
        if (StorageManager.getInstance() != null && StorageManager.getInstance().getVariables() != null) {
            for (final Variable variable : StorageManager.getInstance().getVariables().values()) {
                // Checking first keeps a second row from being inserted for a variable id already
                // stored for this app and user.
                if (variableExists(layoutActivity, variable)) {
                    updateVariable(layoutActivity, variable);
                } else {
                    insertVariable(layoutActivity, variable);
                }
            }
        }
    }

    /**
     * Deletes by appId and userId, so only this user's variables for the current app are removed.
     * The result is false on every path.
     */
    public static boolean clearVariables(final LayoutActivity layoutActivity) {
        try {
            ObrolioDatabaseHelper.getInstance().getDatabase().delete("Variables", "appId=? AND userId=?", new String[]{String.valueOf(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()), String.valueOf(layoutActivity.getAgUser().getUserId())});
        } catch (Exception ex) {
            ex.printStackTrace();
            ObrolioDatabaseHelper.destroyInstance();
        }
        return false;
    }

    private static boolean variableExists(final LayoutActivity layoutActivity, final Variable variable) {
        // Any matching row counts as present. A failure also returns false, so saveVariables then
        // takes the insert path.
        try {
            final Cursor rawQuery = ObrolioDatabaseHelper.getInstance().getDatabase().rawQuery("SELECT * FROM Variables WHERE appId=? AND userId=? AND variableId=?", new String[]{String.valueOf(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()), String.valueOf(layoutActivity.getAgUser().getUserId()), String.valueOf(variable.getId())});
            if (rawQuery != null) {
                if (rawQuery.getCount() > 0) {
                    rawQuery.close();
                    return true;
                }
                rawQuery.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ObrolioDatabaseHelper.destroyInstance();
        }
        return false;
    }

    public static boolean restoreVariables(final LayoutActivity layoutActivity) {
        try {
            // All of the user's rows for the app are read and matched to live variables by using
            // variableId as the map key.
            final Cursor rawQuery = ObrolioDatabaseHelper.getInstance().getDatabase().rawQuery("SELECT * FROM Variables WHERE appId=? AND userId=?", new String[]{String.valueOf(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()), String.valueOf(layoutActivity.getAgUser().getUserId())});
            if (rawQuery != null) {
                if (rawQuery.getCount() > 0) {
                    while (rawQuery.moveToNext()) {
                        final String variableId = rawQuery.getString(rawQuery.getColumnIndex("variableId"));
                        final String value = rawQuery.getString(rawQuery.getColumnIndex("value"));
                        // A stored variableId with no matching Variable gives null here, and that
                        // row is skipped so the remaining rows are still restored.
                        final Variable variable = StorageManager.getInstance().getVariables().get(variableId);
                        if (variable == null) {
                            continue;
                        }
                        // The text is parsed by the live variable's current data type, not by a
                        // type saved with the row.
                        variable.setData(BackupManager.parseValue(variable.getDataType(), value));
                        AppLogger.log(AppLogger.LogGroup.SERVICE, VariableStore.TAG, "Variable restored: " + ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() + ", " + layoutActivity.getAgUser().getUserId() + ", " + variable.getId() + ", " + value);
                    }
                    rawQuery.close();
                    // True means at least one row was read, even if every row was skipped; no rows
                    // or a failure give false.
                    return true;
                }
                rawQuery.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ObrolioDatabaseHelper.destroyInstance();
        }
        return false;
    }

    private static long insertVariable(final LayoutActivity layoutActivity, final Variable variable)
    {
        try
        {
            final ContentValues contentValues = new ContentValues();
            contentValues.put("appId", ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
            contentValues.put("userId", layoutActivity.getAgUser().getUserId());
            // The id is stored as given, while variableExists and updateVariable compare it
            // through String.valueOf.
            contentValues.put("variableId", variable.getId());
            // A null data object is stored as SQL NULL, which the value column allows.
            contentValues.put("value", (variable.getData() == null) ? null : variable.getData().dtToJsonString());
            AppLogger.log(AppLogger.LogGroup.SERVICE, VariableStore.TAG, "Variable saved: " + ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() + ", " + layoutActivity.getAgUser().getUserId() + ", " + variable.getId() + ", " + ((variable.getData() == null) ? null : variable.getData().dtToJsonString()));
            // Returns the new row id, or -1 from SQLiteDatabase on an insert error or from the
            // catch below.
            return ObrolioDatabaseHelper.getInstance().getDatabase().insert("Variables", null, contentValues);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            ObrolioDatabaseHelper.destroyInstance();
            return -1L;
        }
    }

    /**
     * Writes the same columns as insertVariable, but to existing rows for this app, user and
     * variable id; if several rows match, all are overwritten.
     */
    private static long updateVariable(LayoutActivity layoutActivity, Variable variable) {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("appId", ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId());
            contentValues.put("userId", layoutActivity.getAgUser().getUserId());
            contentValues.put("variableId", variable.getId());
            contentValues.put("value", (variable.getData() == null) ? null : variable.getData().dtToJsonString());
            AppLogger.log(AppLogger.LogGroup.SERVICE, VariableStore.TAG, "Variable updated: " + ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId() + ", " + layoutActivity.getAgUser().getUserId() + ", " + variable.getId() + ", " + ((variable.getData() == null) ? null : variable.getData().dtToJsonString()));
            // The key columns are written again with the same values the where clause matches, so
            // only value changes. The result is the number of rows updated, or -1 after a failure.
            return ObrolioDatabaseHelper.getInstance().getDatabase().update("Variables", contentValues, "appId=? AND userId=? AND variableId=?", new String[]{String.valueOf(ObrolioLauncherApplication.getInstance().getObrolioApp().getAppId()), String.valueOf(layoutActivity.getAgUser().getUserId()), String.valueOf(variable.getId())});
        } catch (Exception ex) {
            ex.printStackTrace();
            ObrolioDatabaseHelper.destroyInstance();
            return -1L;
        }
    }
}
