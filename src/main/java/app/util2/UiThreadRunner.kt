package app.util2

import android.app.Activity
import android.os.Looper
import app.log.AppLogger
import com.obrolio.ObrolioLauncherApplication
import java.util.concurrent.LinkedBlockingQueue

class UiThreadRunner {
    private fun isOnMainThread(): Boolean {
        return Looper.getMainLooper().thread == Thread.currentThread()
    }

    // the result is wrapped, as the queue does not accept null
    private fun runAndPut(resultQueue: LinkedBlockingQueue<Array<Any?>>, block: () -> Any?) {
        var result: Any? = null
        try {
            result = block.invoke()
        } finally {
            resultQueue.put(arrayOf(result))
        }
    }

    /**
     * Run a block on the UI thread, get back it's value.
     *
     * The calling thread waits until the block has been executed.
     */
    fun runBlocking(block: () -> Any?): Any? {
        if (ObrolioLauncherApplication.getAppContext() == null) {
            AppLogger.log(
                AppLogger.LogGroup.EXCEPTION, UiThreadRunner::class.simpleName,
                "Activity must be present. Block was not executed"
            )
            return null
        }
        val resultQueue = LinkedBlockingQueue<Array<Any?>>()
        if (!isOnMainThread()) {
            // Off the main thread the app context must be an Activity, or this cast fails.
            val activity = ObrolioLauncherApplication.getAppContext() as Activity
            activity.runOnUiThread { runAndPut(resultQueue, block) }
        } else {
            // Runs inline on the main thread. Posting it and then waiting would block the very
            // thread that has to run it.
            runAndPut(resultQueue, block)
        }
        // Blocks until the block has run and its wrapped result is queued.
        val result = resultQueue.take()[0]
        /* may be null */
        return result
    }
}
