/*
 * Keeps one lazily created SQLiteOpenHelper for obrolio.sqlite, with creation and teardown
 * synchronized on the class. onCreate builds every table by calling each schema class in a fixed
 * order, and onUpgrade passes the same version pair to each of them. Callers that hit a database
 * error call destroyInstance, so the next getInstance builds a fresh helper.
 */
package app.database.schema;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obrolio.ObrolioLauncherApplication;

import app.log.AppLogger;

/**
 * A single process-wide helper for obrolio.sqlite. Schema creation and upgrades are handed to each
 * table's own class.
 */
public class ObrolioDatabaseHelper extends SQLiteOpenHelper {

    private static final String DBNAME = "obrolio.sqlite";

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, with the stored
     * version as oldVersion.
     */
    private static final int VERSION = 12;

    private static ObrolioDatabaseHelper instance;

    private static final String logTag = ObrolioDatabaseHelper.class.getName();

    public static synchronized void destroyInstance()
    {
        AppLogger.log(AppLogger.LogGroup.DATABASE, logTag, "Destroying instance of database: " + DBNAME);

        if (instance != null) {
            // getDatabase calls getWritableDatabase, which opens the database if needed, so
            // destroying a helper that never opened it first opens it and then closes it.
            instance.getDatabase().close();
            instance = null;
        }
    }

    public static synchronized ObrolioDatabaseHelper getInstance() {

        if (instance == null) {

            AppLogger.log(AppLogger.LogGroup.DATABASE, logTag, "Creating instance of database: " + DBNAME);

            // ObrolioLauncherApplication.activeInstance must be set before the first call, or this
            // line throws.
            instance = new ObrolioDatabaseHelper(ObrolioLauncherApplication.activeInstance.getApplicationContext());
        }

        return instance;
    }

    public SQLiteDatabase getDatabase() {
        // Reads from this object, so a helper already obtained stays usable after destroyInstance.
        return getWritableDatabase();
    }

    private ObrolioDatabaseHelper(Context context) {
        super(context, DBNAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        AppLogger.log(AppLogger.LogGroup.DATABASE, logTag, "Assigning database instance to using services: " + DBNAME);

        DatabaseSchema.createSchema(db);
        UserApplicationsSchema.createUserApplicationsTable(db);
        ExecutedCommandTable.createTable(db);
        OfflineEmailTable.createTable(db);
        SchemaTables.createTables(db);
        NetworkStatusTable.createTable(db);
        PersistentVariablesSchema.createPersistentVariablesTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each schema class receives one call with the whole range and must pick its own steps.
        // For example, an upgrade from version 9 calls each of them once with (9, 12), not once
        // per version.
        DatabaseSchema.upgradeSchema(db, oldVersion, newVersion);
        UserApplicationsSchema.upgrade(db, oldVersion, newVersion);
        ExecutedCommandTable.upgradeTable(db, oldVersion, newVersion);
        OfflineEmailTable.upgradeTable(db, oldVersion, newVersion);
        SchemaTables.upgradeTables(db, oldVersion, newVersion);
        NetworkStatusTable.upgradeTable(db, oldVersion, newVersion);
        PersistentVariablesSchema.upgradePersistentVariablesTable(db, oldVersion, newVersion);
    }
}
