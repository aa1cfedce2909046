/*
 * Wraps an over-the-air update service that may or may not be present at runtime, looking it up
 * once when this object is first used. Through it, callers get update checks, install-permission
 * queries, APK downloads, configuration lookups and broadcast receivers. Each wrapper finds the
 * target function by name among the service's Kotlin functions and calls it with the service
 * instance as receiver, so the arguments must match that function's parameters. When the service
 * or a named function is absent, boolean queries return false, except the install-permission
 * check, which returns true, and lookups return null. The Play Store launcher at the end works
 * without the service.
 */
package com.obrolio.utils.update

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import app.log.AppLogger
import app.util2.ShortcutHelper
import com.obrolio.ObrolioLauncherApplication
import com.obrolio.entities.Apk
import com.obrolio.entities.Configuration
import kotlin.reflect.full.functions

/*
* Forwards every call by reflection to the optional DownloadOtaService object;
* when that class is not bundled, the calls do nothing and return defaults.
* */


object DownloadOtaManager {
    /**
     * Holds the resolved service singleton and stays null when the class is missing, which each
     * reflective wrapper checks first. It is public and mutable, so assigning it redirects every
     * wrapper.
     */
    var manager: Any? = null

    const val PREF_DOWNLOADED_IDS = "downloadIds"
    private val TAG = DownloadOtaManager::class.java.name


    init {
        try {
            if (manager == null) {
               // objectInstance is non-null only for a Kotlin object declaration; any other class
               // leaves manager null, so the wrappers stay inert just as when the class is
               // missing.
               val kClass = Class.forName("com.obrolio.utils.update.DownloadOtaService").kotlin
                manager = kClass.objectInstance
            }
        }catch (nc: ClassNotFoundException) {
            // Only ClassNotFoundException is caught here; this log line marks builds shipped
            // without the service.
            AppLogger.info(TAG, "OTA mechanism not included, Google.")
        }
    }

    val isOtaEnabled: Boolean
        get() {
            // Recomputed on every read by listing the root of the APK assets, independent of
            // whether the service class was found.
            val files =
                ObrolioLauncherApplication.instance.applicationContext.assets.list("")
            return files != null && files.contains("useOta.txt")
        }

    fun isRequestInstallPackagesManifestExists(context: Context): Boolean {
        if (manager == null) return false
        // The per-app permission to install unknown packages only exists from Android O, so older
        // devices get false without asking the service.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false
        }
        val kClass = manager!!::class
        val func =
            kClass.functions.firstOrNull { it.name == "isRequestInstallPackagesManifestExists" }
        return if (func != null) {
            // The cast throws if the service returns anything other than a Boolean.
            func.call(manager, context) as Boolean
        } else {
            false
        }

    }

    fun canInstallPackagesLauncherOrNotAvailable(context: Context): Boolean {
        if (manager == null) return true
        // The fallback here is true so callers can go ahead with an install when there is nothing
        // to check; on API 25, for example, this returns true before any reflection.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true
        }
        val kClass = manager!!::class
        val func =
            kClass.functions.firstOrNull { it.name == "canInstallPackagesLauncherOrNotAvailable" }
        return if (func != null) {
            func.call(manager, context) as Boolean
        } else {
            true
        }
    }

    fun checkPermissions(context: Context): Boolean {
        if (manager == null) return false
        val kClass = manager!!::class
        val func = kClass.functions.firstOrNull { it.name == "checkPermissions" }
        return if (func != null) {
            func.call(manager, context) as Boolean
        } else {
            false
        }
    }

    fun downloadApkFromObrolio(activity: Activity, uri: Uri, appId: String) {
        if (manager == null) return
        val kClass = manager!!::class
        val func = kClass.functions.firstOrNull { it.name == "downloadApkFromObrolio" }
        // With ?. a missing function means the download is skipped without any error or result.
        func?.call(manager, activity, uri, appId)
    }

    fun startUpdateDialog(context: Context) : Boolean {
        if (manager == null) return false
        val kClass = manager!!::class
        val func = kClass.functions.firstOrNull { it.name == "startUpdateDialog" }
        return if (func != null) {
            func.call(manager, context) as Boolean
        } else {
            false
        }
    }

    fun check(context: Context) {
        if (manager == null) return
        val kClass = manager!!::class
        val func = kClass.functions.firstOrNull { it.name == "check" }
        func?.call(manager, context)
    }

    fun getApkInfo(): Apk? {
        if (manager == null) return null
        val kClass = manager!!::class
        val func = kClass.functions.firstOrNull { it.name == "getApkInfo" }

        return if (func != null) {
            func.call(manager) as Apk?
        } else {
            null
        }
    }

    fun getConfigurationAll(): Configuration? {
        if (manager == null) return null
        val kClass = manager!!::class
        val func = kClass.functions.firstOrNull { it.name == "getConfigurationAll" }

        return if (func != null) {
            func.call(manager) as Configuration?
        } else {
            null
        }
    }

    fun getConfigurationInfo(appId: String): Apk? {
        if (manager == null) return null
        val kClass = manager!!::class
        val func = kClass.functions.firstOrNull { it.name == "getConfigurationInfo" }

        return if (func != null) {
            func.call(manager, appId) as Apk?
        } else {
            null
        }
    }

    fun getApkUrl(): String? {
        if (manager == null) return null
        val kClass = manager!!::class
        val func = kClass.functions.firstOrNull { it.name == "getApkUrl" }

        return if (func != null) {
            return func.call(manager) as String?
        } else {
            null
        }
    }

    fun getDownloadCompleteReceiver(): BroadcastReceiver? {
        if (manager == null) return null
        val kClass = manager!!::class
        val func = kClass.functions.firstOrNull { it.name == "getDownloadCompleteReceiver" }

        return if (func != null) {
            // The non-null cast makes a null receiver from the service throw instead of reaching
            // the caller, even though the return type allows null.
            return func.call(manager) as BroadcastReceiver
        } else {
            null
        }
    }

    fun getInstallationCompleteReceiver(): BroadcastReceiver? {
        if (manager == null) return null
        val kClass = manager!!::class
        val func = kClass.functions.firstOrNull { it.name == "getInstallationCompleteReceiver" }

        return if (func != null) {
            return func.call(manager) as BroadcastReceiver
        } else {
            null
        }
    }

    fun registerDownloadCompleteReceiver(
        context: Context,
        listener: UpdateStatesListener?
    ): BroadcastReceiver? {
        if (manager == null) return null
        val kClass = manager!!::class
        val func = kClass.functions.firstOrNull { it.name == "registerDownloadCompleteReceiver" }

        return if (func != null) {
            // The listener may be null and is passed through unchanged.
            return func.call(manager, context, listener) as BroadcastReceiver
        } else {
            null
        }
    }

    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    fun setApkUpdateStatesListener(updateStatesListener: UpdateStatesListener?) {
        if (manager == null) return
        // Unlike the other wrappers, this writes a JVM field instead of calling a function, so a
        // service without an apkUpdateStatesListener field throws NoSuchFieldException as declared
        // above.
        val declaredField = manager!!.javaClass.getDeclaredField("apkUpdateStatesListener")
        // Access checks are lifted so that a private field can be written.
        declaredField.isAccessible = true
        declaredField.set(manager, updateStatesListener)
    }

    fun checkAndStoreOTARepoUsed(context: Context) {
        if (manager == null) return
        val kClass = manager!!::class
        val func = kClass.functions.firstOrNull { it.name == "checkAndStoreOTARepoUsed" }
        func?.call(manager, context)
    }

    /**
     * Needs no OTA service, so it works in every build.
     */
    fun startGooglePlayStoreInstaller(context: Context, appId: String) {
        try {
            val appPackage: String = ShortcutHelper.toAppPackage(appId)
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$appPackage")
                )
            )
        } catch (e: ActivityNotFoundException) { // if there is no Google Play on device
            // The web fallback repeats the conversion; if nothing handles this intent either, the
            // second startActivity throws out of the method.
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + ShortcutHelper.toAppPackage(
                        appId
                    ))
                )
            )
        }
    }

}
