/*
 * Creates the persistentVariables table, which stores each variable as text keyed by varId and
 * appId, either on first creation or when upgrading from an older schema version. Both paths issue
 * the same create statement.
 */
package app.database.schema

import android.database.sqlite.SQLiteDatabase

internal object PersistentVariablesSchema {

    @JvmStatic
    fun createPersistentVariablesTable(db: SQLiteDatabase) {
        db.execSQL("create table persistentVariables\n" +
                "                                                (varId TEXT NOT NULL,\n" +
                "                                                appId TEXT NOT NULL,\n" +
                "                                                type TEXT NOT NULL,\n" +
                "                                                defaultValue TEXT,\n" +
                "                                                value TEXT);")
    }

    @JvmStatic
    fun upgradePersistentVariablesTable(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Only oldVersion decides here, and newVersion is not read. An old version of 1 through 10
        // gets the table created, while any other value, such as 11, leaves the database
        // untouched.
        when (oldVersion) {
            1, 2, 3, 4, 5, 6, 7, 8, 9, 10-> {
                db.execSQL("create table persistentVariables\n" +
                        "                                                (varId TEXT NOT NULL,\n" +
                        "                                                appId TEXT NOT NULL,\n" +
                        "                                                type TEXT NOT NULL,\n" +
                        "                                                defaultValue TEXT,\n" +
                        "                                                value TEXT);")
            }
        }
    }
}
