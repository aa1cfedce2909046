/*
 * Shows one EULA dialog at a time for an SSO user and records the user's choice. show stops early
 * while a dialog is held or the user has no terms content; otherwise it builds a two-button dialog
 * and wires accept, decline and cancel to their handlers. Accept stores "pending" under a per-user
 * key, sends a positive confirmation and restarts login on the current LayoutActivity. Decline
 * stores "declined", sends a negative confirmation and pages back to the first screen, and cancel
 * also pages back. Each handler and dismiss clears the shared dialog field so a later show can
 * open a new dialog.
 */
package app.auth

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import app.log.AppLogger
import app.util2.DialogManager
import app.util2.PreferenceUtils
import com.obrolio.activities.LayoutActivity
import com.obrolio.entities.SsoUser
import com.obrolio.storage.StorageManager
import com.obrolio.widgets.GnLogin

object EulaDialog {

    private val logTag = EulaDialog::class.simpleName
    /**
     * A non-null value means a dialog is open, and show returns without building a second one.
     */
    private var dialog: AlertDialog? = null


    private fun onAcceptClicked(user: SsoUser, di: DialogInterface, i: Int) {
        // The field is cleared before login restarts, so a show call made during that flow is not
        // blocked.
        dialog = null
        // The key is the fixed prefix plus the user name, so each user's choice is stored
        // separately.
        PreferenceUtils.putString("xyml" + user.userName, "pending")
        EulaService.sendEulaConfirmation(user.userName,
                user.userId.toLong(), user.ticket, true)
        val layoutActivity = LayoutActivity.currentInstance
        val loginWidget: GnLogin<*>? = layoutActivity?.loginWidget
        loginWidget?.loginProcessStart()
    }

    private fun onDeclineClicked(user: SsoUser, di: DialogInterface, i: Int) {
        PreferenceUtils.putString("xyml" + user.userName, "declined")
        EulaService.sendEulaConfirmation(user.userName,
                user.userId.toLong(), user.ticket, false)
        // Go back to the first screen
        while ((StorageManager.getInstance().getCurrentContext() as LayoutActivity<*>).viewPager.currentItem > 0) {
            (StorageManager.getInstance().getCurrentContext() as LayoutActivity<*>).goScreenBack()
        }
        dialog = null
    }

    private fun onCancelled(di: DialogInterface) {
        // Go back to the first screen
        while ((StorageManager.getInstance().getCurrentContext() as LayoutActivity<*>).viewPager.currentItem > 0) {
            (StorageManager.getInstance().getCurrentContext() as LayoutActivity<*>).goScreenBack()
        }
        dialog = null
    }

    fun dismiss() {
        // Does nothing when no dialog is held.
        dialog?.dismiss()
        dialog = null
    }

    fun show(user: SsoUser, accepted: String, declined: String) {
        if (dialog != null) {
            return
        }

        // With no terms content the dialog field stays null, so a later call can try again.
        if (user.getObrolioGtc() == null) {
            AppLogger.log(AppLogger.LogGroup.INFO, logTag, "tried showing eula dialog but user gtc was null")
            return
        }
        val eulaContent = user.getObrolioGtc()

        AppLogger.log(AppLogger.LogGroup.INFO, logTag, "showing eula dialog")
        dialog = DialogManager.showDialogWithTwoButtons(
                DialogManager.DialogType.INFORMATION,
                eulaContent.getTitle(),
                eulaContent.getFormattedContent(),
                accepted,
                DialogInterface.OnClickListener { dialog, which -> onAcceptClicked(user, dialog, which)},
                declined,
                DialogInterface.OnClickListener { dialog, which -> onDeclineClicked(user, dialog, which)},
                null)
        // Cancelling, for example with the back key, is handled apart from the two buttons and
        // records no choice.
        dialog?.setOnCancelListener{dialog -> onCancelled(dialog)}
    }
}
