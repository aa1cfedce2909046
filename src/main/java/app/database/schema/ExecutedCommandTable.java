/*
 * Creates the executedCommands table and migrates it according to the old schema version.
 */
package app.database.schema;

import android.database.sqlite.SQLiteDatabase;

public abstract class ExecutedCommandTable {
    public static void createTable(SQLiteDatabase db) {
        db.execSQL("create table executedCommands (id INTEGER PRIMARY KEY AUTOINCREMENT, executionDate datetime NOT NULL, documentId TEXT NOT NULL, revisionId TEXT NOT NULL);");
    }

    /**
     * Old versions 1 and 2 create the table and then fall into the drop and recreate below, ending
     * with a fresh empty table. Version 11 drops and recreates it, discarding stored rows. Any
     * other version leaves the table unchanged.
     */
    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion == 1 || oldVersion == 2) {
            db.execSQL("create table executedCommands (id INTEGER PRIMARY KEY AUTOINCREMENT, executionDate datetime NOT NULL, documentId TEXT NOT NULL, revisionId TEXT NOT NULL);");
        } else if (oldVersion != 11) {
            return;
        }

        db.execSQL("drop table executedCommands;");
        db.execSQL("create table executedCommands (id INTEGER PRIMARY KEY AUTOINCREMENT, executionDate datetime NOT NULL, documentId TEXT NOT NULL, revisionId TEXT NOT NULL);");
    }

}
