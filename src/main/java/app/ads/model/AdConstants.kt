/*
 * Turns small integer codes, starting at 1, into names, and builds strings and log messages from
 * parts. The name mappings fall into two groups: formatIndex, formatName and errorName throw
 * NullPointerException for any code they do not list, while the others return the text "null". The
 * string helpers append nullable parts through StringBuilder, so a null part appears as the text
 * "null" rather than failing.
 */
package app.ads.model

import adcore.AdLogger
import app.ads.tasks.TypedValue
import android.util.Log
import org.json.JSONObject

/**
 * Helpers that map numeric codes to names and build text for logging.
 */
object AdConstants {

    /**
     * Shifts codes 1..4 down to -1..2, so 3 (vast) gives 1; any other code throws
     * NullPointerException.
     */
    @JvmStatic
    fun formatIndex(format: Int): Int = when (format) {
        1 -> -1
        2 -> 0
        3 -> 1
        4 -> 2
        else -> throw NullPointerException()
    }

    /**
     * Lower-case names for the same four codes as formatIndex; an unlisted code throws.
     */
    @JvmStatic
    fun formatName(format: Int): String = when (format) {
        1 -> "mraid"
        2 -> "html"
        3 -> "vast"
        4 -> "unknown"
        else -> throw NullPointerException()
    }

    /**
     * Int.hashCode returns the value itself, so value 5, offset 31, multiplier 17 gives (5 + 31) *
     * 17 = 612; a large result wraps around silently.
     */
    @JvmStatic
    fun combineHash(value: Int, offset: Int, multiplier: Int): Int = (value.hashCode() + offset) * multiplier

    // "null" is counted for a missing text
    @JvmStatic
    fun lengthWith(extra: Int, text: String?): Int = text.toString().length + extra

    /**
     * Builds a message-less exception and returns it without throwing, so the caller must throw
     * it.
     */
    @JvmStatic
    fun newCastException(value: TypedValue): ClassCastException = ClassCastException()

    /**
     * The end index is length + offset, exclusive: start 2, length 3, offset 2 on "abcdefg" gives
     * "cde". Out-of-range indices throw IndexOutOfBoundsException.
     */
    @JvmStatic
    fun subText(length: Int, offset: Int, start: Int, text: String): String =
        text.subSequence(start, length + offset).toString()

    /**
     * capacity only presizes the builder and does not limit the result.
     */
    @JvmStatic
    fun appendNumber(capacity: Int, number: Int, text: String?): String =
        StringBuilder(capacity).append(text).append(number).toString()

    @JvmStatic
    fun concat(first: String, second: String?, third: String?, fourth: String?): String =
        StringBuilder(first).append(second).append(third).append(fourth).toString()

    /**
     * Throws NullPointerException naming expression when value is null; otherwise value is not
     * used and a builder seeded with text is returned.
     */
    @JvmStatic
    fun newBuilder(value: String?, expression: String?, text: String): StringBuilder {
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(value, expression)
        return StringBuilder(text)
    }

    /**
     * The text is the message followed by the number, logged through android.util.Log at warning
     * level.
     */
    @JvmStatic
    fun logWarningWithNumber(capacity: Int, number: Int, message: String?, tag: String?) {
        Log.w(tag, StringBuilder(capacity).append(message).append(number).toString())
    }

    @JvmStatic
    fun logWarningWithException(exception: Exception?, message: String, tag: String?) {
        AdLogger.logWarning(tag, StringBuilder(message).append(exception).toString())
    }

    /**
     * optBoolean gives false for a missing or non-boolean key, so expected false matches a missing
     * key; a null expected throws NullPointerException.
     */
    @JvmStatic
    fun optBooleanEquals(json: JSONObject, key: String?, expected: Boolean?): Boolean =
        expected!! == json.optBoolean(key)

    @JvmStatic
    fun logInfoWithException(exception: Exception?, message: String, tag: String?) {
        AdLogger.logInfo(tag, StringBuilder(message).append(exception).toString())
    }

    /**
     * Only codes 1..6 are named; any other code throws.
     */
    @JvmStatic
    fun errorName(code: Int): String = when (code) {
        1 -> "URI_INVALID"
        2 -> "URI_UNRECOGNIZED"
        3 -> "AGE_GATE_FAILURE"
        4 -> "NO_HOST_ACTIVITY"
        5 -> "LOAD_NOT_FINISHED"
        6 -> "INTERNAL"
        else -> throw NullPointerException()
    }

    /**
     * Unlisted codes return the text "null" instead of throwing.
     */
    @JvmStatic
    fun connectionTypeName(type: Int): String = when (type) {
        1 -> "CONNECTION_UNKNOWN"
        2 -> "CONNECTION_ERROR"
        3 -> "CONNECTION_WIFI"
        4 -> "CONNECTION_MOBILE"
        else -> "null"
    }

    /**
     * Upper-case names for the same format codes as formatName, but an unlisted code returns
     * "null".
     */
    @JvmStatic
    fun formatEnumName(format: Int): String = when (format) {
        1 -> "MRAID"
        2 -> "HTML"
        3 -> "VAST"
        4 -> "UNKNOWN"
        else -> "null"
    }

    @JvmStatic
    fun trackingStatusName(status: Int): String = when (status) {
        1 -> "TRACKING_UNKNOWN"
        2 -> "TRACKING_ENABLED"
        3 -> "TRACKING_LIMITED"
        else -> "null"
    }

    @JvmStatic
    fun clickPreferenceName(preference: Int): String = when (preference) {
        1 -> "CLICK_PREFERENCE_EMBEDDED"
        2 -> "CLICK_PREFERENCE_NATIVE"
        else -> "null"
    }

    @JvmStatic
    fun removalReasonName(reason: Int): String = when (reason) {
        1 -> "NONE"
        2 -> "STOPPED_QUEUE"
        3 -> "MAX_COUNT_TIME_WINDOW"
        4 -> "FORCED_OUT"
        else -> "null"
    }
}
