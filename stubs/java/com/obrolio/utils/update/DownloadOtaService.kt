package com.obrolio.utils.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.log.AppLogger
import app.storage.AppDirectories
import app.util2.PreferenceUtils
import app.util2.XmlResourceParser
import com.fasterxml.jackson.databind.ObjectMapper
import com.obrolio.ObrolioLauncherApplication
import com.obrolio.entities.Apk
import com.obrolio.entities.Configuration
import com.obrolio.entities.Properties
import launcher.LauncherUrls
import okhttp3.Request
import org.json.JSONObject

/**
 * STAND-IN for the optional OTA module (com.obrolio.utils.update.DownloadOtaService), which is not
 * part of this code base. DownloadOtaManager finds it by name and calls it by reflection. This
 * replacement asks the server stand-in's OTA check (GET <backend>/ota/check?appId=&version=) for
 * every deployed app; it answers the configuration of an app (getConfigurationInfo:
 * its latest version and APK name, from the OTA check) and of the repository (getConfigurationAll, from
 * GET <backend>/ota/configuration: the store its APKs install from); it downloads and installs nothing.
 */
object DownloadOtaService {
    private val TAG = DownloadOtaService::class.java.name
    const val PREF_OTA_REPO = "PREF_KEY_OTA_REPO"

    /** Set through DownloadOtaManager.setApkUpdateStatesListener / registerDownloadCompleteReceiver. */
    private var apkUpdateStatesListener: UpdateStatesListener? = null

    private fun otaBase(): String = LauncherUrls.getMyConfig("").getUrl() + "ota/"

    fun checkAndStoreOTARepoUsed(context: Context) {
        PreferenceUtils.putString(PREF_OTA_REPO, otaBase())
    }

    fun canInstallPackagesLauncherOrNotAvailable(context: Context): Boolean = true

    fun checkPermissions(context: Context): Boolean = true

    /** Asks the OTA check for each deployed app with its installed app_version. */
    fun check(context: Context) {
        for (appId in AppDirectories.listAppIds) {
            getConfigurationInfo(appId)
        }
    }

    /**
     * What the repository knows of the app now: the OTA check's answer at its installed app_version
     * ("0" when it is not deployed), its latest version and, for an APK app, the name of its APK in
     * the repository. Null when the check fails (an app the repository does not know: 404).
     */
    fun getConfigurationInfo(appId: String): Apk? {
        val common = AppDirectories.getSettingsFolder(com.obrolio.entities.ObrolioApp(appId)).childFile("common.xml")
        val installed = if (common.exists()) XmlResourceParser.readStringResourceFromFile(common, "app_version") ?: "0" else "0"
        return fetch("check?appId=" + appId + "&version=" + installed, "OTA check $appId") { body ->
            val json = JSONObject(body)
            val apk = Apk()
            apk.applicationId = appId
            if (json.optBoolean("apk")) apk.apkName = json.getString("apkName")
            apk.properties = Properties().apply { version = json.optString("latestVersion") }
            AppLogger.log(AppLogger.LogGroup.SERVICE, TAG, "OTA check $appId $installed: latest "
                    + json.optString("latestVersion") + ", update " + json.optBoolean("updateAvailable"))
            apk
        }
    }

    /** The repository's configuration (GET <backend>/ota/configuration): the store its APKs install from and its URL. */
    fun getConfigurationAll(): Configuration? =
        fetch("configuration", "OTA configuration") { ObjectMapper().readValue(it, Configuration::class.java) }

    /** GET <backend>/ota/<path>, its body read by parse; null (logged under what) when it fails. */
    private fun <T> fetch(path: String, what: String, parse: (String) -> T): T? {
        try {
            val request = Request.Builder().url(otaBase() + path).build()
            ObrolioLauncherApplication.httpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) return parse(response.body!!.string())
                AppLogger.log(AppLogger.LogGroup.SERVICE, TAG, "$what: HTTP ${response.code}")
            }
        } catch (e: Exception) {
            AppLogger.log(AppLogger.LogGroup.SERVICE, TAG, "$what failed: $e")
        }
        return null
    }

    fun registerDownloadCompleteReceiver(context: Context, listener: UpdateStatesListener?): BroadcastReceiver {
        apkUpdateStatesListener = listener
        return object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                apkUpdateStatesListener?.onInstallStart()
            }
        }
    }
}
