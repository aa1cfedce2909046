/*
 * Posts one system notification per distinct title and message pair, and skips it while an
 * identical one is still shown. show() derives the notification id from the text and checks it
 * against the app's active notifications. Only then does it build and post the notification, pick
 * the small icon from the dialog type, and log the post.
 */
package app.util2

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.text.Html
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.log.AppLogger
import app.log.AppLogger.LogGroup
import app.util2.DialogManager.DialogType
import com.obrolio.ObrolioLauncherApplication
import com.obrolio.R

object NotificationHelper2 {
    private val TAG = javaClass.name
    /**
     * Scans this app's notifications currently in the status bar for a matching id.
     */
    private fun hasNotification(uniqueId: Int): Boolean {
        val manager = ObrolioLauncherApplication.activeInstance.applicationContext.getSystemService(
            Context.NOTIFICATION_SERVICE
        ) as NotificationManager
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            TODO("VERSION.SDK_INT < M")
        }
        for (statusBarNotification in manager.activeNotifications) {
            if (statusBarNotification.id == uniqueId) {
                return true
            }
        }
        return false
    }

    /**
     * Shows a notification with the given title and message, unless one with the same id is already active.
     */
    fun show(dialogType: DialogType, title: String?, message: String?) {
        val messageText = message ?: ""
        // String concatenation turns null into "null", so title "Hi" with a null message hashes
        // "Hinull". Equal pairs always give equal ids, which is what the duplicate check relies
        // on.
        val uniqueId = (title + message).hashCode()
        val hasNotification = hasNotification(uniqueId)
        if (!hasNotification) {
            val context = ObrolioLauncherApplication.activeInstance.applicationContext
            // On API 26+ the channel "ObrolioServiceChannel" must already exist for the
            // notification to appear. Only the expanded BigTextStyle text interprets HTML; the
            // collapsed content text gets the raw message.
            val builder = NotificationCompat.Builder(context, "ObrolioServiceChannel")
                .setContentTitle(title)
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setStyle(
                    NotificationCompat.BigTextStyle()
                        .bigText(Html.fromHtml(messageText))
                )
            when (dialogType) {
                DialogType.INFORMATION -> builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                DialogType.QUESTION -> builder.setSmallIcon(android.R.drawable.ic_menu_help)
                DialogType.WARNING -> builder.setSmallIcon(android.R.drawable.ic_dialog_alert)
                DialogType.ERROR -> builder.setSmallIcon(R.drawable.indicator_input_error)
                else -> {}//other types get no icon
            }
            val notificationManager = NotificationManagerCompat.from(
                ObrolioLauncherApplication.activeInstance.applicationContext
            )
            // Reusing uniqueId means the same text posts again once the earlier notification has
            // been dismissed.
            notificationManager.notify(uniqueId, builder.build())
            AppLogger.log(
                LogGroup.INFO,
                TAG,
                "createNotification(): $title : $message"
            )
        }
    }
}
