/*
 * Samples memory on a background thread and writes it to the app log every ten seconds. start()
 * builds a thread from logTask only when none exists or the last one has ended. stop() interrupts
 * it, which ends the loop through the sleep's InterruptedException, so a later start() launches a
 * fresh thread. Each sample joins heap figures from the Java runtime and device figures from
 * ActivityManager, in MB, with "||".
 */
package app.util2

import android.app.ActivityManager
import android.content.Context
import app.log.AppLogger
import app.log.AppLogger.LogGroup
import com.obrolio.ObrolioLauncherApplication
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Logging memory info
 */
object MemoryLogger {
    private val TAG = MemoryLogger::class.java.name
    private var logThread: Thread? = null

    //default formatting
    private fun formatMb(mbValue: Double): String {
        // US symbols keep the decimal separator a dot on every device locale. CEILING rounds up,
        // so 1.231 becomes "1.24", and "#.##" drops trailing zeros, so 2.0 becomes "2".
        val symbols = DecimalFormatSymbols(Locale.US)
        val f = DecimalFormat("#.##", symbols)
        f.roundingMode = RoundingMode.CEILING
        return f.format(mbValue)
    }

    //MB
    private fun getHeapSize(): String {
        // Returns "max||used": max is the most the VM may grow the heap to, and used is the
        // allocated total minus its free part, both divided by 1048576 bytes per MB.
        val runtime = Runtime.getRuntime()
        //MB
        val totalMB = runtime.maxMemory() / 1048576.0
        //MB
        val usedMB = (runtime.totalMemory() - runtime.freeMemory()) / 1048576.0
        return formatMb(totalMB) + "||" + formatMb(usedMB)
    }

    fun getMemoryInformation(): String {
        val mi = ActivityManager.MemoryInfo()
        val activityManager =
            ObrolioLauncherApplication.getInstance().applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        activityManager.getMemoryInfo(mi)
        val availableMemory = String.format(
            "%s/%s",
            DeviceInfo.formatBytes(mi.availMem),
            DeviceInfo.formatBytes(mi.totalMem)
        )
        return availableMemory
    }

    private fun getAvailableMemory(): String {
        val mi = ActivityManager.MemoryInfo()
        val activityManager =
            ObrolioLauncherApplication.getInstance().applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        activityManager.getMemoryInfo(mi)

        //MB
        val totalMem = mi.totalMem / 1048576.0
        // availMem is what the system reports as available, so usedMem counts device-wide use, not
        // just this process.
        val freeMem = mi.availMem / 1048576.0
        //MB
        val usedMem = totalMem - freeMem

        return formatMb(totalMem) + "||" + formatMb(usedMem)
    }

    //loop forever to log memory stats
    private val logTask = Runnable {
        try {
            while (true) {
                // The check runs on every pass, so toggling MEMORY logging takes effect without
                // restarting the thread; the sleep happens either way.
                if (AppLogger.isEnabled(LogGroup.MEMORY)) {
                    val lifetime =
                        "Application lifetime: " + (System.currentTimeMillis() - ObrolioLauncherApplication.createdTimeMillis) + "ms"
                    AppLogger.log(
                        LogGroup.OTHER, TAG,
                        lifetime
                    )
                    AppLogger.log(
                        LogGroup.MEMORY_INFO, TAG,
                        getHeapSize() + "||" + getAvailableMemory()
                    )
                }
                Thread.sleep(10000)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun start() {
        if (logThread == null || !logThread!!.isAlive) {
            logThread = Thread(logTask)
        }
        if (logThread?.isAlive == false) {
            logThread!!.start()
            AppLogger.log(LogGroup.OTHER, TAG, "Memory log STARTED!")
        }
    }

    fun stop() {
        AppLogger.log(LogGroup.OTHER, TAG, "Memory log INTERRUPTED!")
        if (logThread != null) {
            logThread!!.interrupt()
        }
    }
}
