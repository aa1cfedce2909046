/*
 * Hosts PreferencesFragment in R.id.settings and pushes nested preference screens onto the back
 * stack. The activity owns an NFC service whose scan results fill either the three public edit
 * texts or tagEditText. The edit texts are public so that the fragment and its text watchers can
 * set and clear them. onActivityResult writes the export picked by request code to the document
 * URI that the picker returns. onResume and onPause register and clear the activity as the app
 * context, and onResume also restarts NFC while a dialog is open.
 */
package com.obrolio.activities

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.nfc.options.AlertType
import app.auth.NfcActions
import app.log.AppLogger
import app.log.SystemLog
import app.service.EventListener
import app.service.EventPublisher
import app.service.ServiceResult
import app.service.ServiceResultListener
import app.storage.AppDirectories
import app.storage.FileHelper
import app.util2.FileUtils2
import app.util2.StringHelper
import com.obrolio.ObrolioLauncherApplication
import com.obrolio.R
import com.obrolio.android.nfcservice.NfcService
import com.obrolio.android.nfcservice.NfcServiceData
import com.obrolio.services.KioskService
import org.apache.commons.io.IOUtils
import org.zeroturnaround.zip.ZipUtil
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.nio.charset.Charset

/**
 * Application settings page.
 */
class PreferencesActivity : AppCompatActivity(), EventPublisher,
    PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    private var inputMethodManager: InputMethodManager? = null
    /**
     * onResume restarts the NFC service while this dialog is showing.
     */
    var dialog: AlertDialog? = null
    var nfcService: NfcService? = null
    /**
     * NfcServiceListener uses the first, second and third fields only when all three are set.
     */
    var firstEditText: EditText? = null
    var secondEditText: EditText? = null
    var thirdEditText: EditText? = null
    /**
     * Raw content of the last scanned tag; thirdEditText shows only a starred version of it.
     */
    var pendingTagData: String? = null
    /**
     * Target for scans when any of the three fields above is null.
     */
    var tagEditText: EditText? = null

    fun onNewNfcIntent(intent: Intent) {
        if (nfcService != null) {
            // Intents that arrive before startNfcService are ignored.
            nfcService!!.onNewIntent(intent)
        }
    }

    /**
     * Every call builds a new service and drops the reference to the earlier one. Reads are polled
     * every 5 ms with vibration feedback. start runs last, after all settings are applied.
     */
    fun startNfcService() {
        nfcService = NfcService(this)
        NfcActions.configureMessages(nfcService!!)
        nfcService!!.setReadIntervalMs(5)
        nfcService!!.setReadingEnabled(true)
        nfcService!!.extendedReading = false
        nfcService!!.setFeedbackType(AlertType.VIBRATE)
        // Each call attaches a fresh listener to the new service.
        nfcService!!.addResultListener(
            NfcServiceListener()
        )
        nfcService!!.start()
    }

    override fun addEventListener(listener: EventListener) {
    }

    override fun onPreferenceStartFragment(caller: PreferenceFragmentCompat, pref: Preference): Boolean {
        // Instantiate the new Fragment
        val args = pref.extras
        val factory = supportFragmentManager.fragmentFactory
        // pref.fragment names the class to build through the fragment factory; setTargetFragment
        // below links the new screen back to the screen that opened it.
        val fragment = factory.instantiate(classLoader, pref.fragment)
        fragment.arguments = args
        fragment.setTargetFragment(caller, 0)

        // Replace the existing Fragment with the new Fragment
        supportFragmentManager.beginTransaction()
            .replace(R.id.settings, fragment)
            .addToBackStack(null)
            .commit()
        // Returning true tells the preference library that this navigation has been handled here.
        title = pref.title
        return true
    }

    /**
     * Writes the requested export (log dump, debug folder zip, file tree, apps folder zip or heap
     * dump) to the URI returned by the picker.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A picker that returns no data leaves nothing to write.
        data ?: return

        val path = data.dataString
        when (requestCode) {
            // Copies the database file to the chosen URI, only on RESULT_OK.
            9 -> {
                AppLogger.info(TAG, "Log dump uri result")
                if (resultCode == RESULT_OK) {
                    if (path != null) {
                        val dbFile = FileUtils2.getDatabaseFile()
                        try {
                            contentResolver.openOutputStream(Uri.parse(path)).use { outputStream ->
                                FileInputStream(dbFile!!).use { IOUtils.copy(it, outputStream) }
                            }
                            // The local file is deleted only after the copy succeeds; if opening
                            // or copying throws, the catch skips the delete and the file stays.
                            dbFile!!.delete()
                        } catch (e: FileNotFoundException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                }
            }
            // Zips the debug folder first; a null zip writes nothing.
            13 -> if (path != null) {
                val logsFolder = AppDirectories.debugFolder
                // create zip
                val zippedFile = FileHelper.zipFile(logsFolder)
                if (zippedFile != null) {
                    FileInputStream(zippedFile).use { inStream ->
                        contentResolver.openOutputStream(Uri.parse(path)).use { os ->
                            IOUtils.copy(inStream, os)
                        }
                    }
                }
            }
            12 -> if (path != null) {
                // Writes a text listing of the base folder, built with the argument 1, as UTF-8.
                val treeView = FileHelper.listTree(AppDirectories.baseFolder, 1)
                contentResolver.openOutputStream(Uri.parse(path)).use { treeOs ->
                    IOUtils.write(treeView, treeOs, Charset.forName("UTF-8"))
                }
            }
            14 -> if (path != null) {
                // The apps folder is packed straight into the output stream, with no temporary zip
                // file.
                val in1 = AppDirectories.appsFolder
                contentResolver.openOutputStream(Uri.parse(path)).use { out1 ->
                    ZipUtil.pack(in1, out1)
                }
            }
            15 -> if (path != null) {
                AppLogger.log(
                    AppLogger.LogGroup.OTHER, TAG, "Executing heapdump promo code..."
                )
                // Creates a heap dump and copies it; a null result writes nothing.
                val hprof = SystemLog.createHeapDump()
                if (hprof != null) {
                    FileInputStream(hprof).use { inStream ->
                        contentResolver.openOutputStream(Uri.parse(path)).use { os ->
                            IOUtils.copy(inStream, os)
                        }
                    }
                }
            }
        }
    }

    override fun onBackPressed() {
        // Back first closes nested preference screens and leaves the activity only from the root
        // screen.
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        } else {
            super.onBackPressed()
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        // Any exception during setup is printed, and the activity keeps whatever was set up before
        // the failure.
        try {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_settings)

            AppLogger.log(AppLogger.LogGroup.ACTIVITY, TAG, "onCreate()")

            // set window flags
            if (KioskService.isKioskModeEnabled(this)) {
                // Fullscreen is applied only in kiosk mode.
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
                )
            }

            // Keeps a reference to the input method manager.
            inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

            // registeredTags is shared through the companion, so it is created once and later
            // activity instances keep its contents.
            if (registeredTags == null) {
                registeredTags = HashSet()
            }

            // The root screen goes into the same container that onPreferenceStartFragment
            // replaces.
            supportFragmentManager.beginTransaction()
                .replace(R.id.settings, PreferencesFragment()).commit()

            val colorDrawable = ColorDrawable(Color.parseColor("#222222"))
            supportActionBar!!.setBackgroundDrawable(colorDrawable)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        onNewNfcIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        ObrolioLauncherApplication.setAppContext(null)
    }

    override fun onResume() {
        super.onResume()
        ObrolioLauncherApplication.setAppContext(this)

        // A dialog that is showing when the activity resumes gets a newly started service.
        if (dialog != null) {
            if (dialog!!.isShowing) {
                // recreate and attach
                startNfcService()
            }
        }
    }

    inner class NfcServiceListener : ServiceResultListener {
        override fun onServiceResult(event: ServiceResult) {
            // The cast relies on the payload being NfcServiceData; empty content is ignored.
            val scanResult = event.payload as NfcServiceData
            if (scanResult.content != "") {
                if (firstEditText != null && secondEditText != null && thirdEditText != null) {
                    // If the space-stripping watchers are attached to these fields, clearing them
                    // fires afterTextChanged, which empties thirdEditText and pendingTagData;
                    // setting those two afterwards keeps the scan.
                    firstEditText!!.setText("")
                    secondEditText!!.setText("")
                    firstEditText!!.error = null
                    secondEditText!!.error = null
                    thirdEditText!!.setText(StringHelper.maskWithStars(scanResult.content))
                    pendingTagData = scanResult.content
                } else if (tagEditText != null) {
                    tagEditText!!.setText("")
                    tagEditText!!.setText(scanResult.content)
                }
            }
        }
    }

    companion object {
        private val TAG: String = PreferencesActivity::class.java.name
        /**
         * Nullable shared set, created by the first onCreate.
         */
        var registeredTags: HashSet<Int>? = null
    }
}
