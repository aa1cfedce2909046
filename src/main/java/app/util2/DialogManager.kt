package app.util2

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Handler
import android.provider.Settings
import android.text.Html
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import app.actionmodel.ActionList
import app.actions.ActionRunner
import app.actions.WidgetActions
import app.database.schema.BackupManager
import app.log.AppLogger
import app.log.ToastManager
import app.resources.cache.ResourceCache
import app.resources.cache.ResourceManager
import app.storage.AppDirectories
import com.obrolio.ObrolioLauncherApplication
import com.obrolio.R
import com.obrolio.activities.LayoutActivity
import com.obrolio.storage.ConfigurationSetDeployer
import com.obrolio.storage.StorageManager
import com.obrolio.widgets.internal.ProgressDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Display information to the user in the form of dialogs
 */
object DialogManager {

    private val logTag: String = DialogManager::class.java.name

    // Keeps track of all open dialogs to avoid opening them multiple times
    private val openDialogs = HashMap<Int, Dialog>()

    /**
     * The type picks the default title and icon when none is supplied.
     */
    enum class DialogType {
        INFORMATION, WARNING, ERROR, QUESTION
    }


    /**
     * This starts the location settings screen from the app context. Any failure is printed and
     * ignored.
     */
    private fun openLocationSettings(di: DialogInterface, i: Int) {
        try {
            val onGPS = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            ObrolioLauncherApplication.getAppContext().startActivity(onGPS)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Dismissing a progress dialog frees its key, so the same message, style and spinning flag can
     * open a new one.
     */
    private fun onDialogDismissed(dialogId: Int, di: DialogInterface) {
        openDialogs.remove(dialogId)
    }


    private fun confirmRestoration(di: DialogInterface, i: Int) {
        try {
            // Yes on the restoration dialog turns backup on.
            BackupManager.backupEnabled = true
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun declineRestoration(di: DialogInterface, i: Int) {
        BackupManager.backupEnabled = false
    }


    private fun installUpdate(configSetName: String, appName: String, appVersion: String,
                              di: DialogInterface, i: Int) {
        try {
            // This deploys the archive named after the config set from the tmp folder. If
            // deployment throws, nothing below runs, including the exit.
            ConfigurationSetDeployer.deployArchive(
                    AppDirectories.tmpFolder.getFile("$configSetName.zip"), configSetName, false, false)
            try {
                // The success toast needs a live Activity. If that is missing, or the toast fails,
                // the update still goes on to clear the caches and exit.
                if (StorageManager.getInstance().context != null && StorageManager.getInstance().context is Activity) {
                    if (!(StorageManager.getInstance().context as Activity).isDestroyed) {
                        var msg = ResourceManager.getInstance().getStringForApp("@string/\$updateDialogSuccess")
                        // The success string is formatted with appName first, then appVersion.
                        msg = String.format(msg, appName, appVersion)
                        ToastManager.show(StorageManager.getInstance().context, "@string/\$updateDialogSuccess", msg,
                                Toast.LENGTH_LONG)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // The caches are cleared after deployment and before exit, so resources loaded from
            // the previous set are not kept.
            ResourceCache.getInstance().clearDrawables()
            ResourceCache.getInstance().clearValues()
            ResourceCache.getInstance().clearStyles()

            // This cast throws unless the context is a LayoutActivity. The outer catch then
            // swallows it, and the app stays open.
            val hostActivity = StorageManager.getInstance().context as LayoutActivity<*>
            hostActivity.exitApp()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    private fun postToUiThread(glEvHandler: ActionRunner, view: View) {
        val activity = LayoutActivity.currentInstance
        // With no current LayoutActivity instance, the break point actions are not run.
        activity?.runOnUiThread { dispatchBreakPoint(glEvHandler, view) }
    }

    private fun dispatchBreakPoint(glEvHandler: ActionRunner, view: View) {
        // Pending work is cleared first. lastActions is set to null before the run, so a second
        // continue with no new actions does nothing.
        glEvHandler.clearPending()
        if (glEvHandler.lastActions != null) {
            val actions = ActionList(glEvHandler.lastActions)
            glEvHandler.lastActions = null
            glEvHandler.executeActions(actions, view)
        }
    }

    private fun handleBreakPointClick(glEvHandler: ActionRunner, view: View,
                                      di: DialogInterface, i: Int) {
        // Handler() binds to the calling thread's looper, here the main thread of the click. The
        // actions therefore run after the click handling returns, and only if a current
        // LayoutActivity exists.
        val handler = Handler()
        handler.post { this.postToUiThread(glEvHandler, view) }
    }

    /**
     * The four parts are joined with no separator, and a null part adds the text "null". So ("ab",
     * "c", null, null) and ("a", "bc", null, null) give the same key, and any two dialogs whose
     * joined strings hash equal share one slot.
     */
    private fun dialogKey(title: String?, message: String?, leftButton: String?, rightButton: String?): Int {
        val key = title + message + leftButton + rightButton
        return key.hashCode()
    }

    /**
     * Example: ("Loading", 3, true) hashes the string "Loading3true". This key space shares the
     * same map as dialogKey.
     */
    fun progressDialogKey(message: String, style: Int, spinning: Boolean): Int {
        val key = message + style + spinning
        return key.hashCode()
    }


    private fun onDialogDismiss(dialogId: Int,
                                exitAppOnDismiss: Boolean,
                                goHomeOnDismiss: Boolean,
                                di: DialogInterface) {

        // Removing the entry first lets a dialog with the same text open again. This matters most
        // if the exit below stops the process.
        openDialogs.remove(dialogId)

        if (exitAppOnDismiss) {

            if (ObrolioLauncherApplication.getAppContext() != null) {
                (ObrolioLauncherApplication.getAppContext() as Activity).finish()
            }

            // This exits even when the context is null. Going home happens only when not exiting.
            System.exit(0)
        } else if (goHomeOnDismiss) {
            WidgetActions(ActionRunner.getInstance()).goLayoutHome(null, null)
        }
    }


    private fun createDialog(dialogType: DialogType,
                             title: String?, message: String?,
                             leftButton: String?, leftButtonListener: DialogInterface.OnClickListener?,
                             rightButton: String?, rightButtonListener: DialogInterface.OnClickListener?,
                             centerButton: String?, centerButtonListener: DialogInterface.OnClickListener?,
                             dialogIcon: Drawable?,
                             cancelable: Boolean,
                             exitAppOnDismiss: Boolean,
                             goHomeOnDismiss: Boolean,
                             customView: View?): AlertDialog? {

        var dialogTitle = title
        var dialogMessage = message
        if (dialogTitle != null) {
            // HTML in the title and message is reduced to plain text before display and keying.
            dialogTitle = Html.fromHtml(dialogTitle).toString()
        } else {
            // provide title based on dialog type
            when (dialogType) {
                // Only the WARNING default title comes from resources.
                DialogManager.DialogType.INFORMATION -> dialogTitle = "INFORMATION"
                DialogManager.DialogType.QUESTION -> dialogTitle = "QUESTION"
                DialogManager.DialogType.WARNING -> dialogTitle = ResourceManager.getInstance().getStringForApp("@string/\$msgBoxTitleWarning")
                DialogManager.DialogType.ERROR -> dialogTitle = "ERROR"
            }
        }
        if (dialogMessage != null) {
            dialogMessage = Html.fromHtml(dialogMessage).toString()
        }

        // Without a context, a dialog with no right button is shown as a notification instead. A
        // dialog with a right button is dropped, and callers get null either way.
        val context = ObrolioLauncherApplication.getAppContext()
        if (context == null) {
            if (rightButton == null) {
                // Notification dialog
                NotificationHelper2.show(dialogType, dialogTitle, dialogMessage)
            }
            return null
        }

        // The key uses the title and message after HTML conversion and defaulting, but the button
        // texts as given, so the same raw text always maps to the same slot.
        val dialogId = dialogKey(dialogTitle ?: "", dialogMessage, leftButton, rightButton)
        // A dialog is reused only if it belongs to the current activity. One left over from an
        // earlier activity is not returned; the new dialog takes over its slot once shown.
        if (openDialogs[dialogId] != null) {
            if (openDialogs[dialogId]?.getOwnerActivity() == ObrolioLauncherApplication.getAppContext()) {
                return openDialogs[dialogId] as AlertDialog
            }
        }

        val l_builder = MaterialAlertDialogBuilder(ObrolioLauncherApplication.getAppContext(),
                R.style.MaterialAlertDialogStyle)
        l_builder.setTitle(dialogTitle)
        l_builder.setMessage(dialogMessage)

        if (dialogIcon != null) {
            l_builder.setIcon(dialogIcon)
        } else {
            when (dialogType) {
                DialogManager.DialogType.INFORMATION -> l_builder.setIcon(android.R.drawable.ic_dialog_info)
                DialogManager.DialogType.QUESTION -> l_builder.setIcon(android.R.drawable.ic_menu_help)
                DialogManager.DialogType.WARNING -> l_builder.setIcon(android.R.drawable.ic_dialog_alert)
                DialogManager.DialogType.ERROR -> l_builder.setIcon(R.drawable.indicator_input_error)
            }
        }

        if (customView != null) {
            l_builder.setView(customView)
        }

        l_builder.setCancelable(cancelable)

        // add the buttons
        l_builder.setPositiveButton(if (leftButton == null) ResourceManager.getInstance().getStringForApp("@string/\$msgBoxErrorDialogOk") else leftButton, leftButtonListener)

        // A positive button is always added, labelled with the OK string when leftButton is null.
        // The negative button is added only when rightButton is given.
        if (rightButton != null) {
            l_builder.setNegativeButton(rightButton, rightButtonListener)
        }
        if (centerButton != null) {
            l_builder.setNeutralButton(centerButton, centerButtonListener)
        }

        val dialog = UiThreadRunner().runBlocking {

            val dialog = l_builder.create()
            dialog.setOwnerActivity(ObrolioLauncherApplication.getAppContext() as Activity)
            // On dismiss, the entry is freed first. Then, depending on the flags, the app exits or
            // the home layout opens.
            dialog.setOnDismissListener { di -> onDialogDismiss(dialogId, exitAppOnDismiss, goHomeOnDismiss, di) }

            // show it
            try {
                dialog.show()
                // The dialog is recorded only after show() succeeds. A failed show leaves no
                // entry, so the next call builds the dialog again.
                openDialogs[dialogId] = dialog
                AppLogger.log(AppLogger.LogGroup.INFO, logTag,
                        "showDialog(): $dialogTitle : $dialogMessage")
            } catch (e: Exception) {
                AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag,
                        "showDialog() EXCEPTION!: $dialogTitle : $dialogMessage")
                e.printStackTrace()
            }

            // This dialog is returned even when show() threw.
            dialog
        }

        return dialog as AlertDialog?
    }

    /**
     * Show a progress dialog with the provided message and progress,
     * or return the one already open for the same message, style and spinning flag.
     */
    fun showProgressDialog(message: String,
                            style: Int,
                            spinning: Boolean,
                            progress: Int,
                            max: Int,
                            cancelListener: View.OnClickListener?): ProgressDialog? {
        try {

            if (ObrolioLauncherApplication.getAppContext() == null) {
                AppLogger.log(AppLogger.LogGroup.EXCEPTION, logTag, "showProgressDialog(): context is NULL!")
                return null
            }

            val dialogId = progressDialogKey(message, style, spinning)
            if (openDialogs[dialogId] != null) {
                if (openDialogs[dialogId]?.getOwnerActivity() == ObrolioLauncherApplication.getAppContext()) {

                    return openDialogs[dialogId] as ProgressDialog
                }
            }

            val dialog = ProgressDialog(ObrolioLauncherApplication.getAppContext(), style)
            dialog.setOwnerActivity(ObrolioLauncherApplication.getAppContext() as Activity)
            dialog.setOnDismissListener { di -> onDialogDismissed(dialogId, di) }
            // The two-character sequence backslash-n in the message becomes a real line break.
            dialog.setMessage(message.replace("\\n", "\n"))
            dialog.setIndeterminate(spinning)
            // A 1-of-1 state is shown as 0 of 1. updateProgress applies the same rule.
            if (max == 1 && progress == 1) {
                dialog.setMax(max)
                dialog.setProgress(0)
            } else {
                dialog.setMax(max)
                dialog.setProgress(progress)
            }

            // not cancelable; a cancel button is only added when a listener is given
            dialog.setCancelable(false)

            if (cancelListener != null) {
                dialog.setButton(ResourceManager.getInstance().getStringForApp("@string/\$photoServiceCancelDialog"), cancelListener)
            }

            AppLogger.log(AppLogger.LogGroup.INFO, logTag,
                    "showProgressDialog(): $message")
            try {
                dialog.show()
                openDialogs[dialogId] = dialog
            } catch (c: Exception) {
                c.printStackTrace()
                return null
            }

            return dialog
        } catch (e: Exception) {
            // Any failure while building the dialog yields null rather than an exception.
            return null
        }

    }

    /**
     * Show the restoration dialog
     */
    fun showRestorationDialog() {
        // The dialog is not cancelable, so it closes only through Yes or No. These set
        // backupEnabled to true or false.
        val onYes: DialogInterface.OnClickListener = DialogInterface.OnClickListener { de, i -> DialogManager.confirmRestoration(de, i) }
        val onNo: DialogInterface.OnClickListener = DialogInterface.OnClickListener { dl, x -> DialogManager.declineRestoration(dl, x) }
        this.createDialog(DialogManager.DialogType.QUESTION,
                ResourceManager.getInstance().getStringForApp("@string/\$msgBoxRestorationDialogTitle"),
                ResourceManager.getInstance().getStringForApp("@string/\$msgBoxRestorationDialogMessage"),
                ResourceManager.getInstance().getStringForApp("@string/\$msgBoxRestorationDialogYes"),
                onYes,
                ResourceManager.getInstance().getStringForApp("@string/\$msgBoxRestorationDialogNo"),
                onNo, null, null, null, false, false, false, null
        )
    }

    /**
     * Show the update dialog
     */
    fun showUpdateDialog(configSetName: String, appName: String, appVersion: String) {
        val onInstall: DialogInterface.OnClickListener = DialogInterface.OnClickListener { di, i -> DialogManager.installUpdate(configSetName, appName, appVersion, di, i) }
        // The Later button has no listener, so it only closes the dialog.
        this.createDialog(DialogManager.DialogType.INFORMATION,
                ResourceManager.getInstance().getStringForApp("@string/\$updateDialogTitle"),
                String.format(ResourceManager.getInstance().getStringForApp("@string/\$updateDialogMessage"), appName, appVersion),
                ResourceManager.getInstance().getStringForApp("@string/\$updateDialogButtonNow"),
                onInstall,
                ResourceManager.getInstance().getStringForApp("@string/\$updateDialogButtonLater"),
                null, null, null, null, false, false, false, null
        )
        // The message is formatted again for the log, with line breaks turned into spaces to keep
        // it on one log line.
        AppLogger.log(AppLogger.LogGroup.INFO, logTag,
                "showUpdateDialog(): " + Html.fromHtml(String.format(ResourceManager.getInstance().getStringForApp("@string/\$updateDialogMessage"), appName, appVersion)).toString().replace("\n", " "))
    }

    /**
     * Close the current progress dialog
     *
     * @return true if the dialog was closed, false if the dialog was null or if
     * the dialog could not be closed for some reason.
     */
    fun dismissProgressDialog(dialog: ProgressDialog?): Boolean {
        if (dialog != null) {
            try {
                // If the app context is not an Activity, the cast fails, the exception is caught,
                // and the result is false. The dialog's key is freed by its own dismiss listener,
                // not here.
                if (!(ObrolioLauncherApplication.getAppContext() as Activity).isDestroyed) {
                    // A dialog that is no longer showing counts as not closed.
                    if (dialog.isShowing()) {
                        dialog.dismiss()
                        return true
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        return false
    }

    /**
     * Updates the current progress for the given dialog.
     * Progress and maximum never go below the dialog's current values.
     *
     * @param dialog   The dialog to update
     * @param progress The progress to set the dialog to
     * @param max      The maximum to set the dialog to
     */
    fun updateProgress(dialog: ProgressDialog?, progress: Int, max: Int) {
        var progress = progress
        var max = max
        if (dialog == null) {
            return
        }

        // Values only grow. Example: with the dialog at 5 of 10, a call with (3, 8) keeps 5 of 10,
        // and a call with (12, 10) gives 12 of 12.
        if (progress < dialog.getProgress()) {
            progress = dialog.getProgress()
        }
        if (max < dialog.getMax()) {
            max = dialog.getMax()
        }

        if (progress > max) {
            // correcting maximum and progress in case they are
            // out of order since it crashes dialog
            max = progress
        }

        // Example: (1, 1) is set as 0 of 1, matching showProgressDialog.
        if (max == 1 && progress == 1) {
            progress = 0
            max = 1
        }

        dialog.setMax(max)
        dialog.setProgress(progress)
    }

    /**
     * Show a break point dialog, prefixed with the [breakPointTag] if it is not empty.
     * Continuing runs the pending actions of [glEvHandler] at the given [view].
     */
    fun showBreakPointDialog(view: View, glEvHandler: ActionRunner, breakPointTag: String) {
        val onContinue: DialogInterface.OnClickListener = DialogInterface.OnClickListener { di, i -> DialogManager.handleBreakPointClick(glEvHandler, view, di, i) }

        var msg: String? = breakPointTag
        // An empty tag gives the plain message. A tag such as "step1" gives "(step1)" on its own
        // line before the message.
        if (msg == "") {
            msg = ResourceManager.getInstance().getStringForApp("@string/\$msgBoxBreakPointDialogMessage")
        } else {
            msg = "($breakPointTag)\n" + ResourceManager.getInstance().getStringForApp("@string/\$msgBoxBreakPointDialogMessage")
        }

        this.createDialog(DialogManager.DialogType.INFORMATION,
                ResourceManager.getInstance().getStringForApp("@string/\$msgBoxBreakPointDialogTitle"),
                msg,
                ResourceManager.getInstance().getStringForApp("@string/\$msgBoxBreakPointDialogContinue"),
                onContinue,
                null, null, null,
                null, null, false, false, false, null
        )
    }


    /**
     * Show a dialog message box with the provided [title] and [message].
     *
     * Leave the [title] null to use the default title based on dialog type.
     */
    fun showMessageDialog(dialogType: DialogType, title: String?, message: String?): AlertDialog? {

        return DialogManager.createDialog(dialogType,
                title, message,
                null, null,
                null, null,
                null, null,
                null,
                false, false, false, null)


    }


    /**
     * Show a dialog message box with the provided [title] and [message].
     * Dismissing it goes to the home layout.
     *
     * Leave the [title] null to use the default title based on dialog type.
     */
    fun showDialogWithSecondaryAction(dialogType: DialogType, title: String?, message: String?): AlertDialog? {

        return DialogManager.createDialog(dialogType,
                title, message,
                null, null,
                null, null,
                null, null,
                null,
                false, false, true, null)

    }

    /**
     * Show a dialog message box with the provided [title] and [message].
     * Dismissing it closes the app.
     *
     * Leave the [title] null to use the default title based on dialog type.
     */
    fun showDialogWithRestart(dialogType: DialogType, title: String?, message: String?): AlertDialog? {

        return DialogManager.createDialog(dialogType,
                title, message,
                null, null,
                null, null,
                null, null,
                null,
                false, true, false, null)

    }


    /**
     * Show a dialog message box with the provided [title] and [message],
     * including the left button [leftButton] with listener [buttonListener] and an optional [customView].
     *
     * Leave the [title] null to use the default title based on dialog type.
     */
    fun showDialogWithButton(dialogType: DialogType, title: String?, message: String?,
                             leftButton: String?, buttonListener: DialogInterface.OnClickListener?,
                             customView: View?): AlertDialog? {

        return DialogManager.createDialog(dialogType,
                title, message,
                leftButton, buttonListener,
                null, null,
                null, null,
                null,
                false, false, false, customView)


    }

    /**
     * Show a dialog message box with the provided [title] and [message],
     * including two buttons: [leftButton] and [rightButton] with respective listeners [leftButtonListener]
     * and [rightButtonListener], and an optional [customView].
     *
     * Leave the [title] null to use the default title based on dialog type.
     */
    fun showDialogWithTwoButtons(dialogType: DialogType,
                                 title: String?, message: String?,
                                 leftButton: String?, leftButtonListener: DialogInterface.OnClickListener?,
                                 rightButton: String?, rightButtonListener: DialogInterface.OnClickListener?,
                                 customView: View?): AlertDialog? {

        return DialogManager.createDialog(dialogType,
                title, message,
                leftButton, leftButtonListener,
                rightButton, rightButtonListener,
                null, null,
                null,
                cancelable = false, exitAppOnDismiss = false, goHomeOnDismiss = false, customView = customView)


    }

    /**
     * Show a dialog message box with the provided [title] and [message],
     * including the buttons [leftButton], [rightButton] and [centerButton] with respective listeners
     * [leftButtonListener], [rightButtonListener] and [centerButtonListener], and an optional [customView].
     *
     * Leave the [title] null to use the default title based on dialog type.
     */
    fun showDialogWithThreeButtons(dialogType: DialogType,
                                   title: String?, message: String?,
                                   leftButton: String?, leftButtonListener: DialogInterface.OnClickListener?,
                                   rightButton: String?, rightButtonListener: DialogInterface.OnClickListener?,
                                   centerButton: String?, centerButtonListener: DialogInterface.OnClickListener?,
                                   customView: View?): AlertDialog? {

        return DialogManager.createDialog(dialogType,
                title, message,
                leftButton, leftButtonListener,
                rightButton, rightButtonListener,
                centerButton, centerButtonListener,
                null,
                cancelable = false, exitAppOnDismiss = false, goHomeOnDismiss = false, customView = customView)


    }

    /**
     * Show the gps dialog
     *
     * The gps dialog includes a positive and negative response
     * and is not cancelable
     */
    fun showGpsDialog() {


        // Yes opens the location settings. No has no listener and only closes the dialog.
        val onYes: DialogInterface.OnClickListener = DialogInterface.OnClickListener { de, i -> DialogManager.openLocationSettings(de, i) }

        DialogManager.createDialog(DialogManager.DialogType.INFORMATION,
                ResourceManager.getInstance().getStringForApp("@string/\$msgBoxGpsModuleDialogTitle"),
                ResourceManager.getInstance().getStringForApp("@string/\$msgBoxGpsModuleDialogMessage"),
                ResourceManager.getInstance().getStringForApp("@string/\$msgBoxGpsModuleDialogYes"),
                onYes,
                ResourceManager.getInstance().getStringForApp("@string/\$msgBoxGpsModuleDialogNo"),
                null, null,
                null, null, false, false, false, null)
    }

}
