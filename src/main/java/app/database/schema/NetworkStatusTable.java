package app.database.schema;

import android.database.sqlite.SQLiteDatabase;

public abstract class NetworkStatusTable {
    public static void createTable(SQLiteDatabase db) {
        String query = "create table networkStatus(id INTEGER PRIMARY KEY AUTOINCREMENT,eventTime INTEGER NOT NULL,eventType  TEXT,connectionDetails TEXT,connectionStatus TEXT);";
        db.execSQL(query);
    }

    /**
     * An upgrade from version 7 or older creates this table. A later old version already has it.
     */
    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion <= 7) {
            db.execSQL("create table networkStatus(id INTEGER PRIMARY KEY AUTOINCREMENT,eventTime INTEGER NOT NULL,eventType  TEXT,connectionDetails TEXT,connectionStatus TEXT);");
        }
    }
}
