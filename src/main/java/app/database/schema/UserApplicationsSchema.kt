/*
 * Defines the userApplications table, which pairs an integer user id with an application name and
 * an isApk flag. It upgrades older databases by running an array of version steps in index order.
 * upgrade starts at the index equal to oldVersion and passes that same oldVersion to every step it
 * calls. Only the version 9 step changes the schema, by adding the isApk column.
 */
package app.database.schema

import android.database.sqlite.SQLiteDatabase
import kotlin.reflect.KFunction2

/**
 * Matches the step signature of database plus oldVersion, so steps can be stored as function
 * references in upgradePath.
 */
private typealias UpgradeStep = KFunction2<SQLiteDatabase, Int, Unit> // database, oldVersion

internal object UserApplicationsSchema {

    @JvmStatic
    fun createUserApplicationsTable(database: SQLiteDatabase) {
        database.execSQL("create table userApplications\n" +
                "                                                (userId INTEGER NOT NULL,\n" +
                "                                                applicationName text not NULL,\n" +
                "                                                isApk INTEGER NOT NULL DEFAULT 0);")// 0 - was not an APK
    }

    /**
    Upgradepath: oldVersion to newVersion:
     Each upgrade step also applies the previous steps.
     */
    @JvmStatic
    fun upgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // The range stops at upgradePath.size minus 2, which is index 9, so applyUndefinedUpgrade
        // at index 10 is not run. For example, oldVersion 8 runs V8 and then V9, which adds isApk
        // once, while oldVersion 10 or higher runs nothing.
        for (version in oldVersion until (upgradePath.size-1)) { // apply newer versions.
            upgradePath[version](database, oldVersion)
        }
    }

    //region Upgradepath
    private val upgradePath: Array<UpgradeStep> = arrayOf(
            UserApplicationsSchema::applyUpgradeV0,// Start
            UserApplicationsSchema::applyUpgradeV1,
            UserApplicationsSchema::applyUpgradeV2,
            UserApplicationsSchema::applyUpgradeV3,
            UserApplicationsSchema::applyUpgradeV4,
            UserApplicationsSchema::applyUpgradeV5,
            UserApplicationsSchema::applyUpgradeV6,
            UserApplicationsSchema::applyUpgradeV7,
            UserApplicationsSchema::applyUpgradeV8,
            UserApplicationsSchema::applyUpgradeV9,
            UserApplicationsSchema::applyUndefinedUpgrade
    )
    //endregion

    //region Database upgrades
    private fun applyUpgradeV0(database: SQLiteDatabase, oldVersion: Int) {
    }
    // Each step up to V8 only delegates to the one before it and ends in the empty V0, so none of
    // them changes the schema.
    private fun applyUpgradeV1(database: SQLiteDatabase, oldVersion: Int) = applyUpgradeV0(database, oldVersion)
    private fun applyUpgradeV2(database: SQLiteDatabase, oldVersion: Int) = applyUpgradeV1(database, oldVersion)
    private fun applyUpgradeV3(database: SQLiteDatabase, oldVersion: Int) = applyUpgradeV2(database, oldVersion)
    private fun applyUpgradeV4(database: SQLiteDatabase, oldVersion: Int) = applyUpgradeV3(database, oldVersion)
    private fun applyUpgradeV5(database: SQLiteDatabase, oldVersion: Int) = applyUpgradeV4(database, oldVersion)
    private fun applyUpgradeV6(database: SQLiteDatabase, oldVersion: Int) = applyUpgradeV5(database, oldVersion)
    private fun applyUpgradeV7(database: SQLiteDatabase, oldVersion: Int) = applyUpgradeV6(database, oldVersion)
    private fun applyUpgradeV8(database: SQLiteDatabase, oldVersion: Int) = applyUpgradeV7(database, oldVersion)
    private fun applyUpgradeV9(database: SQLiteDatabase, oldVersion: Int) {
        applyUpgradeV8(database, oldVersion)
        // The ALTER fails when isApk already exists, for example on a table made by
        // createUserApplicationsTable. The error is printed and the upgrade carries on.
        try {
            database.execSQL(ADD_IS_APK_COLUMN_SQL)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun applyUndefinedUpgrade(database: SQLiteDatabase, oldVersion: Int) {}
    //endregion

    private val ADD_IS_APK_COLUMN_SQL = "ALTER TABLE userApplications ADD COLUMN isApk INTEGER NOT null default 0;"
}
