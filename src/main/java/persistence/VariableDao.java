package persistence;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.storage.GnValue;

import app.database.schema.ObrolioDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The persisted variables of the apps, in the persistentVariables table of obrolio.sqlite
 * (varId, appId, type, defaultValue, value; the values as their GnValue JSON).
 */
public class VariableDao {

    public static final VariableDao INSTANCE = new VariableDao();

    private static final String TABLE = "persistentVariables";

    private VariableDao() {
    }

    private static SQLiteDatabase db() {
        return ObrolioDatabaseHelper.getInstance().getDatabase();
    }

    private static String toJson(GnValue value) {
        if (value == null) return null;
        try {
            return value.dtToJsonString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static GnValue fromJson(String json) {
        if (json == null) return null;
        try {
            return ObrolioLauncherApplication.objectMapper.readValue(json, GnValue.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static VariableRecord read(Cursor c) {
        return new VariableRecord(
                c.getString(c.getColumnIndexOrThrow("varId")),
                c.getString(c.getColumnIndexOrThrow("appId")),
                c.getString(c.getColumnIndexOrThrow("type")),
                fromJson(c.getString(c.getColumnIndexOrThrow("defaultValue"))),
                fromJson(c.getString(c.getColumnIndexOrThrow("value"))));
    }

    public List<VariableRecord> getVariables(String appId) {
        List<VariableRecord> records = new ArrayList<>();
        try (Cursor c = db().query(TABLE, null, "appId=?", new String[]{appId}, null, null, null)) {
            while (c.moveToNext()) records.add(read(c));
        }
        return records;
    }

    public VariableRecord getVariable(String key, String appId) {
        try (Cursor c = db().query(TABLE, null, "varId=? AND appId=?", new String[]{key, appId}, null, null, null)) {
            return c.moveToFirst() ? read(c) : null;
        }
    }

    public boolean hasVariable(String key, String appId) {
        return getVariable(key, appId) != null;
    }

    public void insertVariable(String key, String appId, DataType dataType, GnValue defaultValue, GnValue data) {
        ContentValues cv = new ContentValues();
        cv.put("varId", key);
        cv.put("appId", appId);
        cv.put("type", dataType.getValue());
        cv.put("defaultValue", toJson(defaultValue));
        cv.put("value", toJson(data));
        db().insert(TABLE, null, cv);
    }

    public void updateValue(String key, String appId, GnValue defaultValue, GnValue data) {
        ContentValues cv = new ContentValues();
        cv.put("defaultValue", toJson(defaultValue));
        cv.put("value", toJson(data));
        db().update(TABLE, cv, "varId=? AND appId=?", new String[]{key, appId});
    }

    public void removeVariable(String key, String appId) {
        db().delete(TABLE, "varId=? AND appId=?", new String[]{key, appId});
    }
}
