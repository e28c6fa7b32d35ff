package adcore

import android.util.Log

/**
 * Writes the ad helpers' log lines to android.util.Log at the level each call names.
 */
object AdLogger {
    @JvmStatic
    fun logWarning(tag: String?, message: String) {
        Log.w(tag, message)
    }

    @JvmStatic
    fun logInfo(tag: String?, message: String) {
        Log.i(tag, message)
    }
}
