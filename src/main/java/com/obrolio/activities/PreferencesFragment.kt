/*
 * Builds the launcher's settings screen from the general_pref XML, gives each entry a title and
 * summary from ResourceManager, and removes hidden or test-only entries based on stored flags and
 * common.xml. Two inner listener classes handle every change and click: PreferenceChangeHandler
 * writes values through PreferenceUtils, and PreferenceClickHandler opens the dialogs for login
 * credentials, NFC identification, about, promo codes and log export. The dialogs keep their input
 * fields on the hosting PreferencesActivity, so that activity must host this fragment, and those
 * fields are cleared before each such dialog. Kiosk mode changes only through a password dialog,
 * which is reached after usage-access and overlay permission checks and then enables or disables
 * activity components and relaunches the home screen.
 */
package com.obrolio.activities

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.usage.UsageStatsManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.method.LinkMovementMethod
import android.text.method.PasswordTransformationMethod
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.PreferenceScreen

import com.obrolio.ObrolioLauncherApplication
import com.obrolio.R
import com.obrolio.layout.preferences.GnCheckBoxPreference
import com.obrolio.layout.preferences.GnEditTextPreference
import com.obrolio.layout.preferences.GnListPreference
import com.obrolio.layout.preferences.GnPreference
import com.obrolio.services.KioskService
import com.obrolio.storage.StorageManager
import com.obrolio.widgets.GnLogin
import com.obrolio.widgets.GnNfcEmulator
import com.google.android.material.button.MaterialButton

import app.ui.settings.SystemLogSettingsFragment
import app.storage.AppDirectories
import app.storage.FileHelper
import app.log.AppLogger
import app.log.SystemLog
import app.log.ToastManager
import app.resources.cache.ResourceManager
import app.resources.cache.ResourcePaths
import app.resources.cache.ResourceCache
import app.auth.DeviceSerial
import app.util2.DeviceInfo
import app.util2.CrashReporter
import app.util2.DatabaseMaintenance
import app.util2.DateUtils2
import app.util2.DialogManager
import app.util2.DialogManager.DialogType
import app.util2.PreferenceUtils
import app.util2.StringHelper
import app.util2.XmlResourceParser
import app.security.CryptoHelper
import app.views.DatabaseManager
import app.replication.ReplicationManager
import app.database.schema.UserRepository
import androidx.core.text.HtmlCompat
import launcher.LauncherUrls

import java.io.File
import java.util.Locale

import org.apache.commons.lang3.StringEscapeUtils

/**
 * The preference fields below are looked up once in onCreate and then act as identities. Both
 * listener classes decide what to do by comparing the incoming Preference against them, so a field
 * left null, such as the map server lists outside test mode, never matches any branch.
 */
@SuppressLint("NewApi")
class PreferencesFragment : PreferenceFragmentCompat() {
    /**
     * Each checkbox field is stored under the same key it was found by, for example PREF_KEY_BEEP,
     * and the change handler copies the checkbox's isChecked into PreferenceUtils under that key.
     */
    var prefGpsMock: GnCheckBoxPreference? = null
    var prefWifiOnly: GnCheckBoxPreference? = null
    var prefBeep: GnCheckBoxPreference? = null
    var prefVibrate: GnCheckBoxPreference? = null
    var prefAutoLogin: GnCheckBoxPreference? = null
    var prefKioskMode: GnCheckBoxPreference? = null
    var prefFilesWifiOnly: GnCheckBoxPreference? = null
    /**
     * Root of the inflated hierarchy; it is used only to drop the whole test category when test
     * mode is off.
     */
    private var prefScreen: PreferenceScreen? = null
    private var prefCategoryGeneral: PreferenceCategory? = null
    /**
     * Holds the hidden options; the develop-mode entry is removed from it in onCreate or added and
     * removed again later by the "develop" promo code.
     */
    private var prefCategoryTest: PreferenceCategory? = null
    var prefTheme: GnListPreference? = null
    var prefAbout: GnPreference? = null
    /**
     * Assigned in onCreate and used with !! by the kiosk dialog, so showKioskModeDialog can only
     * run after onCreate.
     */
    var imm: InputMethodManager? = null
    var prefLoginCredentials: GnPreference? = null
    var prefLocale: GnListPreference? = null
    var prefNominatimServer: GnListPreference? = null
    var prefOSRMServer: GnListPreference? = null
    var prefNfcIdentify: GnPreference? = null
    var prefPromoCode: GnEditTextPreference? = null
    /**
     * Its entries and entryValues are built as two parallel arrays in onCreate; index i of one
     * must describe the same app as index i of the other for the summary lookups to work.
     */
    var prefBootApp: GnListPreference? = null
    var prefAutomaticCrashes: GnCheckBoxPreference? = null
    /**
     * Its title is set to the device serial rather than to a label.
     */
    private var prefSerial: GnPreference? = null
    var prefInputAutomation: GnCheckBoxPreference? = null
    var prefDevelopMode: GnPreference? = null
    var prefSystemLog: GnPreference? = null
    var prefLogSender: GnPreference? = null
    /**
     * Detects usage-access permission indirectly. queryUsageStats returns an empty list when
     * access is not granted, so any record in the daily buckets from epoch 0 up to now counts as
     * permission. An empty result for any other reason is also treated as no permission.
     */
    @TargetApi(21)
    private fun hasUsagePermission(): Boolean {
        val usm = requireActivity().getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, 0, System.currentTimeMillis())
        return stats.isNotEmpty()
    }

    /**
     * Clears the four EditText references kept on PreferencesActivity. Each dialog below then
     * assigns only the fields it uses, so a view from a previously shown dialog is no longer held
     * there.
     */
    private fun resetAllNfcReceivers() {
        (activity as PreferencesActivity?)!!.firstEditText = null
        (activity as PreferencesActivity?)!!.secondEditText = null
        (activity as PreferencesActivity?)!!.thirdEditText = null
        (activity as PreferencesActivity?)!!.tagEditText = null
    }

    /**
     * Starts the activity's NFC service and shows an information dialog whose tag field becomes
     * the activity's tagEditText. That field is not focusable, so the keyboard cannot edit it and
     * its text comes only from code. Copy and Share read the field when they are pressed, not when
     * the dialog opens, so they act on whatever tag has arrived by then. The dialog is stored on
     * the activity's dialog field.
     */
    private fun showIdentifyNFCTagDialog() {
        (activity as PreferencesActivity?)!!.startNfcService()
        val dialogContent = layoutInflater.inflate(R.layout.obrolio_nfc_identify, null)
        val title = dialogContent.findViewById<TextView>(R.id.txtNFCIdentifyTagLabel)!!
        title.text =
            ResourceManager.getInstance().getStringForApp("@string/" + "\u0024NFCIdentifyDialogTitle")
        title.gravity = Gravity.CENTER
        val txtTagId =
            dialogContent.findViewById<TextView>(R.id.txtNFCIdentifyTagIdLabel)!!
        txtTagId.text =
            ResourceManager.getInstance().getStringForApp("@string/" + "\u0024NFCIdentifyDialogTagId")
        (activity as PreferencesActivity?)!!.tagEditText = (
            dialogContent.findViewById(
                R.id.txtNFCIdentifyTagIdEditText
            )
        )
        (activity as PreferencesActivity?)!!.tagEditText!!.isFocusable = false
        val btnCopy = dialogContent.findViewById<MaterialButton>(R.id.txtNFCIdentifyTagIdButtonCopy)!!
        btnCopy.text =
            ResourceManager.getInstance().getStringForApp("@string/" + "\u0024NFCIdentifyDialogTagIdCopy")
        // An empty field means no tag has been read yet, and that case only shows the error toast.
        // Otherwise the text is placed on the clipboard as plain text with an empty label.
        btnCopy.setOnClickListener {
            val s = (activity as PreferencesActivity?)!!.tagEditText!!.text.toString()
            if (s != "") {
                val clipboard =
                    requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("", s)
                clipboard.setPrimaryClip(clip)
                try {
                    // The toast is shown only while the fragment is attached and its activity is
                    // not destroyed. Any exception from showing it is printed and swallowed, so
                    // the click cannot crash the dialog.
                    if (activity != null && !requireActivity().isDestroyed) {
                        ToastManager.show(
                            requireActivity(),
                            "@string/" + "\u0024NFCIdentifyDialogTagIdToast",
                            ResourceManager.getInstance()
                                .getStringForApp("@string/" + "\u0024NFCIdentifyDialogTagIdToast"),
                            0
                        )
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                try {
                    if (activity != null && !requireActivity().isDestroyed) {
                        ToastManager.show(
                            requireActivity(),
                            "@string/" + "\u0024NFCIdentifyDialogTagIdToastError",
                            ResourceManager.getInstance()
                                .getStringForApp("@string/" + "\u0024NFCIdentifyDialogTagIdToastError"),
                            0
                        )
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        val btnShare =
            dialogContent.findViewById<MaterialButton>(R.id.txtNFCIdentifyTagIdButtonShare)!!
        btnShare.text = ResourceManager.getInstance().getStringForApp("@string/" + "\u0024NFCIdentifyDialogTagIdShare")
        // Wraps an ACTION_SEND plain-text intent in a chooser whose title comes from resources, so
        // the user picks the target app on each share. As with Copy, an empty field only shows the
        // error toast.
        btnShare.setOnClickListener {
            val s = (activity as PreferencesActivity?)!!.tagEditText!!.text.toString()
            if (s != "") {
                val sendIntent: Intent = Intent().apply {
                    action = Intent.ACTION_SEND
                    putExtra(Intent.EXTRA_TEXT, s)
                    type = "text/plain"
                }
                val shareIntent = Intent.createChooser(
                    sendIntent,
                    ResourceManager.getInstance()
                        .getStringForApp("@string/" + "\u0024NFCIdentifyDialogTagIdShareTitle")
                )
                startActivity(shareIntent)
            } else {
                try {
                    if (activity != null && !requireActivity().isDestroyed) {
                        ToastManager.show(
                            requireActivity(),
                            "@string/" + "\u0024NFCIdentifyDialogTagIdToastError",
                            ResourceManager.getInstance()
                                .getStringForApp("@string/" + "\u0024NFCIdentifyDialogTagIdToastError"),
                            0
                        )
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        (activity as PreferencesActivity?)!!.dialog = DialogManager.showDialogWithButton(
            DialogType.INFORMATION, null, null, null,
            null, dialogContent
        )
    }

    /**
     * Shows one password dialog that both turns kiosk mode on and turns it off; every step checks
     * KioskService.isKioskModeEnabled to decide which. When kiosk mode is off, the user types a
     * password twice; it is stored encrypted, the flag is set, and the kiosk activity, the kiosk
     * service and a home relaunch follow. When it is on, only the first field is shown, and its
     * text must match the stored password before the flag and password are cleared. The checkbox
     * passed in is re-synced from KioskService instead of following the user's tap.
     */
    private fun showKioskModeDialog(pref: GnCheckBoxPreference) {
        val inflater = requireActivity().getSystemService(
            Context.LAYOUT_INFLATER_SERVICE
        )
        val viewPassword = (inflater as LayoutInflater).inflate(
            R.layout.kiosk_mode_dialog, null
        )
        val titlePassword = viewPassword
            .findViewById<View>(R.id.title) as TextView
        titlePassword.text = ResourceManager.getInstance()
            .getStringForApp("@string/" + "\u0024kioskLockEnterPasswordTitle")
        titlePassword.gravity = Gravity.CENTER
        val editTextPassword = viewPassword
            .findViewById<View>(R.id.txtPassword) as EditText
        editTextPassword.hint = ResourceManager.getInstance().getStringForApp(
            "@string/" + "\u0024kioskLockDialogPasswordHint"
        )
        editTextPassword.transformationMethod = PasswordTransformationMethod.getInstance()
        val editTextConfirmPassword = viewPassword
            .findViewById<View>(R.id.txtConfirmPassword) as EditText
        editTextConfirmPassword.hint = ResourceManager.getInstance().getStringForApp(
            "@string/" + "\u0024kioskLockDialogConfirmPasswordHint"
        )
        editTextConfirmPassword.transformationMethod = PasswordTransformationMethod.getInstance()
        // While kiosk mode is on, the confirm field is hidden and stays empty. This is why the
        // empty and mismatch checks in the positive handler apply only when enabling.
        if (KioskService.isKioskModeEnabled(getActivity())) {
            editTextConfirmPassword.visibility = View.GONE
        }
        val scale = resources.displayMetrics.density
        val chkShowPassword = viewPassword
            .findViewById<View>(R.id.chkShowPassword) as CheckBox
        // Adds 5 dp of left padding, converted to pixels with rounding. At density 2.0, 5 × 2.0 +
        // 0.5 = 10.5 truncates to 10 px; at density 1.5 the result is 8 px.
        chkShowPassword.setPadding(
            chkShowPassword.paddingLeft + (5.0f * scale + 0.5f).toInt(),
            chkShowPassword.paddingTop,
            chkShowPassword.paddingRight, chkShowPassword.paddingBottom
        )
        chkShowPassword.text = ResourceManager.getInstance()
            .getStringForApp("@string/" + "\u0024kioskLockDialogShowPassword")
        // Checking the box removes the transformation from both fields so the typed text shows in
        // plain; unchecking restores the dot masking on both.
        chkShowPassword.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                editTextPassword.transformationMethod = null
                editTextConfirmPassword.transformationMethod = null
            } else {
                editTextPassword.transformationMethod = PasswordTransformationMethod.getInstance()
                editTextConfirmPassword.transformationMethod = PasswordTransformationMethod.getInstance()
            }
        }
        // Positive handler: it validates first, then branches on the current kiosk state. Each
        // return after an error dialog skips the rest of the handler, so nothing is stored or
        // changed on a failed attempt.
        DialogManager.showDialogWithTwoButtons(DialogType.INFORMATION, ResourceManager.getInstance().getStringForApp("@string/" + "\u0024kioskLockTitle"), null, ResourceManager.getInstance().getStringForApp("@string/" + "\u0024kioskLockEnterPasswordOk"), { dialog, _ ->
            if (editTextPassword.text.length == 0 || editTextConfirmPassword.text.length == 0) {
                if (!KioskService.isKioskModeEnabled(getActivity())) {
                    DialogManager.showMessageDialog(
                        DialogType.ERROR, null,
                        ResourceManager.getInstance().getStringForApp("@string/" + "\u0024kioskLockEnterPasswordMandatory")
                    )
                    return@showDialogWithTwoButtons
                }
            }
            if (editTextPassword.text.toString() != editTextConfirmPassword.text.toString()) {
                if (!KioskService.isKioskModeEnabled(getActivity())) {
                    DialogManager.showMessageDialog(
                        DialogType.ERROR, null,
                        ResourceManager.getInstance()
                            .getStringForApp("@string/" + "\u0024kioskLockEnterPasswordNotEqual")
                    )
                    return@showDialogWithTwoButtons
                }
            }

            // The keyboard is hidden before either branch dismisses the dialog or switches
            // screens.
            imm!!.hideSoftInputFromWindow(editTextPassword.windowToken, 0)
            // Enabling branch: dismiss, store the encrypted password, set the flag, sync the
            // checkbox, enable the KioskActivity component, start the service, then run the
            // delayed home switch.
            if (!KioskService.isKioskModeEnabled(getActivity())) {
                try {
                    if (dialog != null && !requireActivity().isDestroyed) {
                        dialog!!.dismiss()
                    }
                } catch (e: Exception) {
                }
                // The password is encrypted before it is stored; the disabling branch decrypts it
                // again for the comparison.
                PreferenceUtils.putString(
                    "PREF_KEY_KIOSK_MODE_PASSWORD",
                    CryptoHelper.encrypt(editTextPassword.text.toString())
                )
                PreferenceUtils.putBoolean("PREF_KEY_KIOSK_MODE", true)
                // The checkbox reads the state back from KioskService after the flag is written,
                // instead of being set to true directly.
                pref.setChecked(
                    KioskService
                        .isKioskModeEnabled(getActivity())
                )
                // The KioskActivity component is enabled with DONT_KILL_APP, so the running
                // process survives the change; the disabling branch sets it back to disabled.
                val p = requireActivity().packageManager
                p.setComponentEnabledSetting(
                    ComponentName(requireActivity(), KioskActivity::class.java),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP
                )
                ObrolioLauncherApplication.activeInstance.startKioskService()
                // The worker thread only posts a runnable to the main looper, so everything inside
                // it runs on the UI thread 1500 ms later.
                Thread {
                    Handler(Looper.getMainLooper()).postDelayed({
                        // FakeHome is enabled just before the HOME intent is started and disabled
                        // right after, so that component is enabled only across this single
                        // launch.
                        val componentName =
                            ComponentName(requireActivity(), FakeHome::class.java)
                        p.setComponentEnabledSetting(
                            componentName,
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                            PackageManager.DONT_KILL_APP
                        )
                        val startMain = Intent(Intent.ACTION_MAIN)
                        startMain.addCategory(Intent.CATEGORY_HOME)
                        startActivity(startMain)
                        p.setComponentEnabledSetting(
                            componentName,
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP
                        )
                        // enableKioskMode and finish come last, after the HOME intent has been
                        // sent, so the settings activity closes behind the newly started home
                        // screen.
                        KioskActivity.enableKioskMode(getActivity())
                        requireActivity().finish()
                    }, 1500)
                }.start()
            } else {
                // A password saved in plain by an earlier version is compared as it is.
                if (editTextPassword.text.toString() != PreferenceUtils.getString(
                        "PREF_KEY_KIOSK_MODE_PASSWORD",
                        null
                    ).let { CryptoHelper.decrypt(it) ?: it }
                ) {
                    // A wrong password only shows the error; the stored password, the flag and the
                    // checkbox are left as they were.
                    DialogManager.showMessageDialog(
                        DialogType.ERROR, null,
                        ResourceManager.getInstance()
                            .getStringForApp("@string/" + "\u0024kioskLockEnterPasswordError")
                    )
                    return@showDialogWithTwoButtons
                } else {
                    // The password matches: the stored password is removed and the flag cleared
                    // before the checkbox reads the state back.
                    PreferenceUtils.removeKey("PREF_KEY_KIOSK_MODE_PASSWORD")
                    PreferenceUtils.putBoolean("PREF_KEY_KIOSK_MODE", false)
                    pref.setChecked(
                        KioskService
                            .isKioskModeEnabled(getActivity())
                    )
                }
                // The dialog is dismissed only after a successful match; the wrong-password path
                // returns before reaching this point.
                try {
                    if (dialog != null && !requireActivity().isDestroyed) {
                        dialog!!.dismiss()
                    }
                } catch (e: Exception) {
                }
                // Teardown runs in the reverse order of enabling: kiosk activity mode off, service
                // stopped, KioskActivity component disabled, then the HOME intent is started.
                KioskActivity.disableKioskMode(getActivity())
                ObrolioLauncherApplication.activeInstance.stopKioskService()
                val p = requireActivity().packageManager
                p.setComponentEnabledSetting(
                    ComponentName(requireActivity(), KioskActivity::class.java),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
                )
                val startMain = Intent(Intent.ACTION_MAIN)
                startMain.addCategory(Intent.CATEGORY_HOME)
                startActivity(startMain)
            }
        }, ResourceManager.getInstance()
            .getStringForApp("@string/" + "\u0024kioskLockEnterPasswordCancel"
            ), { dialog, _ ->
            imm!!.hideSoftInputFromWindow(editTextPassword.windowToken, 0)
            // Cancel dismisses the dialog and re-syncs the checkbox, so it shows the unchanged
            // kiosk state after the user backs out. Any exception here is ignored.
            try {
                if (dialog != null && !requireActivity().isDestroyed) {
                    dialog!!.dismiss()
                }
                pref.setChecked(
                    KioskService
                        .isKioskModeEnabled(getActivity())
                )
            } catch (e: Exception) {
            }
        }, viewPassword
        )
        // Forces the soft keyboard up for the password field as the dialog opens, and posts a
        // second forced toggle to the main thread 500 ms later.
        imm!!.toggleSoftInputFromWindow(
            editTextPassword.applicationWindowToken,
            InputMethodManager.SHOW_FORCED, 0
        )
        Handler(Looper.getMainLooper()).postDelayed({
            imm!!.toggleSoftInput(
                InputMethodManager.SHOW_FORCED,
                0
            )
        }, 500)
    }

    /**
     * Codes 10 and 11 are the request codes this fragment uses when it opens the
     * overlay-permission and usage-access settings screens. The kiosk checkbox is not touched
     * here; the user taps it again, and the checks in PreferenceChangeHandler run from the start.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // the permission state is only queried again, the result is not used
            10 -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Settings.canDrawOverlays(activity)
            }
            11 -> {
                hasUsagePermission()
            }
        }
    }

    /**
     * super.onCreate must come first. PreferenceFragmentCompat calls onCreatePreferences from it,
     * which inflates general_pref, and every findPreference below depends on that hierarchy. Most
     * entries are then used with !!, so each key read that way must exist in the XML; only
     * PREF_KEY_FILES_WIFIONLY is checked for null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLogger.log(AppLogger.LogGroup.ACTIVITY, TAG, "onCreate()")
        // In kiosk mode the settings window is also made fullscreen.
        if (KioskService.isKioskModeEnabled(getActivity())) {
            val activity = requireActivity()
            activity.window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }
        imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        prefScreen = findPreference("PREF_KEY_SCREEN")
        prefCategoryGeneral = findPreference("PREF_KEY_CATEGORY_GENERAL")
        prefCategoryTest = findPreference("PREF_KEY_CATEGORY_TEST")
        prefCategoryGeneral!!.setTitle(
            ResourceManager.getInstance()
                .getStringForApp("@string/" + "\u0024inSettingsCategoryGeneralTitle")
        )

        // Language
        prefLocale = findPreference("PREF_KEY_LOCALE")
        prefLocale!!.setTitle(
            ResourceManager.getInstance()
                .getStringForApp("@string/" + "\u0024inSettingsLanguageTitle")
        )
        prefLocale!!.setSummary(
            ResourceManager.getInstance()
                .getStringForApp("@string/" + "\u0024inSettingsLanguageSubtitle")
        )
        // Entries and values come from two helpers that filter the same locale_values array by the
        // same folder test, so their indexes line up.
        prefLocale!!.setEntries(supportedLocaleNames())
        prefLocale!!.setEntryValues(supportedLocaleValues())
        // Each preference gets its own handler instance. The handlers hold no state of their own
        // and dispatch on the preference passed in, so one shared instance would behave the same.
        prefLocale!!.setOnPreferenceChangeListener(PreferenceChangeHandler())
        prefLocale!!.setDialogTitle(
            ResourceManager.getInstance()
                .getStringForApp("@string/" + "\u0024inSettingsLanguageDialogTitle")
        )
        prefLocale!!.setNegativeButtonText(
            ResourceManager.getInstance()
                .getStringForApp("@string/" + "\u0024inSettingsLanguageDialogNegative")
        )

        // Login
        prefLoginCredentials = findPreference("PREF_KEY_LOGIN_CREDENTIALS")
        prefLoginCredentials!!.setTitle(
            ResourceManager.getInstance()
                .getStringForApp("@string/" + "\u0024inSettingsLoginCredentialsTitle")
        )
        prefLoginCredentials!!.setSummary(
            ResourceManager.getInstance()
                .getStringForApp("@string/" + "\u0024inSettingsLoginCredentialsSubtitle")
        )
        prefLoginCredentials!!.setOnPreferenceClickListener(PreferenceClickHandler())

        // NFC identification
        prefNfcIdentify = findPreference("PREF_KEY_NFC_IDENTIFY")
        prefNfcIdentify!!.setTitle(
            ResourceManager.getInstance()
                .getStringForApp("@string/" + "\u0024inSettingsNFCIdentifyTitle")
        )
        prefNfcIdentify!!.setOnPreferenceClickListener(PreferenceClickHandler())

        // Promo Code
        prefPromoCode = findPreference("PREF_KEY_PROMO")
        prefPromoCode!!.setTitle(
            ResourceManager.getInstance()
                .getStringForApp("@string/" + "\u0024inSettingsPromoTitle")
        )
        prefPromoCode!!.setSummary(
            ResourceManager.getInstance()
                .getStringForApp("@string/" + "\u0024inSettingsPromoSubtitle")
        )
        prefPromoCode!!.setDialogTitle(
            ResourceManager.getInstance()
                .getStringForApp("@string/" + "\u0024inSettingsPromoDialogTitle")
        )
        prefPromoCode!!.setDialogMessage(
            ResourceManager.getInstance()
                .getStringForApp("@string/" + "\u0024inSettingsPromoDialogMessage")
        )
        prefPromoCode!!.setPositiveButtonText(
            ResourceManager.getInstance()
                .getStringForApp("@string/" + "\u0024inSettingsPromoButtonUse")
        )
        prefPromoCode!!.setNegativeButtonText(
            ResourceManager.getInstance()
                .getStringForApp("@string/" + "\u0024inSettingsPromoButtonCancel")
        )
        prefPromoCode!!.setOnPreferenceClickListener(PreferenceClickHandler())

        // About
        prefAbout = findPreference("PREF_KEY_ABOUT")
        prefAbout!!.setTitle(
            ResourceManager.getInstance()
                .getStringForApp("@string/" + "\u0024inSettingsAboutTitle")
        )
        // The about entry shows only its title; its content appears in the dialog opened on click.
        prefAbout!!.setSummary("")
        prefAbout!!.setOnPreferenceClickListener(PreferenceClickHandler())

        // Wifi only
        prefWifiOnly = findPreference("PREF_KEY_WIFI_ONLY")
        prefWifiOnly!!.setTitle(
            ResourceManager.getInstance().getStringForApp(
                "@string/" + "\u0024inSettingsOnlyWifiTitle"
            )
        )
        prefWifiOnly!!.setSummary(
            ResourceManager.getInstance().getStringForApp(
                "@string/" + "\u0024inSettingsOnlyWifiSubtitle"
            )
        )
        prefWifiOnly!!.setOnPreferenceChangeListener(PreferenceChangeHandler())
        // Only the false case is pushed to the checkbox; when the stored flag is true, the
        // checkbox keeps its existing state.
        if (!PreferenceUtils.getBoolean("PREF_KEY_WIFI_ONLY", false)) {
            prefWifiOnly!!.setChecked(false)
        }

        prefFilesWifiOnly = findPreference("PREF_KEY_FILES_WIFIONLY")
        if (prefFilesWifiOnly != null) {
            prefFilesWifiOnly!!.setTitle(
                ResourceManager.getInstance().getStringForApp(
                    "@string/" + "in_settingsWifiOnlyFilesTitle"
                )
            )
            prefFilesWifiOnly!!.setSummary(
                ResourceManager.getInstance().getStringForApp(
                    "@string/" + "in_settingsWifiOnlyFilesSubtitle"
                )
            )
            prefFilesWifiOnly!!.setOnPreferenceChangeListener(PreferenceChangeHandler())
            // The files-over-Wi-Fi option is enabled exactly when the Wi-Fi-only flag is off. For
            // example, PREF_KEY_WIFI_ONLY = false makes it tappable.
            prefFilesWifiOnly!!.setEnabled(!PreferenceUtils.getBoolean("PREF_KEY_WIFI_ONLY", false))
        }

        // Auto Login
        prefAutoLogin = findPreference("PREF_KEY_AUTO_LOGIN")
        prefAutoLogin!!.setTitle(
            ResourceManager.getInstance().getStringForApp(
                "@string/" + "\u0024inSettingsAutoLoginTitle"
            )
        )
        prefAutoLogin!!.setSummary(
            ResourceManager.getInstance().getStringForApp(
                "@string/" + "\u0024inSettingsAutoLoginSubtitle"
            )
        )
        prefAutoLogin!!.setOnPreferenceChangeListener(PreferenceChangeHandler())
        // Auto-login can be switched on only when some credential exists: a non-empty stored
        // username, or an NFC tag that decrypts to non-null. With username "" and no stored tag,
        // the option is disabled.
        prefAutoLogin!!.setEnabled(
            PreferenceUtils.getString("PREF_KEY_LOGIN_CREDENTIALS_USERNAME", "") != "" || CryptoHelper.decrypt(
                PreferenceUtils.getString("PREF_KEY_LOGIN_NFC", null)
            ) != null
        )
        // As with Wi-Fi-only, only a stored false is forced onto the checkbox.
        if (!PreferenceUtils.getBoolean("PREF_KEY_AUTO_LOGIN", false)) {
            prefAutoLogin!!.setChecked(false)
        }
        // Reads per-key visibility from preferences.xml in the settings folder. Only the
        // Wi-Fi-only entry is acted on, and a null document leaves it shown. The prefWifiOnly
        // field keeps pointing at the removed preference.
        val document = XmlResourceParser.loadPreferences(
            AppDirectories.settingsFolder.childFile("preferences.xml")
        )
        if (document != null) {
            for ((key, value) in document) {
                if (key == "PREF_KEY_WIFI_ONLY" && !value.isVisible) {
                    prefCategoryGeneral!!.removePreference(prefWifiOnly)
                }
            }
        }

        // Kiosk mode
        prefKioskMode = findPreference("PREF_KEY_KIOSK_MODE")
        prefKioskMode!!.setTitle(
            ResourceManager.getInstance().getStringForApp(
                "@string/" + "\u0024inSettingsKioskModeTitle"
            )
        )
        prefKioskMode!!.setSummary(
            ResourceManager.getInstance().getStringForApp(
                "@string/" + "\u0024inSettingsKioskModeSubtitle"
            )
        )
        prefKioskMode!!.setOnPreferenceChangeListener(PreferenceChangeHandler())
        // The checkbox shows the state from KioskService and not a stored value of its own,
        // because the change handler returns false for this preference on every path.
        prefKioskMode!!.setChecked(KioskService.isKioskModeEnabled(getActivity()))

        // Beep
        prefBeep = findPreference("PREF_KEY_BEEP")
        prefBeep!!.setTitle(
            ResourceManager.getInstance().getStringForApp(
                "@string/" + "\u0024inSettingsBeepTitle"
            )
        )
        prefBeep!!.setSummary(
            ResourceManager.getInstance().getStringForApp(
                "@string/" + "\u0024inSettingsBeepSubtitle"
            )
        )
        prefBeep!!.setOnPreferenceChangeListener(PreferenceChangeHandler())

        // Vibrate
        prefVibrate = findPreference("PREF_KEY_VIBRATE")
        prefVibrate!!.setTitle(
            ResourceManager.getInstance().getStringForApp(
                "@string/" + "\u0024inSettingsVibrateTitle"
            )
        )
        prefVibrate!!.setSummary(
            ResourceManager.getInstance().getStringForApp(
                "@string/" + "\u0024inSettingsVibrateSubtitle"
            )
        )
        prefVibrate!!.setOnPreferenceChangeListener(PreferenceChangeHandler())

        // Automatic crashes
        prefAutomaticCrashes = findPreference("PREF_KEY_AUTOMATIC_CRASHES")
        prefAutomaticCrashes!!.setTitle(
            ResourceManager.getInstance().getStringForApp(
                "@string/" + "\u0024inSettingsAutomaticCrashesTitle"
            )
        )
        prefAutomaticCrashes!!.setSummary(
            ResourceManager.getInstance().getStringForApp(
                "@string/" + "\u0024inSettingsAutomaticCrashesSubtitle"
            )
        )
        prefAutomaticCrashes!!.setOnPreferenceChangeListener(PreferenceChangeHandler())

        // Boot App
        prefBootApp = findPreference("PREF_KEY_BOOT_APP")
        prefBootApp!!.setTitle(
            ResourceManager.getInstance().getStringForApp(
                "@string/" + "\u0024inSettingsBootAppTitle"
            )
        )
        // Entries are built only when the apps folder has children. For folders A, B, C where only
        // A and C have a name for the locale tag, the entries are [None, name A, name C, settings
        // name] and the values are [$none, A, C]; because 3 < 4, $defaultApp is appended so both
        // arrays have four items.
        if (!AppDirectories.appsFolder.listChildNames().isEmpty()) {
            prefBootApp!!.setEntries(bootAppNames().toTypedArray<CharSequence>())
            val bootAppIds = ArrayList<String>()
            // $none comes first to pair with the None label that bootAppNames always puts first.
            bootAppIds.add("\$none")
            for (appId in AppDirectories.appsFolder.listChildNames()) {
                // Same filter as bootAppNames, so an app without a name for the current locale tag
                // is skipped in both lists and the indexes stay aligned.
                if (UserRepository.hasApplicationName(appId, ObrolioLauncherApplication.getLocaleTag())) {
                    bootAppIds.add(appId)
                }
            }
            // bootAppNames ends with the settings app's name, which stands for the default app
            if (bootAppIds.size < prefBootApp!!.entries.size) bootAppIds.add("\$defaultApp")
            // If the settings name was already one of the app names, bootAppNames does not add it
            // again; the sizes are then equal and no $defaultApp value is appended.
            prefBootApp!!.setEntryValues(bootAppIds.toTypedArray<CharSequence>())
        }
        // Shows the label of the stored boot app. If no value matches, the summary is left as the
        // XML defines it.
        if (PreferenceUtils.getString("PREF_KEY_BOOT_APP", "\$none") != "\$none") {
            for (i in prefBootApp!!.entryValues.indices) {
                if (prefBootApp!!.entryValues[i] == PreferenceUtils.getString(
                        "PREF_KEY_BOOT_APP",
                        "\$none"
                    )
                ) {
                    // If entries is shorter than entryValues at this index, the stored choice
                    // falls back to $none and the generic subtitle is shown instead.
                    try {
                        prefBootApp!!.setSummary(prefBootApp!!.entries[i])
                        break
                    } catch (e: Exception) {
                        PreferenceUtils.putString("PREF_KEY_BOOT_APP", "\$none")
                        prefBootApp!!.setSummary(
                            ResourceManager.getInstance().getStringForApp(
                                "@string/" + "\u0024inSettingsBootAppSubtitle"
                            )
                        )
                        e.printStackTrace()
                        break
                    }
                }
            }
        } else {
            prefBootApp!!.setSummary(
                ResourceManager.getInstance().getStringForApp(
                    "@string/" + "\u0024inSettingsBootAppSubtitle"
                )
            )
        }
        prefBootApp!!.setOnPreferenceChangeListener(PreferenceChangeHandler())
        prefBootApp!!.setDialogTitle(
            ResourceManager.getInstance()
                .getStringForApp("@string/" + "\u0024inSettingsBootAppDialogTitle")
        )
        prefBootApp!!.setNegativeButtonText(
            ResourceManager.getInstance()
                .getStringForApp("@string/" + "\u0024inSettingsBootAppDialogNegative")
        )
        prefBootApp!!.setOnPreferenceClickListener(PreferenceClickHandler())

        // Serial
        prefSerial = findPreference("PREF_KEY_SERIAL")
        prefSerial!!.setSummary(
            ResourceManager.getInstance().getStringForApp(
                "@string/" + "\u0024inSettingsSerialSubtitle"
            )
        )
        // The title is the device serial and the summary is a fixed label.
        prefSerial!!.setTitle(DeviceSerial.getSerial())

        // Hidden options
        prefLogSender = findPreference("PREF_KEY_LOG")
        prefInputAutomation = findPreference("PREF_KEY_INPUTS_AUTOMATION")
        prefSystemLog = findPreference("PREF_KEY_SYSTEM_LOG")
        prefGpsMock = findPreference("PREF_KEY_GPS_MOCK")
        prefDevelopMode = findPreference("PREF_KEY_DEVELOP_MODE")
        // testModeEnable from common.xml decides whether the test category is shown at all. Only
        // the exact string "true" turns it on; a missing value counts as off.
        val testMode = XmlResourceParser.readStringResourceFromFile(
            AppDirectories.settingsFolder.childFile("common.xml"), "testModeEnable"
        )
        val enableDev = PreferenceUtils.getBoolean("PREF_KEY_DEVELOP_MODE", false)
        // The develop-mode entry stays only while PREF_KEY_DEVELOP_MODE is true; otherwise it is
        // removed, and the "develop" promo code can add it back.
        if (enableDev) {
            prefDevelopMode!!
                    .setTitle(
                        ResourceManager.getInstance().getStringForApp(
                            "@string/" + "\u0024inSettingsDevelopModeTitle"
                        )
                    )
            prefDevelopMode!!
                    .setSummary(
                        ResourceManager.getInstance().getStringForApp(
                            "@string/" + "\u0024inSettingsDevelopModeSubtitle"
                        )
                    )
        } else {
            prefCategoryTest!!.removePreference(prefDevelopMode)
        }
        // In test mode, the log sender, the system log and both map server lists are set up;
        // without test mode they are removed.
        if (testMode != null && testMode == "true") {
            prefCategoryTest!!
                    .setTitle(
                        ResourceManager.getInstance().getStringForApp(
                            "@string/" + "\u0024inSettingsCategoryTestTitle"
                        )
                    )
            prefLogSender!!.setOnPreferenceClickListener(PreferenceClickHandler())
            prefLogSender!!
                    .setTitle(
                        ResourceManager.getInstance().getStringForApp(
                            "@string/" + "\u0024inSettingsSendLogTitle"
                        )
                    )
            prefLogSender!!
                    .setSummary(
                        ResourceManager.getInstance().getStringForApp(
                            "@string/" + "\u0024inSettingsSendLogSubtitle"
                        )
                    )
            prefSystemLog!!.setOnPreferenceClickListener(PreferenceClickHandler())
            prefSystemLog!!
                    .setTitle(
                        ResourceManager.getInstance().getStringForApp(
                            "@string/" + "\u0024inSettingsSystemLogTitle"
                        )
                    )
            prefSystemLog!!
                    .setSummary(
                        ResourceManager.getInstance().getStringForApp(
                            "@string/" + "\u0024inSettingsSystemLogSubtitle"
                        )
                    )

            // OSRM
            prefOSRMServer = findPreference("PREF_KEY_OSRM")
            prefOSRMServer!!.setTitle(
                ResourceManager.getInstance().getStringForApp(
                    "@string/" + "\u0024inSettingsOSRMTitle"
                )
            )
            prefOSRMServer!!.setSummary(
                ResourceManager.getInstance().getStringForApp(
                    "@string/" + "\u0024inSettingsOSRMSubtitle"
                )
            )
            // getStringArray's result is cast to a CharSequence array, as the list preference
            // setters require.
            prefOSRMServer!!.setEntries(
                ResourceManager.getInstance()
                    .getStringArray("@array/osrm") as Array<CharSequence?>
            )
            prefOSRMServer!!.setEntryValues(
                ResourceManager.getInstance().getStringArray("@array/osrm_values") as Array<
                        CharSequence?
                        >
            )
            prefOSRMServer!!.setOnPreferenceChangeListener(PreferenceChangeHandler())
            prefOSRMServer!!.setDialogTitle(
                ResourceManager.getInstance()
                    .getStringForApp("@string/" + "\u0024inSettingsOSRMDialogTitle")
            )
            prefOSRMServer!!.setNegativeButtonText(
                ResourceManager.getInstance()
                    .getStringForApp("@string/" + "\u0024inSettingsOSRMDialogNegative")
            )

            // Nominatim
            prefNominatimServer = findPreference("PREF_KEY_NOMINATIM")
            prefNominatimServer!!
                    .setTitle(
                        ResourceManager.getInstance().getStringForApp(
                            "@string/" + "\u0024inSettingsNominatimTitle"
                        )
                    )
            prefNominatimServer!!
                    .setSummary(
                        ResourceManager.getInstance().getStringForApp(
                            "@string/" + "\u0024inSettingsNominatimSubtitle"
                        )
                    )
            prefNominatimServer!!
                    .setEntries(
                        ResourceManager.getInstance().getStringArray(
                            "@array/nominatim"
                        ) as Array<CharSequence?>
                    )
            prefNominatimServer!!
                    .setEntryValues(
                        ResourceManager.getInstance().getStringArray(
                            "@array/nominatim_values"
                        ) as Array<CharSequence?>
                    )
            prefNominatimServer!!.setOnPreferenceChangeListener(PreferenceChangeHandler())
            prefNominatimServer!!
                    .setDialogTitle(
                        ResourceManager.getInstance().getStringForApp(
                            "@string/" + "\u0024inSettingsNominatimDialogTitle"
                        )
                    )
            prefNominatimServer!!
                    .setNegativeButtonText(
                        ResourceManager.getInstance().getStringForApp(
                            "@string/" + "\u0024inSettingsNominatimDialogNegative"
                        )
                    )
            // A second flag from common.xml, read only in test mode, controls the input automation
            // and GPS mock entries.
            val enableAutomation = XmlResourceParser.readStringResourceFromFile(
                AppDirectories.settingsFolder.childFile("common.xml"),
                "enableAutomation"
            )
            // && binds tighter than ||, so the automation entries stay when LauncherUrls is
            // disabled, or when enableAutomation is exactly "true". With LauncherUrls enabled and
            // enableAutomation null, both are removed.
            if (!LauncherUrls.isEnabled() || enableAutomation != null && enableAutomation == "true") {
                prefInputAutomation!!.setOnPreferenceClickListener(PreferenceClickHandler())
                prefInputAutomation!!
                        .setTitle(
                            ResourceManager.getInstance().getStringForApp(
                                "@string/" + "\u0024inSettingsAutomationInputTitle"
                            )
                        )
                prefInputAutomation!!
                        .setSummary(
                            ResourceManager.getInstance().getStringForApp(
                                "@string/" + "\u0024inSettingsAutomationInputSummary"
                            )
                        )
                prefGpsMock!!.setOnPreferenceChangeListener(PreferenceChangeHandler())
                prefGpsMock!!
                        .setTitle(
                            ResourceManager.getInstance().getStringForApp(
                                "@string/" + "\u0024inSettingsGpsMockTitle"
                            )
                        )
                prefGpsMock!!
                        .setSummary(
                            ResourceManager.getInstance().getStringForApp(
                                "@string/" + "\u0024inSettingsGpsMockSubtitle"
                            )
                        )
            } else {
                prefCategoryTest!!.removePreference(prefInputAutomation)
                prefCategoryTest!!.removePreference(prefGpsMock)
            }
        } else {
            // Without test mode, the log entries are removed and then the whole test category.
            // prefOSRMServer and prefNominatimServer are never looked up, so they stay null.
            prefCategoryTest!!.removePreference(prefLogSender)
            prefCategoryTest!!.removePreference(prefSystemLog)
            prefScreen!!.removePreference(prefCategoryTest)
        }
    }

    /**
     * Called from super.onCreate; it inflates general_pref under the given root key before
     * onCreate continues with its lookups.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.general_pref, rootKey)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = super.onCreateView(
            inflater, container,
            savedInstanceState
        )!!
        // The list view returned by the base class gets a fixed dark background.
        v.setBackgroundColor(Color.parseColor("#2E2E2E"))
        return v
    }

    /**
     * Keeps only the locale codes whose values folder exists. For locale_values [a, b, c] with
     * folders only for a and c, the result is [a, c].
     */
    private fun supportedLocaleValues(): Array<CharSequence> {
        val supportedLocales = java.util.ArrayList<CharSequence>()
        val localeValues = ResourceManager.getInstance()
            .getStringArray("@array/locale_values")
        for (localeValue in localeValues) {
            val valueFolder =
                AppDirectories.getValuesFolder(localeValue)
            if (valueFolder.exists()) {
                supportedLocales.add(localeValue)
            }
        }
        return supportedLocales.toTypedArray<CharSequence>()
    }

    /**
     * Walks locale_values in the same order as supportedLocaleValues and takes the name at the
     * same index from the locale array. With folders only for codes 0 and 2, it returns the names
     * at 0 and 2, which pair with the values [code 0, code 2]. The locale array must be at least
     * as long as locale_values.
     */
    private fun supportedLocaleNames(): Array<CharSequence> {
        val localeNames =
            ResourceManager.getInstance().getStringArray("@array/locale")
        val localeValues =
            ResourceManager.getInstance().getStringArray("@array/locale_values")
        val supportedLocales = java.util.ArrayList<CharSequence>()
        for (i in localeValues.indices) {
            val valueFolder =
                AppDirectories.getValuesFolder(localeValues[i])
            if (valueFolder.exists()) {
                supportedLocales.add(localeNames!![i])
            }
        }
        return supportedLocales.toTypedArray<CharSequence>()
    }

    /**
     * Opens a send-multiple intent with an HTML body, the crash recipients and the two named files
     * from the debug folder attached as content URIs. The receiver is granted read access to those
     * URIs through FLAG_GRANT_READ_URI_PERMISSION.
     */
    fun sendEmail(logFileName: String, errorFileName: String) {
        try {
            val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
            intent.type = "text/html"
            intent
                .putExtra(
                    Intent.EXTRA_SUBJECT,
                    ResourceManager.getInstance().getStringForApp(
                        "@string/" + "\u0024emailLogErrorSubject"
                    )
                )
            // The body begins with a fixed category line, and HtmlCompat turns the combined HTML
            // into styled text for EXTRA_TEXT.
            val msg =
                "category: none<br><br>" + ResourceManager.getInstance().getStringForApp(
                    "@string/" + "\u0024emailLogErrorBody"
                )
            intent.putExtra(Intent.EXTRA_TEXT, HtmlCompat.fromHtml(msg, 0))
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtra(
                Intent.EXTRA_EMAIL,
                CrashReporter.recipients
            )
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val filenames: MutableList<String> = java.util.ArrayList()
            filenames.add(
                AppDirectories.debugFolder.childFile(logFileName).path
            )
            filenames.add(
                AppDirectories.debugFolder.childFile(errorFileName).path
            )
            val uriArray: MutableList<Uri> = java.util.ArrayList()
            // Files that do not exist are skipped, so with neither file present the intent is sent
            // with no attachments.
            for (filename in filenames) {
                val file = File(filename)
                if (file.exists()) {
                    uriArray.add(
                        FileHelper.getUriForFile(
                            ObrolioLauncherApplication.activeInstance.applicationContext,
                            file
                        )
                    )
                }
            }
            // EXTRA_STREAM is added only when at least one URI was collected.
            if (uriArray.isNotEmpty()) {
                intent.putExtra(Intent.EXTRA_STREAM, uriArray as java.util.ArrayList)
            }
            // Any exception from starting the intent, such as no app handling it, is printed and
            // otherwise ignored.
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returning true lets the preference library store newValue; returning false leaves the
     * preference unchanged. The checkbox branches also write PreferenceUtils themselves, and the
     * kiosk branch relies on false so that only its dialog changes the checkbox.
     */
    inner class PreferenceChangeHandler : Preference.OnPreferenceChangeListener {
        override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
            when (preference) {
                // A new language is stored first and then read back, with the current
                // ResourceManager language code as fallback, before it is applied
                // application-wide.
                prefLocale -> {
                    PreferenceUtils.putString("PREF_KEY_LOCALE", newValue as String)
                    // Tags added to the shared PreferencesActivity.registeredTags set record which
                    // kinds of change happened in this session: 401 here, 402 for the theme and
                    // 403 for GPS mock.
                    PreferencesActivity.registeredTags!!.add(401)
                    ObrolioLauncherApplication.setLocale(
                        PreferenceUtils.getString(
                            "PREF_KEY_LOCALE",
                            ResourceManager.language.code
                        )
                    )
                    // The system locale is used when the current app has no locale file of its
                    // own.
                    ObrolioLauncherApplication.setUseSystemLocale(
                        !ResourcePaths.hasLocaleFile(
                            ObrolioLauncherApplication.getInstance().obrolioApp.appId
                        )
                    )
                    // Cached values are cleared so strings are loaded again in the new language.
                    // The settings activity is then finished and reopened from LayoutActivity's
                    // current instance with request code 4.
                    ResourceCache.getInstance().clearValues()
                    activity!!.finish()
                    try {
                        val goPreference =
                            Intent(LayoutActivity.currentInstance as Activity, PreferencesActivity::class.java)
                                .setFlags(
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                                )
                        (LayoutActivity.currentInstance as Activity)
                                .startActivityForResult(goPreference, 4)
                    } catch (ncdfe: NoClassDefFoundError) {
                        // A NoClassDefFoundError while building that intent is printed; the
                        // settings activity stays closed.
                        ncdfe.printStackTrace()
                    }
                    return true
                }
                prefTheme -> {
                    PreferenceUtils.putString("PREF_KEY_THEME", newValue as String)
                    PreferencesActivity.registeredTags!!.add(402)
                    return true
                }
                // Copies the checkbox's isChecked into PREF_KEY_WIFI_ONLY and sets the
                // files-over-Wi-Fi option's enabled state to match that same value.
                prefWifiOnly -> {
                    prefWifiOnly as GnCheckBoxPreference
                    if (prefWifiOnly!!.isChecked) {
                        PreferenceUtils.putBoolean("PREF_KEY_WIFI_ONLY", true)
                        prefWifiOnly!!.setChecked(true)
                        if (prefFilesWifiOnly != null) {
                            prefFilesWifiOnly!!.setEnabled(true)
                        }
                    } else {
                        PreferenceUtils.putBoolean("PREF_KEY_WIFI_ONLY", false)
                        prefWifiOnly!!.setChecked(false)
                        if (prefFilesWifiOnly != null) {
                            prefFilesWifiOnly!!.setEnabled(false)
                        }
                    }
                    return true
                }
                prefFilesWifiOnly -> {
                    prefFilesWifiOnly as GnCheckBoxPreference
                    if (prefFilesWifiOnly!!.isChecked) {
                        PreferenceUtils.putBoolean("PREF_KEY_FILES_WIFIONLY", true)
                        prefFilesWifiOnly!!.setChecked(true)
                    } else {
                        PreferenceUtils.putBoolean("PREF_KEY_FILES_WIFIONLY", false)
                        prefFilesWifiOnly!!.setChecked(false)
                    }
                    return true
                }
                // Like the other checkboxes, but it also adds tag 403 to the activity's
                // registeredTags.
                prefGpsMock -> {
                    prefGpsMock as GnCheckBoxPreference
                    if (prefGpsMock!!.isChecked) {
                        PreferenceUtils.putBoolean("PREF_KEY_GPS_MOCK", true)
                        prefGpsMock!!.setChecked(true)
                    } else {
                        PreferenceUtils.putBoolean("PREF_KEY_GPS_MOCK", false)
                        prefGpsMock!!.setChecked(false)
                    }
                    PreferencesActivity.registeredTags!!.add(403)
                    return true
                }
                prefAutoLogin -> {
                    prefAutoLogin as GnCheckBoxPreference
                    if (prefAutoLogin!!.isChecked) {
                        PreferenceUtils.putBoolean("PREF_KEY_AUTO_LOGIN", true)
                        prefAutoLogin!!.setChecked(true)
                    } else {
                        PreferenceUtils.putBoolean("PREF_KEY_AUTO_LOGIN", false)
                        prefAutoLogin!!.setChecked(false)
                    }
                    return true
                }
                // Kiosk mode needs usage access and, from API 23, the overlay permission. A
                // missing permission shows a dialog whose continue button opens the matching
                // settings screen with request code 11 or 10, and returns false. The user must
                // then tap the checkbox again.
                prefKioskMode -> {
                    val version = Build.VERSION.SDK_INT
                    if (!hasUsagePermission()) {
                        DialogManager.showDialogWithTwoButtons(
                            DialogType.INFORMATION,
                            null,
                            HtmlCompat.fromHtml(
                                ResourceManager.getInstance().getStringForApp(
                                    "@string/" +
                                            "\u0024msgBoxPermissionUsage"
                                ),
                                0
                            )
                                .toString(),
                            ResourceManager.getInstance().getStringForApp(
                                "@string/" +
                                        "\u0024msgBoxPermissionUsageContinue"
                            ),
                            { dialog, which ->
                                startActivityForResult(
                                    Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS),
                                    11
                                )
                                dialog.cancel()
                            },
                            ResourceManager.getInstance().getStringForApp(
                                "@string/" +
                                        "\u0024msgBoxPermissionUsageCancel"
                            ),
                            null,
                            null
                        )
                        return false
                    }
                    // The overlay check is skipped below API 23, where Settings.canDrawOverlays
                    // does not exist.
                    if (version >= Build.VERSION_CODES.M &&
                        !Settings.canDrawOverlays(getActivity())
                    ) {
                        DialogManager.showDialogWithTwoButtons(DialogType.INFORMATION, null,
                            HtmlCompat.fromHtml(ResourceManager.getInstance().getStringForApp("@string/" + "\u0024msgBoxPermissionOverlay"), 0)
                                .toString(), ResourceManager.getInstance().getStringForApp("@string/" + "\u0024msgBoxPermissionOverlayContinue"), { dialog, which ->
                            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getActivity()!!.packageName))
                            startActivityForResult(intent, 10)
                            dialog.cancel()
                        }, ResourceManager.getInstance().getStringForApp("@string/" + "\u0024msgBoxPermissionOverlayCancel"), null, null)
                        return false
                    }
                    // With both permissions present, the password dialog decides the final state,
                    // so false is returned here as well.
                    showKioskModeDialog(prefKioskMode as GnCheckBoxPreference)
                    return false
                }
                prefBeep -> {
                    prefBeep as GnCheckBoxPreference
                    if (prefBeep!!.isChecked) {
                        PreferenceUtils.putBoolean("PREF_KEY_BEEP", true)
                        prefBeep!!.setChecked(true)
                    } else {
                        PreferenceUtils.putBoolean("PREF_KEY_BEEP", false)
                        prefBeep!!.setChecked(false)
                    }
                    return true
                }
                prefVibrate -> {
                    prefVibrate as GnCheckBoxPreference
                    if (prefVibrate!!.isChecked) {
                        PreferenceUtils.putBoolean("PREF_KEY_VIBRATE", true)
                        prefVibrate!!.setChecked(true)
                    } else {
                        PreferenceUtils.putBoolean("PREF_KEY_VIBRATE", false)
                        prefVibrate!!.setChecked(false)
                    }
                    return true
                }
                // Stores the chosen id, then shows the label at the matching index as the summary.
                // For value "A" at index 1, the summary becomes entries[1]. Choosing $none
                // restores the generic subtitle.
                prefBootApp -> {
                    PreferenceUtils.putString("PREF_KEY_BOOT_APP", newValue as String)
                    if (PreferenceUtils.getString("PREF_KEY_BOOT_APP", "\$none") != "\$none") {
                        for (i in prefBootApp!!.entryValues.indices) {
                            if (prefBootApp!!.entryValues[i] ==
                                    PreferenceUtils.getString(
                                        "PREF_KEY_BOOT_APP",
                                        "\$none"
                                    )
                            ) {
                                prefBootApp!!.setSummary(prefBootApp!!.entries[i])
                                break
                            }
                        }
                    } else {
                        prefBootApp!!.setSummary(
                            ResourceManager.getInstance().getStringForApp(
                                "@string/" +
                                        "\u0024inSettingsBootAppSubtitle"
                            )
                        )
                    }
                    return true
                }
                prefAutomaticCrashes -> {
                    prefAutomaticCrashes as GnCheckBoxPreference
                    if (prefAutomaticCrashes!!.isChecked) {
                        PreferenceUtils.putBoolean("PREF_KEY_AUTOMATIC_CRASHES", true)
                        prefAutomaticCrashes!!.setChecked(true)
                    } else {
                        PreferenceUtils.putBoolean("PREF_KEY_AUTOMATIC_CRASHES", false)
                        prefAutomaticCrashes!!.setChecked(false)
                    }
                    return true
                }
                // The map server choices are stored as plain strings under their keys; these
                // branches are reachable only in test mode, where the fields are set.
                prefOSRMServer -> {
                    PreferenceUtils.putString("PREF_KEY_OSRM", newValue as String)
                    return true
                }
                prefNominatimServer -> {
                    PreferenceUtils.putString("PREF_KEY_NOMINATIM", newValue as String)
                    return true
                }
            }
            // Any other preference has its change rejected.
            return false
        }
    }

    /**
     * Returning true marks the click as handled, so the preference's own action, such as opening
     * its list or text dialog, does not run; false lets that action go ahead.
     */
    inner class PreferenceClickHandler : Preference.OnPreferenceClickListener {
        override fun onPreferenceClick(preference: Preference): Boolean {
            // Builds the about dialog from a format string filled with four values: settings app
            // name, app_version from common.xml, version name plus build origin, and image source.
            if (preference === prefAbout) {
                val inflater = activity!!.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE
                )
                val v =
                    (inflater as LayoutInflater).inflate(R.layout.dialog_about, null)
                val tv = v.findViewById<View>(R.id.text) as TextView
                // For locale tag "eg" the text is aligned to the end edge instead of the start.
                if (ObrolioLauncherApplication.getLocaleTag() == "eg") {
                    tv.gravity = Gravity.END
                }
                val aboutText = ResourceManager.getInstance().getStringForApp(
                    "@string/" +
                            "\u0024inSettingsAboutMessage"
                )
                var imageSource = ""
                // The image-source line appears only when the current app is not $defaultApp;
                // otherwise that format argument is the empty string.
                if (ObrolioLauncherApplication.getInstance().obrolioApp.appId != "\$defaultApp") imageSource = ResourceManager.getInstance().getStringForApp(
                    "@string/" +
                            "\u0024inSettingsImageSourceHeader"
                ) +
                        XmlResourceParser.readStringResourceFromFile(
                            AppDirectories.settingsFolder.childFile("common.xml"),
                            "inSettingsImageSource"
                        )
                // The name is first looked up in the current app. If the result still starts with
                // "@string/", it was not resolved there, and the launcher-level string is used
                // instead.
                var settingsAppName = ResourceManager.getInstance().loadString(
                    ObrolioLauncherApplication.getInstance().obrolioApp,
                    "@string/in_settingsAppName"
                )!!
                if (settingsAppName.startsWith("@string/")) {
                    settingsAppName = ResourceManager.getInstance().getStringForApp(
                        "@string/" + "\u0024inSettingsAppName"
                    )
                }
                var appOrigin = ""
                // Build origin is added only when LauncherUrls is disabled. With version code 57,
                // it reads " REL  (57) " after the version name.
                if (!LauncherUrls.isEnabled()) {
                    val mode = "rel"
                    appOrigin =
                        " " + mode.uppercase(Locale.getDefault()) + "  (" + DeviceInfo.getAppVersionCode() + ") "
                }
                val msg = String.format(
                    aboutText!!, settingsAppName,
                    XmlResourceParser.readStringResourceFromFile(
                        AppDirectories.settingsFolder.childFile("common.xml"),
                        "app_version"
                    ),
                    DeviceInfo.getAppVersionName() + appOrigin, imageSource
                )
                var parsedMsg = msg
                // A ${year} placeholder is replaced by the current year, formatted as "yyyy", for
                // example 2 digits of century plus year as four digits.
                if (msg.contains("\${year}")) {
                    parsedMsg = msg.replace(
                        "\${year}", DateUtils2.formatDate(
                            System.currentTimeMillis(), "yyyy", null,
                            null
                        )
                    )
                }
                // Java escapes such as \n are undone first, then the result is parsed as HTML;
                // LinkMovementMethod makes any links in it tappable.
                tv.text = HtmlCompat
                    .fromHtml(StringEscapeUtils.unescapeJava(parsedMsg), 0)
                tv.movementMethod = LinkMovementMethod.getInstance()
                val image = v.findViewById<View>(R.id.image) as ImageView
                // A missing or failing logo drawable only prints the error; the dialog is still
                // shown without the image.
                try {
                    image.setImageDrawable(
                        (ResourceManager.getInstance().getDrawable(
                            "@drawable/\$defaultApp/obrolioLogoLight"
                        )).drawable
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                DialogManager.showDialogWithButton(
                    DialogType.INFORMATION,
                    ResourceManager.getInstance().getStringForApp(
                        "@string/" +
                                "\u0024inSettingsAboutTitle"
                    ), null,
                    ResourceManager.getInstance().getStringForApp(
                        "@string/" +
                                "\u0024inSettingsAboutClose"
                    ), null, v
                )
                // The listener is attached after the dialog is shown, which works because v is the
                // view inside that dialog; tapping the logo opens a URL taken from resources.
                image.setOnClickListener {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(
                                ResourceManager.getInstance().getStringForApp(
                                    "@string/" +
                                            "\u0024ginstrLogoLightUrl"
                                )
                            )
                        )
                    )
                }
                return true
            } else if (preference === prefLoginCredentials) {
                // Login dialog: the activity's first, second and third EditText become the
                // username, password and NFC fields. The stored NFC tag is shown masked, while its
                // real value is kept in pendingTagData.
                resetAllNfcReceivers()
                val dialogContent = layoutInflater.inflate(
                    R.layout.obrolio_login_credentials, null
                )
                val nfcEmulatorButton = dialogContent.findViewById<View>(R.id.gnNfcEmulator) as GnNfcEmulator
                nfcEmulatorButton.setNfcLaunchClass(PreferencesActivity::class.java)
                // The NFC emulator button appears only while input automation is switched on.
                if (!PreferenceUtils.getBoolean("PREF_KEY_INPUTS_AUTOMATION", false)) {
                    nfcEmulatorButton.visibility = View.GONE
                }
                (activity as PreferencesActivity?)!!.firstEditText = (
                    dialogContent.findViewById<View>(R.id.txtUsername) as EditText
                )
                (activity as PreferencesActivity?)!!.firstEditText!!.hint = ResourceManager.getInstance().getStringForApp(
                    "@string/" +
                            "\u0024inSettingsLoginCredentialsDialogUsernameHint"
                )
                (activity as PreferencesActivity?)!!.firstEditText!!.setText(
                    PreferenceUtils.getString("PREF_KEY_LOGIN_CREDENTIALS_USERNAME", "")
                )
                (activity as PreferencesActivity?)!!.firstEditText!!.addTextChangedListener(NoSpaceTextWatcher(this@PreferencesFragment))
                (activity as PreferencesActivity?)!!.secondEditText = (
                    dialogContent.findViewById<View>(R.id.txtPassword) as EditText
                )
                (activity as PreferencesActivity?)!!.secondEditText!!.hint = ResourceManager.getInstance().getStringForApp(
                    "@string/" +
                            "\u0024inSettingsLoginCredentialsDialogPasswordHint"
                )
                (activity as PreferencesActivity?)!!.secondEditText!!.addTextChangedListener(NoSpaceTextWatcherAlt(this@PreferencesFragment))
                // Toggling the mask resets the selection to the end of the password so the cursor
                // stays after the last character.
                val chkShowPassword = dialogContent.findViewById<View>(R.id.chkShowPassword) as CheckBox
                chkShowPassword.text = ResourceManager.getInstance().getStringForApp(
                    "@string/" +
                            "\u0024inSettingsLoginCredentialsDialogShowPassword"
                )
                chkShowPassword.setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked) {
                        (activity
                                as PreferencesActivity?)!!.secondEditText!!.transformationMethod = null
                    } else {
                        (activity
                                as PreferencesActivity?)!!.secondEditText!!.transformationMethod = PasswordTransformationMethod.getInstance()
                    }
                    (activity as PreferencesActivity?)!!.secondEditText!!.setSelection(
                        (activity as PreferencesActivity?)!!.secondEditText!!.length()
                    )
                }
                (activity as PreferencesActivity?)!!.thirdEditText = (
                    dialogContent.findViewById<View>(R.id.txtNFC) as EditText
                )
                (activity as PreferencesActivity?)!!.thirdEditText!!.hint = ResourceManager.getInstance().getStringForApp(
                    "@string/" +
                            "\u0024inSettingsLoginCredentialsDialogNfcHint"
                )
                // The stored tag is decrypted once; a null result leaves the NFC field empty and
                // pendingTagData unchanged.
                val tagId = CryptoHelper.decrypt(PreferenceUtils.getString("PREF_KEY_LOGIN_NFC", null))
                if (tagId != null) {
                    (activity as PreferencesActivity?)!!.thirdEditText!!.setText(
                        StringHelper.maskWithStars(tagId)
                    )
                    (activity as PreferencesActivity?)!!.pendingTagData = tagId
                }

                (activity as PreferencesActivity?)!!.startNfcService()
                val dialog = DialogManager.showDialogWithThreeButtons(DialogType.INFORMATION,
                        ResourceManager.getInstance().getStringForApp(
                                "@string/" + "\u0024inSettingsLoginCredentialsDialogTitle"
                        ),
                        null,
                        ResourceManager.getInstance().getStringForApp(
                                "@string/" + "\u0024inSettingsLoginCredentialsDialogOk"
                        ), { _, _ ->
                    (activity as PreferencesActivity?)!!.firstEditText!!.error = null
                    (activity as PreferencesActivity?)!!.secondEditText!!.error = null
                    // Despite its name, this is the trimmed NFC field, which holds only the masked
                    // tag or code-set text. Trimming drops all leading and trailing characters up
                    // to and including space.
                    val trimmedPassword = (activity as PreferencesActivity?)!!.thirdEditText!!.text
                            .toString()
                            .trim { it <= ' ' }
                    // Username and password are validated only when the NFC field is empty. With a
                    // tag present, the entry is saved even with a blank username.
                    if (trimmedPassword == "") {
                        if (!GnLogin.checkUsernameValidation((
                                        activity as PreferencesActivity?)!!.firstEditText, null) ||
                            !GnLogin.checkPasswordValidation((
                                    activity as PreferencesActivity?)!!.secondEditText, null)) {
                            return@showDialogWithThreeButtons
                        }
                    }
                    // The username is stored in plain text and the password encrypted. The NFC tag
                    // is written only if pendingTagData holds one, and pendingTagData is then
                    // cleared either way.
                    PreferenceUtils.putString(
                            "PREF_KEY_LOGIN_CREDENTIALS_USERNAME",
                            (activity as PreferencesActivity?)!!.firstEditText!!.text.toString()
                    )
                    PreferenceUtils.putString(
                            "PREF_KEY_LOGIN_CREDENTIALS_PASSWORD",
                            CryptoHelper.encrypt((activity as PreferencesActivity?)!!.secondEditText!!.text.toString())
                    )
                    if ((activity as PreferencesActivity?)!!.pendingTagData != null) {
                        PreferenceUtils.putString(
                                "PREF_KEY_LOGIN_NFC",
                                CryptoHelper.encrypt((activity as
                                        PreferencesActivity?)!!.pendingTagData)
                        )
                    }
                    (activity as PreferencesActivity?)!!.pendingTagData = null
                    // Auto-login availability is recomputed with the same rule as in onCreate, now
                    // from the just-saved values.
                    prefAutoLogin!!.setEnabled(
                            (PreferenceUtils.getString(
                                    "PREF_KEY_LOGIN_CREDENTIALS_USERNAME",
                                    ""
                            ) != ""
                                    || CryptoHelper.decrypt(
                                    PreferenceUtils.getString(
                                            "PREF_KEY_LOGIN_NFC",
                                            null
                                    )
                            )
                                    != null)
                    )
                    (activity as PreferencesActivity?)!!.dialog = null
                }, ResourceManager.getInstance().getStringForApp("@string/" + "\u0024inSettingsLoginCredentialsDialogCancel"
                        ), { cancelDialog, _ ->
                    if (cancelDialog != null) {
                        // Cancel dismisses only while the activity is alive, prints any error, and
                        // always drops the activity's dialog reference.
                        try {
                            if (!activity!!.isDestroyed) {
                                cancelDialog.dismiss()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    (activity as PreferencesActivity?)!!.dialog = null
                }, ResourceManager.getInstance().getStringForApp("@string/" + "\u0024inSettingsLoginCredentialsDialogRemove"), { _, _ ->
                    PreferenceUtils.putString(
                            "PREF_KEY_LOGIN_CREDENTIALS_USERNAME",
                            ""
                    )
                    // Remove clears username and password to empty strings and stores an encrypted
                    // null for the NFC tag. It then switches auto-login off and disables it, since
                    // no credential remains.
                    PreferenceUtils.putString(
                            "PREF_KEY_LOGIN_CREDENTIALS_PASSWORD",
                            ""
                    )
                    PreferenceUtils.putString("PREF_KEY_LOGIN_NFC", CryptoHelper.encrypt(null))
                    (activity as PreferencesActivity?)!!.pendingTagData = null
                    PreferenceUtils.putBoolean("PREF_KEY_AUTO_LOGIN", false)
                    prefAutoLogin!!.setChecked(false)
                    prefAutoLogin!!.setEnabled(false)
                    (activity as PreferencesActivity?)!!.dialog = null
                }, dialogContent
                )
                // All three buttons get 12 dp text when the dialog and each button exist.
                if (dialog != null) {
                    val negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                    negativeButton?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
                }
                if (dialog != null) {
                    val positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    positiveButton?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
                }
                if (dialog != null) {
                    val neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
                    neutralButton?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
                }
                return true
            }
            // These later branches fall through to the final return false, except the log sender,
            // which returns true.
            if (prefNfcIdentify != null && preference === prefNfcIdentify) {
                resetAllNfcReceivers()
                showIdentifyNFCTagDialog()
            } else if (prefLogSender != null && preference === prefLogSender) {
                // Writes a logcat dump and a preferences dump to timestamped files in the debug
                // folder and passes their names to sendEmail. The two names come from separate
                // clock reads, so their numbers can differ.
                val logName =
                    System.currentTimeMillis().toString() + "_obrolio_log.log"
                val logFile = AppDirectories.debugFolder.createChildFile(logName)
                FileHelper.writeString(logFile, SystemLog.dumpLogcat())
                val paramsName =
                    System.currentTimeMillis().toString() + "_obrolio_params.txt"
                val paramsFile = AppDirectories.debugFolder.createChildFile(paramsName)
                FileHelper.writeString(
                    paramsFile,
                    PreferenceUtils.dumpPreferences(getActivity(), false)
                )
                sendEmail(logName, paramsName)
                return true
            } else if (prefInputAutomation != null && preference === prefInputAutomation) {
                // Copies the automation checkbox state into PREF_KEY_INPUTS_AUTOMATION; the login
                // dialog reads this flag to show or hide the NFC emulator.
                if (prefInputAutomation!!.isChecked) {
                    PreferenceUtils.putBoolean("PREF_KEY_INPUTS_AUTOMATION", true)
                } else {
                    PreferenceUtils.putBoolean("PREF_KEY_INPUTS_AUTOMATION", false)
                }
            } else if (prefSystemLog != null && preference === prefSystemLog) {
                // Replaces the content of R.id.settings with the system log screen and adds it to
                // the back stack, so Back returns to this list.
                activity
                    ?.supportFragmentManager
                    ?.beginTransaction()
                    ?.replace(
                        R.id.settings,
                        SystemLogSettingsFragment()
                    )
                    ?.addToBackStack("PreferencesFragment")
                    ?.commit()
            } else if (prefPromoCode != null && preference === prefPromoCode) {
                // Each click installs a fresh change listener before the edit dialog opens;
                // returning false from the click lets that dialog appear. Every branch returns
                // false, so the typed code is never stored as the preference value.
                prefPromoCode!!.setOnPreferenceChangeListener { _, `val` ->
                    var value: String? = `val` as String
                    var number: String? = null
                    // "logFileSize|2048" splits into value "logFileSize" and number "2048". Text
                    // with more than one bar, such as "a|b|c", shows the error and sets value to
                    // null, which then falls to the else branch. Text without a bar is matched as
                    // a whole.
                    if (value != null && value.contains("|")) {
                        val split = value.split("|")
                        if (split.size == 2) {
                            value = split[0].trim()
                            number = split[1].trim()
                        } else {
                            DialogManager.showMessageDialog(
                                DialogType.ERROR, null,
                                ResourceManager.getInstance().getStringForApp(
                                    "@string/" +
                                            "\u0024inSettingsPromoFailMessage"
                                )
                            )
                            number = null
                            value = null
                        }
                    }
                    when (value) {
                        "develop" -> {
                            // "develop" toggles develop mode: when it is off, the flag is set and
                            // the entry added with its title and summary; when it is on, the flag
                            // is cleared and the entry removed.
                            return@setOnPreferenceChangeListener if (!PreferenceUtils.getBoolean("PREF_KEY_DEVELOP_MODE", false)) {
                                PreferenceUtils.putBoolean("PREF_KEY_DEVELOP_MODE", true)
                                prefCategoryTest!!.addPreference(prefDevelopMode)
                                prefDevelopMode!!.setTitle(
                                        ResourceManager.getInstance().getStringForApp(
                                                "@string/" + "\u0024inSettingsDevelopModeTitle"
                                        )
                                )
                                prefDevelopMode!!.setSummary(
                                        ResourceManager.getInstance().getStringForApp(
                                                "@string/" + "\u0024inSettingsDevelopModeSubtitle"
                                        )
                                )
                                false
                            } else {
                                PreferenceUtils.putBoolean("PREF_KEY_DEVELOP_MODE", false)
                                prefCategoryTest!!.removePreference(prefDevelopMode)
                                false
                            }
                        }
                        "enablecbllog" -> {
                            // commit writes synchronously, so the flag is saved before
                            // configureLogging is called.
                            val prefs =
                                PreferenceManager
                                        .getDefaultSharedPreferences(ObrolioLauncherApplication.activeInstance.applicationContext)
                            val editor = prefs.edit()
                            editor.putBoolean("CouchBaseLibraryLogs", true)
                            editor.commit()
                            DatabaseManager.configureLogging()
                            return@setOnPreferenceChangeListener false
                        }
                        "disablecbllog" -> {
                            val prefs =
                                PreferenceManager
                                        .getDefaultSharedPreferences(ObrolioLauncherApplication.activeInstance.applicationContext)
                            val editor = prefs.edit()
                            editor.remove("CouchBaseLibraryLogs")
                            editor.commit()
                            DatabaseManager.configureLogging()
                            return@setOnPreferenceChangeListener false
                        }
                        "getDatabase" -> {
                            // Each export code starts a create-document flow through FileHelper,
                            // with a timestamped file name and its own numeric code.
                            FileHelper.startCreateDocument(
                                    activity as Activity,
                                    "obrolioDatabase_" + System.currentTimeMillis() + ".zip",
                                    9
                            )
                            return@setOnPreferenceChangeListener false
                        }
                        "appdirs" -> {
                            FileHelper.startCreateDocument(
                                    activity as Activity,
                                    "internalApps_" + System.currentTimeMillis() + ".zip",
                                    14
                            )
                            return@setOnPreferenceChangeListener false
                        }
                        "logFileSize" -> {
                            // Only "logFileSize" uses the number. A non-numeric number shows the
                            // error dialog; a missing number does nothing.
                            if (number != null) {
                                try {
                                    val maxSize =
                                            java.lang.Long.parseLong(number)
                                    SystemLog.saveMaxSize(getActivity(), maxSize)
                                    DialogManager.showMessageDialog(
                                            DialogType.INFORMATION, null,
                                            ResourceManager.getInstance().getStringForApp(
                                                    "@string/" + "\u0024inSettingsPromoSuccessMessage"
                                            )
                                    )
                                } catch (e: Exception) {
                                    DialogManager.showMessageDialog(
                                            DialogType.ERROR, null,
                                            ResourceManager.getInstance().getStringForApp(
                                                    "@string/" + "\u0024inSettingsPromoFailMessage"
                                            )
                                    )
                                    e.printStackTrace()
                                }
                            }
                            return@setOnPreferenceChangeListener false
                        }
                        "heapdump" -> {
                            FileHelper.startCreateDocument(
                                    activity as Activity,
                                    "heapDump_" + System.currentTimeMillis() + ".zip",
                                    15
                            )
                            return@setOnPreferenceChangeListener false
                        }
                        "logs" -> {
                            FileHelper.startCreateDocument(
                                    activity as Activity,
                                    "logs_" + System.currentTimeMillis() + ".zip",
                                    13
                            )
                            return@setOnPreferenceChangeListener false
                        }
                        "getDirectoryTree" -> {
                            FileHelper.startCreateDocument(
                                    activity as Activity,
                                    "directoryTree_" + System.currentTimeMillis() + ".txt",
                                    12
                            )
                            return@setOnPreferenceChangeListener false
                        }
                        "startPurging" -> {
                            // Compacts every database id collected for the current app, using the
                            // logged-in user's id. Any exception stops the loop and shows the
                            // error dialog; success shows nothing.
                            try {
                                val activeDbIds = ReplicationManager.collectAppIds(
                                        ObrolioLauncherApplication.getInstance().obrolioApp.appId
                                )
                                for (dbId in activeDbIds) {
                                    DatabaseMaintenance.compactDatabase(
                                            StorageManager.getInstance().databaseManager.getDatabase(dbId),
                                            GnLogin.loggedInUser.userId
                                    )
                                }
                            } catch (e: Exception) {
                                DialogManager.showMessageDialog(
                                        DialogType.ERROR, null,
                                        ResourceManager.getInstance().getStringForApp(
                                                "@string/" + "\u0024inSettingsPromoFailMessage"
                                        )
                                )
                                e.printStackTrace()
                            }
                            return@setOnPreferenceChangeListener false
                        }
                        else -> {
                            // Unknown codes, including the null value left by a malformed bar
                            // split, show the error dialog.
                            DialogManager.showMessageDialog(
                                    DialogType.ERROR, null,
                                    ResourceManager.getInstance().getStringForApp(
                                            "@string/" + "\u0024inSettingsPromoFailMessage"
                                    )
                            )
                            return@setOnPreferenceChangeListener false
                        }
                    }
                }
            } else if (preference === prefBootApp) {
                // From API 29, choosing a boot app first requires the overlay permission.
                // Returning true here stops the list dialog from opening, and the continue button
                // opens the settings screen with request code 10.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                    !Settings.canDrawOverlays(getActivity())
                ) {
                    DialogManager.showDialogWithTwoButtons(DialogType.INFORMATION, null,
                        HtmlCompat.fromHtml(ResourceManager.getInstance().getStringForApp("@string/" + "\u0024msgBoxPermissionOverlayBoot"), 0)
                            .toString(), ResourceManager.getInstance().getStringForApp("@string/" + "\u0024msgBoxPermissionOverlayContinueBoot"), { dialog, _ ->
                        val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getActivity()!!.packageName))
                        startActivityForResult(intent, 10)
                        dialog.cancel()
                    }, ResourceManager.getInstance().getStringForApp("@string/" + "\u0024msgBoxPermissionOverlayCancelBoot"), null, null)
                    return true
                }
            }
            // Returning false lets each preference perform its default click action.
            return false
        }
    }

    companion object {
        private val TAG =
            PreferencesFragment::class.java.name

        /**
         * Builds the boot app labels in the order onCreate expects for its values array: the None
         * label first, then the name of each app folder that has a name for the current locale
         * tag, then the settings app name unless it is already in the list.
         */
        fun bootAppNames(): List<String> {
            val bootApps = java.util.ArrayList<String>()
            val apps = AppDirectories.appsFolder.listChildNames()
            val defaultSpinnerItem = ResourceManager.getInstance().getStringForApp(
                "@string/" + "\u0024inSettingsBootAppNone"
            )
            bootApps.add(defaultSpinnerItem)
            for (appId in apps) {
                if (UserRepository.hasApplicationName(
                        appId,
                        ObrolioLauncherApplication.getLocaleTag()
                    )
                ) {
                    val appName = UserRepository.getApplicationName(
                        appId, ObrolioLauncherApplication.getLocaleTag()
                    )
                    bootApps.add(appName)
                }
            }
            // The settings name is compared as resolved text, so an app whose name equals it keeps
            // the list one item shorter; onCreate then leaves out $defaultApp to stay aligned.
            if (!bootApps
                    .contains(
                        ResourceManager.getInstance()
                            .getStringForApp("@string/in_settingsAppName")
                    )
            ) {
                val settingsAppName = ResourceManager.getInstance().getStringForApp(
                    "@string/in_settingsAppName"
                )
                bootApps.add(settingsAppName)
            }
            return bootApps
        }
    }
}
