/*
 * Times an action in two steps. start() logs a START line and returns a SpeedObject stamped with
 * the current time. end() or logEnd() then logs the elapsed seconds for it under SPEED.
 */
package app.util2

import app.log.AppLogger

object SpeedLogger {
    data class SpeedObject(val classTag: String, val action: String, val startTime: Long)

    fun end(speedLogStartObject: SpeedObject) {
        logEnd(speedLogStartObject, speedLogStartObject.action)
    }

    fun logEnd(speedLogStartObject: SpeedObject, overrideAction: String) {
        AppLogger.log(
            AppLogger.LogGroup.SPEED, speedLogStartObject.classTag, overrideAction + " , "
                    + ("END: " + (System.currentTimeMillis() - speedLogStartObject.startTime).toDouble() / 1000) + " s"
        )
    }

    fun start(tag: String, action: String): SpeedObject {
        AppLogger.log(AppLogger.LogGroup.SPEED, tag, "$action , START")
        return SpeedObject(tag, action, System.currentTimeMillis())
    }
}
