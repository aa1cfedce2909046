/*
 * Maps each kind of launcher data to a folder. Internal storage holds the apps tree, with one
 * folder per app id containing layout, settings, values, assets, control, database and drawable
 * folders. The external cache holds per-app user data such as photos, audio and video, and
 * external files hold debug output. Most getters build a new StorageFolder on each read and create
 * nothing on disk; only photoFolder and heapDumpsFolder make their folder. The base paths are read
 * once, when the object is first used, so the application instance must exist by then.
 */
package app.storage

import app.util2.DeviceInfo
import com.obrolio.ObrolioLauncherApplication
import com.obrolio.entities.ObrolioApp
import java.io.File

object AppDirectories {

    private val databasesPath = ObrolioLauncherApplication.getInstance().applicationInfo.dataDir + "/databases"
    private val filesPath = ObrolioLauncherApplication.getInstance().filesDir.absolutePath
    /**
     * filesPath and baseFolderPath hold the same internal files path, so couchDbFolder and
     * baseFolder name one folder, and appsFolder sits inside it.
     */
    private val baseFolderPath = ObrolioLauncherApplication.getInstance().filesDir.absolutePath
    /**
     * Null when external storage is unavailable; every getter built on it then throws
     * RuntimeException instead of returning a path.
     */
    private val externalCachePath = ObrolioLauncherApplication.getInstance().externalCacheDir?.absolutePath
    private val externalFilesPath = ObrolioLauncherApplication.getInstance().getExternalFilesDir(null)?.absolutePath

    private val externalCacheAppsFolder: StorageFolder
        get() = externalCacheFolder.childFolder("apps")

    private val externalCacheFolder: StorageFolder
        get() = if (externalCachePath != null) StorageFolder(externalCachePath) else throw RuntimeException("external cache folder does not exist")

    private val externalFilesFolder: StorageFolder
        get() = if (externalFilesPath != null) StorageFolder(externalFilesPath) else throw RuntimeException("external files folder does not exist")

    val videoFolder: StorageFolder
        get() = userDataFolder.childFolder("video")

    val couchDbFolder: StorageFolder
        get() = StorageFolder(filesPath)

    /**
     * Names of every entry directly under appsFolder, folders and files alike; an empty list when
     * the folder is missing or can't be listed.
     */
    val listAppIds: List<String>
        get() = appsFolder.listFiles()?.map { it.name }
            ?: ArrayList()

    val databasesFolder: StorageFolder
        get() = StorageFolder(
            databasesPath
        )

    val layoutFolder: StorageFolder
        get() = currentAppFolder.childFolder("layout")

    fun getLayoutFolder(obrolioApp: ObrolioApp): StorageFolder {
        return getAppFolder(obrolioApp).childFolder("layout")
    }

    val settingsFolder: StorageFolder
        get() = currentAppFolder.childFolder("settings")

    fun getSettingsFolder(obrolioApp: ObrolioApp): StorageFolder {
        return getAppFolder(obrolioApp).childFolder("settings")
    }

    /**
     * A non-null lang becomes a suffix: "fr" gives "values-fr" and null gives "values".
     */
    fun getValuesFolder(obrolioApp: ObrolioApp, lang: String?): StorageFolder {
        val suffix = if (lang != null) "-$lang" else ""
        return getAppFolder(obrolioApp).childFolder("values$suffix")
    }

    fun getValuesFolder(lang: String?): StorageFolder {
        // Unlike the overload taking a ObrolioApp, "de" counts as the default here: null or "de"
        // gives "values", and "en" gives "values-en".
        val suffix = if (lang != null && lang != "de") "-$lang" else ""
        return currentAppFolder.childFolder("values$suffix")
    }

    /**
     * Reads currentApp on every access, so this and every getter without an app argument follow a
     * change of current app.
     */
    val currentAppFolder: StorageFolder
        get() = appsFolder.childFolder(ObrolioLauncherApplication.getInstance().currentApp.appId)

    fun getAppFolder(obrolioApp: ObrolioApp): StorageFolder {
        return appsFolder.childFolder(obrolioApp.appId)
    }

    val appsFolder: StorageFolder
        get() {
            return StorageFolder(baseFolderPath).childFolder("apps")
        }

    val assetsFolder: StorageFolder
        get() = currentAppFolder.childFolder("assets")

    fun getAssetsFolder(obrolioApp: ObrolioApp): StorageFolder {
        return getAppFolder(obrolioApp).childFolder("assets")
    }

    val baseFolder: StorageFolder
        get() = StorageFolder(baseFolderPath)

    /**
     * Lies directly in the internal files folder, beside apps rather than under any one app.
     */
    val tmpFolder: StorageFolder
        get() = StorageFolder(baseFolderPath).childFolder("\$tmp")

    val controlFolder: StorageFolder
        get() = currentAppFolder.childFolder("control")

    fun getControlFolder(obrolioApp: ObrolioApp): StorageFolder {
        return getAppFolder(obrolioApp).childFolder("control")
    }

    val databaseFolder: StorageFolder
        get() = currentAppFolder.childFolder("database")

    fun getDatabaseFolder(obrolioApp: ObrolioApp): StorageFolder {
        return getAppFolder(obrolioApp).childFolder("database")
    }

    fun getDrawableFolder(obrolioApp: ObrolioApp, densityQualifier: DeviceInfo.DensityBucket): StorageFolder {
        // The folder name is "drawable-" followed by the bucket's value string.
        return getAppFolder(obrolioApp).childFolder("drawable-" + densityQualifier.value)
    }

    /**
     * Throws when the external cache path is null, as do all folders built on it: userData,
     * attachments, audio, video, photo, signature, command and misc.
     */
    val externalCacheAppFolder: StorageFolder
        get() = externalCacheAppsFolder.childFolder(ObrolioLauncherApplication.getInstance().currentApp.appId)

    val attachmentsFolder: StorageFolder
        get() = userDataFolder.childFolder("attachments")

    val audioFolder: StorageFolder
        get() = userDataFolder.childFolder("audio")

    val commandFolder: StorageFolder
        get() = externalCacheFolder.childFolder("command")

    val crashReportsFolder: StorageFolder
        get() = debugFolder.childFolder("crashReports")

    /**
     * Throws when the external files path is null; crashReportsFolder and heapDumpsFolder inherit
     * this.
     */
    val debugFolder: StorageFolder
        get() = externalFilesFolder.childFolder("debug")

    val heapDumpsFolder: StorageFolder
        get() {
            // Created on first access because createSubfolder calls mkdirs, which also makes
            // missing parents; crashReportsFolder is only named, not created.
            if (!debugFolder.childFolder("heapdumps").exists()) {
                debugFolder.createSubfolder("heapdumps")
            }
            return debugFolder.childFolder("heapdumps")
        }

    val miscFolder: StorageFolder
        get() = externalCacheFolder.childFolder("misc")

    val photoFolder: StorageFolder
        get() {
            // Made here together with any missing parents up to userData; the sibling user-data
            // folders may not exist yet when returned.
            if (!userDataFolder.childFolder("photo").exists()) {
                userDataFolder.createSubfolder("photo")
            }
            return userDataFolder.childFolder("photo")
        }

    val signatureFolder: StorageFolder
        get() = userDataFolder.childFolder("signature")

    /**
     * Sits under the current app's id in the external cache, keeping each app's user data apart.
     */
    val userDataFolder: StorageFolder
        get() = externalCacheAppFolder.childFolder("userData")
}
