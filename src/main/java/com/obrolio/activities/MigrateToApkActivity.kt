/*
 * Shows one title and one button that lead the user to install an app as its own package, either
 * through a store page or through an OTA download. onCreate reads the "isAppStoreGoogle" and
 * "appId" extras and binds the two views. It then calls setupGoogleView or setupOtaView, which
 * fill the title from a format string that contains the app's name and wire the button's click
 * handler. In the OTA flow, a click registers one download-complete receiver and starts a check,
 * and DownloadStateListener then relabels the same button as the work moves on. onResume closes
 * the screen once the package is installed, and onDestroy unregisters the receiver if one was
 * registered.
 */
package com.obrolio.activities

import android.content.BroadcastReceiver
import android.os.Bundle
import android.view.View
import android.view.Window
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import app.log.AppLogger
import app.resources.cache.ResourceManager
import app.util2.ShortcutHelper
import com.obrolio.ObrolioLauncherApplication
import com.obrolio.R
import com.obrolio.entities.ObrolioApp
import com.obrolio.storage.StorageManager
import com.obrolio.utils.update.DownloadOtaManager
import com.obrolio.utils.update.UpdateStatesListener
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import org.apache.commons.lang3.StringEscapeUtils

/**
 * Asks the user to install an app as its own APK, either from the Google store or by an OTA
 * download, and closes once that app is installed.
 */
class MigrateToApkActivity : AppCompatActivity() {
    companion object {
        /**
         * Fully qualified class name, used as the log tag.
         */
        private val TAG: String = MigrateToApkActivity::class.java.name
    }

    private var titleText: MaterialTextView? = null
    private var actionButton: MaterialButton? = null
    /**
     * Created on the first OTA click that passes the permission check, reused by later clicks, and
     * unregistered in onDestroy.
     */
    private var downloadReceiver: BroadcastReceiver? = null
    /**
     * Set from the "appId" extra in onCreate and left null when the extra is absent; the OTA click
     * then skips the check.
     */
    private var appId: String? = null
    /**
     * The "isAppStoreGoogle" extra also defaults to true, so a missing extra picks the store flow.
     */
    private var useGoogleStore = true

    private fun setupOtaView() {
        // If looking up or formatting either string throws, the exception is only printed and the
        // title stays empty, so the view shows no text.
        var title = ""
        try {
            // The app's own appName string, loaded for ObrolioApp(appId), fills the template's
            // format specifier.
            title = String.format(
                ResourceManager.getInstance().getStringForApp("@string/\$migrateToApkTitleOta"),
                ResourceManager.getInstance().loadString(
                    ObrolioApp(appId),
                    "@string/appName"
                )
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Java escape sequences in the resource text, such as a literal backslash-n, become real
        // characters before the HTML parse.
        title = StringEscapeUtils.unescapeJava(title)
        // Flag 0 is HtmlCompat's legacy mode, so markup in the template is rendered as styled
        // text.
        titleText?.text = HtmlCompat.fromHtml(title, 0)

        val buttonLabel =
            ResourceManager.getInstance().getStringForApp("@string/\$migrateToApkButtonStart")
        actionButton?.text = buttonLabel

        // The activity is passed explicitly so that the handler reads its appId and registers the
        // receiver on it.
        actionButton?.setOnClickListener { view -> onOtaButtonClick(this@MigrateToApkActivity, view) }
    }

    private fun onOtaButtonClick(activity: MigrateToApkActivity, view: View) {
        // The listener keeps the clicked view, so its callbacks relabel this same button.
        val downloadStateListener = DownloadStateListener(activity, view)
        // When checkPermissions returns false, this click does nothing more.
        if (DownloadOtaManager.checkPermissions(activity)) {
            // Only the first listener is registered; listeners built on later clicks are dropped,
            // which keeps one receiver per activity.
            if (downloadReceiver == null) {
                downloadReceiver =
                    DownloadOtaManager.registerDownloadCompleteReceiver(
                        activity,
                        downloadStateListener
                    )
            }

            val appId = activity.appId
            if (appId != null) {
                AppLogger.log(
                    AppLogger.LogGroup.EXCEPTION, TAG,
                    "Starting app download check for $appId"
                )
                // The cast relies on the clicked view being the MaterialButton wired in
                // setupOtaView.
                val btn = view as MaterialButton
                btn.text = ResourceManager.getInstance()
                    .getStringForApp("@string/\$migrateToApkButtonChecking")
                // The button shows the "checking" label before the check starts; later labels come
                // from DownloadStateListener.
                DownloadOtaManager.check(activity)
            }
        }
    }

    /**
     * Each callback posts its text change through runOnUiThread, so the button is touched on the
     * main thread whichever thread calls it.
     */
    private class DownloadStateListener(private val activity: MigrateToApkActivity, private val view: View) :
        UpdateStatesListener {
        private fun setDownloadingText(view: View) {
            val btn = view as MaterialButton
            btn.text = ResourceManager.getInstance()
                .getStringForApp("@string/\$migrateToApkButtonDownloading")
        }

        private fun setInstallingText(view: View) {
            val btn = view as MaterialButton
            btn.text = ResourceManager.getInstance()
                .getStringForApp("@string/\$migrateToApkButtonInstalling")
        }

        override fun onDownloadStart() {
            activity.runOnUiThread { setDownloadingText(view) }
        }

        override fun onInstallStart() {
            activity.runOnUiThread { setInstallingText(view) }
        }
    }

    /**
     * Mirrors setupOtaView with the Google title template and the "proceed" label.
     */
    private fun setupGoogleView() {
        var title = ""
        try {
            title = String.format(
                ResourceManager.getInstance().getStringForApp("@string/\$migrateToApkTitleGoogle"),
                ResourceManager.getInstance().loadString(
                    ObrolioApp(appId),
                    "@string/appName"
                )
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        title = StringEscapeUtils.unescapeJava(title)
        titleText?.text = HtmlCompat.fromHtml(title, 0)

        val buttonLabel =
            ResourceManager.getInstance().getStringForApp("@string/\$migrateToApkButtonProceed")
        actionButton?.text = buttonLabel

        actionButton?.setOnClickListener { view -> onGoogleButtonClick(this@MigrateToApkActivity, view) }
    }

    /**
     * Opens the google play page
     */
    private fun onGoogleButtonClick(activity: MigrateToApkActivity, view: View) {
        // The store page is addressed by the "com.obrolio." prefix followed by appId.
        ShortcutHelper.openMarketPage(activity, "com.obrolio." + activity.appId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // requestWindowFeature must run before setContentView, because Android rejects feature
        // requests once content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val actionBar = supportActionBar
        actionBar?.hide()

        setContentView(R.layout.migrate_to_apk)

        // Storage is set up or attached to this activity before the resource loads below.
        if (StorageManager.getInstance() == null) {
            StorageManager.initialize(this)
        } else {
            StorageManager.getInstance().attach(this)
        }

        val bg = ResourceManager.getInstance()
            .loadDrawable(ObrolioApp("\$defaultApp"), "@drawable/background")
        // When no background drawable is found, the window keeps its theme background.
        if (bg != null) {
            window.setBackgroundDrawable(bg.drawable)
        }

        useGoogleStore = intent.getBooleanExtra("isAppStoreGoogle", true)

        // get app id
        val appIdBundle = intent.getStringExtra("appId")
        if (appIdBundle != null) {
            appId = appIdBundle
        }

        titleText = findViewById(R.id.migrateToApkText)
        actionButton = findViewById(R.id.migrateToApkButton)

        if (useGoogleStore) {
            setupGoogleView()
        } else {
            setupOtaView()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        val receiver = downloadReceiver
        if (receiver != null) {
            // A receiver exists only if an OTA click registered one.
            unregisterReceiver(receiver)
        }
    }

    override fun onPause() {
        super.onPause()
        // The app context is cleared while paused and set again in onResume.
        ObrolioLauncherApplication.setAppContext(null)
    }

    override fun onResume() {
        super.onResume()
        ObrolioLauncherApplication.setAppContext(this)

        // The check runs on every resume, so coming back from the store or the installer closes
        // this screen once the package named by the extra is installed.
        if (ShortcutHelper.isAppInstalled(this, intent.getStringExtra("appId"))) {
            finish()
        }
    }
}
