/*
 * Converts stored secrets, once, from the CryptoUtils format to the CryptoHelper format on SDK O
 * and above. A preference flag stops the conversion from running again. It then rewrites the
 * stored NFC login preference. After that it reads every users row and userApplications row,
 * decrypts the values with CryptoUtils, and writes them back: user rows through
 * UserRepository.updateUser, and application rows through a direct update. All rows are loaded
 * into lists and their cursors are closed before any write begins.
 */
package app.security

import android.content.ContentValues
import android.database.Cursor
import android.os.Build
import app.database.schema.ObrolioDatabaseHelper
import app.database.schema.UserApplicationTable.UserApplication
import app.database.schema.UserRepository
import app.database.schema.UserSession
import app.util2.PreferenceUtils
import app.util2.ShortcutHelper

object UserMigrator {
    fun migrateEncryption() {
        // Below O, CryptoHelper itself still uses CryptoUtils, so there is nothing to convert.
        if (ShortcutHelper.isSdkBelow(Build.VERSION_CODES.O)) {
            return
        }

        if (PreferenceUtils.hasKeyWithPrefix("PREF_KEY_MIGRATE_ENC")) {
            return
        }
        // The flag is set before any work is done, so if a later step throws, the migration is not
        // tried again on the next call.
        PreferenceUtils.putBoolean("PREF_KEY_MIGRATE_ENC", true)
        val loginNfc = CryptoUtils.decrypt(
            PreferenceUtils.getString("PREF_KEY_LOGIN_NFC", null)
        )
        if (loginNfc != null) {
            val decryptedNfc = CryptoUtils.decrypt(
                PreferenceUtils.getString("PREF_KEY_LOGIN_NFC", null)
            )
            PreferenceUtils.putString(
                "PREF_KEY_LOGIN_NFC",
                decryptedNfc?.let { CryptoHelper.encrypt(it).toString() }
            )
        }

        for(user in loadUsers()) {
            UserRepository.updateUser(
                user.userId,
                user.userName,
                user.password,
                user.token,
                user.email,
                user.userJson
            )
        }
        for(userApplication in loadUserApplications()) {
            val contentValues = ContentValues().apply {
                put("userId", userApplication.userId)
                // Only applicationName is re-encrypted with CryptoHelper; userId and isApk are
                // copied back unchanged.
                put("applicationName", CryptoHelper.encrypt(userApplication.applicationName))
                put("isApk", userApplication.isApk)
            }

            ObrolioDatabaseHelper.getInstance().database.update(
                "userApplications",
                contentValues,
                "userId = ? AND applicationName = ?",
                arrayOf(userApplication.userId.toString(), CryptoUtils.encrypt(userApplication.applicationName))
            )
        }
    }

    private fun loadUsers(): MutableList<UserSession> {
        val userList = mutableListOf<UserSession>()
        val cursor = ObrolioDatabaseHelper.getInstance().database.rawQuery("SELECT * FROM users", null)
        // If reading fails partway, the exception is logged, the database helper instance is
        // destroyed, and the rows read so far are still returned.
        if(cursor != null) {
            try {
                try {
                    while(cursor.moveToNext()) {
                        userList.add(readUser(cursor))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    ObrolioDatabaseHelper.destroyInstance()
                }
            } catch (e: Throwable) {
                cursor.close()
                throw e
            }
        }
        cursor.close()
        return userList
    }

    private fun loadUserApplications(): List<UserApplication> {
        val applications = mutableListOf<UserApplication>()
        val cursor = ObrolioDatabaseHelper.getInstance().database.rawQuery("SELECT * FROM userApplications ", null)
        // Same handling as loadUsers: a failure keeps the rows read so far, and finally always
        // closes the cursor.
        try {
            while (cursor.moveToNext()) {
                applications.add(readUserApplication(cursor))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            ObrolioDatabaseHelper.destroyInstance()
        } finally {
            cursor.close()
        }
        return applications
    }

    private fun readUserApplication(cursor: Cursor): UserApplication {
        return UserApplication(
            cursor.getInt(cursor.getColumnIndex("userId")),
            CryptoUtils.decrypt(cursor.getString(cursor.getColumnIndex("applicationName"))),
            cursor.getInt(cursor.getColumnIndex("isApk"))
        )
    }

    private fun readUser(cursor: Cursor): UserSession {
        val user = UserSession()

        user.userId = cursor.getString(cursor.getColumnIndex("userId"))
        // Every column except userId is decrypted with CryptoUtils. The columns p, n, agUser and
        // ssoUser fill password, token, userJson and email.
        user.userName = CryptoUtils.decrypt(cursor.getString(cursor.getColumnIndex("userName")))
        user.password = CryptoUtils.decrypt(cursor.getString(cursor.getColumnIndex("p")))
        user.token = CryptoUtils.decrypt(cursor.getString(cursor.getColumnIndex("n")))
        user.userJson = CryptoUtils.decrypt(cursor.getString(cursor.getColumnIndex("agUser")))
        user.email = CryptoUtils.decrypt(cursor.getString(cursor.getColumnIndex("ssoUser")))

        return user
    }
}
