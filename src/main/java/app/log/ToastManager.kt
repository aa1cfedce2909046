/*
 * Shows toast-style messages one at a time as Snackbars on the calling Activity's content view.
 * show enqueues a message and calls showNext, which returns at once while the shared showing flag
 * is set; otherwise it polls the queue and displays the next message. When a Snackbar is
 * dismissed, DismissCallback clears the flag and shows the following queued message, so messages
 * appear in arrival order.
 */
package app.log

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.TextView
import android.widget.Toast
import app.resources.cache.ResourceManager
import com.obrolio.R
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import java.util.LinkedList
import java.util.Queue

internal object ToastManager {
    private val tag = ToastManager::class.simpleName
    var showing = false
    val queue: Queue<ToastData> = LinkedList()

    private fun showNext(context: Context) {
        if (showing) {
            return
        }
        showing = true
        // This is non-null here, because show offers before calling and the callback checks that
        // the queue is not empty.
        val toast = queue.poll()
        // Toast durations (0 short, 1 long, negative indefinite) mapped to Snackbar durations
        val mappedShort = if (toast.duration.compareTo(Toast.LENGTH_SHORT) == 0) Snackbar.LENGTH_SHORT else toast.duration
        val mappedLong = if (toast.duration.compareTo(Toast.LENGTH_LONG) == 0) Snackbar.LENGTH_LONG else mappedShort
        // For example, 0 becomes Snackbar.LENGTH_SHORT, 1 becomes LENGTH_LONG, -1 becomes
        // LENGTH_INDEFINITE, and 3000 passes through unchanged as milliseconds.
        val duration = if (toast.duration < 0) Snackbar.LENGTH_INDEFINITE else mappedLong
        // The context must be an Activity; any other Context makes this cast throw.
        val content: View = (context as Activity).window.decorView.findViewById<View>(android.R.id.content)!!
        val snack: Snackbar = Snackbar.make(
            content,
            toast.text,
            duration
        )
        snack.setBackgroundTint(Color.parseColor("#343434"))
        snack.setTextColor(Color.WHITE)
        snack.setActionTextColor(Color.parseColor("#46b4e7"))
        // The action only dismisses the bar, which then runs DismissCallback.
        snack.setAction(
            ResourceManager.getInstance().getStringForApp("@string/\$toastDismissMessage"),
            View.OnClickListener { snack.dismiss() }
        )
        snack.addCallback(
            DismissCallback(
                snack,
                context
            )
        )
        (snack.view.findViewById<View?>(R.id.snackbar_text) as TextView).setMaxLines(10)
        snack.show()
        AppLogger.log(
            AppLogger.LogGroup.INFO,
            tag,
            "GnToast " + (toast.textId as String) + " " + (toast.text as String)
        )
    }

    @JvmStatic
    fun show(context: Context, textId: CharSequence, text: CharSequence, duration: Int) {
        // Both values are stored as Strings, which the casts in the log message in showNext depend
        // on.
        queue.offer(ToastData(textId.toString(), text.toString(), duration))
        showNext(context)
    }

    private class DismissCallback(private val snack: Snackbar, private val c: Context) :
        BaseTransientBottomBar.BaseCallback<Snackbar>() {
        override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
            super.onDismissed(transientBottomBar, event)
            snack.removeCallback(this)
            // The flag is cleared before calling showNext, so that call does not return early.
            showing = false
            if (!queue.isEmpty()) {
                showNext(c)
            }
        }
    }
}
