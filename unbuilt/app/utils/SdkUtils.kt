/*
 * Gathers font, math, JSON, consent and platform helpers behind one abstract base whose instance
 * methods build Typefaces and leave the loader, mode and compare-and-set hooks to subclasses. Both
 * Typeface builders copy their source to a temporary file, hand its path to
 * Typeface.createFromFile and delete the file when done. The companion object holds stateless
 * helpers that share no fields of their own; any shared state they touch lives in singletons such
 * as SdkCore, AdEventManager and SdkLogger. Among them, addDataUseConsent and isFeatureEnabled
 * read SdkCore components, and only addDataUseConsent initializes the core first when it has not
 * been initialized yet.
 */
package app.utils

import ad.events.AdEventManager
import ad.events.AdEventTracker
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.text.SpannableStringBuilder
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.EdgeEffect
import androidx.core.widget.f_2
import androidx.core.widget.g_2
import androidx.work.d_2
import androidx.work.e_2
import collections.Buffer
import com.google.crypto.tink.shaded.protobuf.h_2
import config.SdkConfig
import converters.JsonConverter
import creative.CreativeFeedback
import diag.Diagnostics
import enums.ResponseCategory
import features.Feature
import feedback.Reason
import feedback.ReasonComparator
import fontfamily.FontInfo
import fonts.FontEntry
import futures.FutureListener
import futures.FutureWaiter
import futures.PendingFuture
import ignite.IgniteInfo
import info.SdkInfo
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.ObjectInputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.math.RoundingMode
import java.net.URL
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import json.JsonUtils
import listeners.Listener
import logging.Probe
import logging.SdkLogger
import logparams.LogParam
import logs.LogEvent
import logs.LogLevel
import maps.MapUtil
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import params.EventParam
import parsing.JsonException
import platform.SdkVersion
import privacy.PrivacyConsent
import privacy.PrivacyStandard
import records.EventRecord
import reflect.Reflection
import sdk.AdErrorCode
import sdk.AdEvent
import sdk.AdLogger
import sdk.ConfigHolder
import sdk.ConfigState
import sdk.ConsentManager
import sdk.ModuleHolder
import sdk.SdkCore
import sdk.StorageHolder
import serializer.Message
import serializers.DescriptorWrapper
import serializers.ProtoAdapter
import serializers.ProtoSerializers
import store.SdkStore
import streams.Resource
import text.Strings
import tracking.AdListener
import tracking.AdSource
import util.Utils
import vast.VastError

abstract class SdkUtils {

    constructor() {
        ConcurrentHashMap<Any, Any>()
    }

    constructor(value: Int)

    open fun setActive(active: Boolean) {}

    /**
     * Typeface.createFromFile needs a path, so the stream is first copied into a temporary file.
     * The result is null when no temp file can be made, when the copy reports failure, or when
     * font creation throws a RuntimeException.
     */
    open fun createFromInputStream(context: Context, stream: InputStream): Typeface? {
        val file = Utils.createTempFile(context) ?: return null
        try {
            if (!Utils.copyStreamToFile(stream, file)) {
                return null
            }
            return Typeface.createFromFile(file.path)
        } catch (e: RuntimeException) {
            return null
        } finally {
            // The finally block runs on every path once the file exists, including the successful
            // return, so the temporary copy never outlives the call.
            file.delete()
        }
    }

    /**
     * Follows the same temporary-file flow as createFromInputStream, with the raw resource id as
     * the source.
     */
    open fun createFromResourceFile(
        context: Context,
        resources: Resources,
        id: Int,
        path: String?,
        style: Int
    ): Typeface? {
        val file = Utils.createTempFile(context) ?: return null
        try {
            if (!Utils.copyResourceToFile(file, resources, id)) {
                return null
            }
            return Typeface.createFromFile(file.path)
        } catch (e: RuntimeException) {
            return null
        } finally {
            file.delete()
        }
    }

    /**
     * The base class reports every Feature as supported; a subclass can override this to narrow
     * it.
     */
    open fun isSupported(feature: Feature): Boolean {
        return true
    }

    /**
     * Picks the font whose weight and italic flag are closest to the requested style
     * (bit 0: bold, bit 1: italic).
     */
    open fun findBestFont(fonts: Array<FontEntry>, style: Int): FontEntry? {
        Probe(6)
        // Bit 0 of style selects the target weight: 700 when set, 400 when clear.
        val targetWeight = if ((style and 1) == 0) 400 else 700
        val italic = (style and 2) != 0
        var best: FontEntry? = null
        var bestScore = Int.MAX_VALUE
        for (font in fonts) {
            // The weight gap is doubled and an italic mismatch adds only 1, so weight dominates.
            // For a target of 700 upright, a 700 italic font scores 1 and a 600 upright font
            // scores 200.
            val score = Math.abs(font.weight - targetWeight) * 2 + (if (font.italic == italic) 0 else 1)
            // The strict comparison keeps the earliest font on a tie. An empty array leaves best
            // null, so null is returned.
            if (best == null || bestScore > score) {
                best = font
                bestScore = score
            }
        }
        return best
    }

    /**
     * The abstract members below carry no behaviour in this class; each concrete subclass supplies
     * it.
     */
    abstract fun load(context: Context, id: String, config: SdkConfig, listener: Listener, store: SdkStore)

    abstract fun initialize(context: Context, config: SdkConfig, listener: Listener, store: SdkStore)

    abstract fun setMode(mode: Int)

    abstract fun setName(name: String)

    abstract fun putNext(waiter: FutureWaiter, next: FutureWaiter?)

    abstract fun putThread(waiter: FutureWaiter, thread: Thread?)

    abstract fun setEnabled(enabled: Boolean)

    abstract fun reset()

    abstract fun compareAndSetListeners(
        future: PendingFuture,
        expect: FutureListener?,
        update: FutureListener?
    ): Boolean

    abstract fun compareAndSetValue(future: PendingFuture, expect: Any?, update: Any?): Boolean

    abstract fun compareAndSetWaiters(future: PendingFuture, expect: FutureWaiter?, update: FutureWaiter?): Boolean

    abstract fun createFromFontFamily(
        context: Context,
        family: FontInfo,
        resources: Resources,
        style: Int
    ): Typeface?

    abstract fun createFromFonts(context: Context, fonts: Array<FontEntry>, style: Int): Typeface?

    companion object {

        @JvmStatic
        @Throws(JsonException::class, JSONException::class)
        fun parseCreativeFeedback(json: JSONObject): CreativeFeedback {
            // The reasons object must be present, or getJSONObject throws JSONException. Its keys
            // must parse as integers, or parseInt throws NumberFormatException. Its values are
            // cast to String.
            val reasons = ArrayList<Reason>()
            val map = JsonUtils.toMap(json.getJSONObject("reasons"))
            // An empty reasons dictionary is rejected with JsonException rather than producing
            // feedback with no reasons.
            if (map.isEmpty()) {
                throw JsonException("CreativeFeedback's `reasons` dictionary is empty.")
            }
            for (entry in map.entries) {
                val code = Integer.parseInt(entry.key as String)
                val text = entry.value as String
                reasons.add(Reason(code, text))
            }
            // Sorting is skipped for a single reason because one element is already in order.
            if (reasons.size > 1) {
                reasons.sortWith(ReasonComparator(1))
            }
            // getString throws JSONException when loggerURL is missing, so both keys are required.
            val loggerUrl = json.getString("loggerURL")
            val sortedReasons = reasons.toList()
            return CreativeFeedback(loggerUrl, sortedReasons)
        }

        /** Binary GCD of two non-negative values. */
        @JvmStatic
        fun gcd(a: Long, b: Long): Long {
            // Both inputs must be non-negative. A zero input returns the other value, so gcd(0, 0)
            // is 0.
            Utils.checkNonNegative(a, "a")
            Utils.checkNonNegative(b, "b")
            if (a == 0L) {
                return b
            }
            if (b == 0L) {
                return a
            }
            // The trailing zero bits are stripped from both values so the loop works on odd
            // numbers only. The smaller of the two shift counts is the shared power of two, and it
            // is restored at the end.
            val aTwos = java.lang.Long.numberOfTrailingZeros(a)
            var x = a shr aTwos
            val bTwos = java.lang.Long.numberOfTrailingZeros(b)
            var y = b shr bTwos
            while (x != y) {
                // delta shr 63 is all ones when delta is negative, so minDeltaOrZero is delta when
                // x < y and 0 otherwise. This yields |x - y| without a branch, and y becomes
                // min(x, y).
                val delta = x - y
                val minDeltaOrZero = delta shr 63 and delta
                val absDelta = delta - minDeltaOrZero - minDeltaOrZero
                y += minDeltaOrZero
                // The difference of two odd numbers is even, so its trailing zeros are shifted out
                // to keep x odd. Example gcd(12, 18): x=3, y=9, delta=-6, y=3, x=6>>1=3; the loop
                // stops and 3 shl min(2, 1) gives 6.
                x = absDelta shr java.lang.Long.numberOfTrailingZeros(absDelta)
            }
            return x shl Math.min(aTwos, bTwos)
        }

        @JvmStatic
        fun buildLogJson(event: LogEvent, extraParams: ArrayList<LogParam>?): JSONObject? {
            // Optional text fields are added only when they are non-empty. timestamp, samplingRate
            // and severity are always put in the map.
            val map = HashMap<String, Any?>()
            map["timestamp"] = event.timestamp
            val message = event.message
            if (message != null && !message.isEmpty()) {
                map["message"] = message
            }
            if (event.url?.host != null) {
                if (!event.url?.host!!.isEmpty()) {
                    map["host"] = event.url?.host
                }
            }
            // The let block yields null only when url is null, so this test only checks that a URL
            // exists. "secured" then records whether its protocol is https, ignoring case.
            if (event.url?.let { it.protocol.lowercase(Locale.getDefault()) == "https" } != null) {
                map["secured"] = event.url?.let { it.protocol.lowercase(Locale.getDefault()) == "https" }
            }
            map["samplingRate"] = event.samplingRate
            val type = event.type
            if (type != null && !type.isEmpty()) {
                map["type"] = type
            }
            val ordinal = event.level.ordinal
            // Level ordinals 0 to 3 map to debug, info, warning and error; any other ordinal
            // stores an empty string.
            map["severity"] = when (ordinal) {
                0 -> "debug"
                1 -> "info"
                2 -> "warning"
                3 -> "error"
                else -> ""
            }
            val params = event.params
            if (params != null) {
                for (param in params as List<LogParam>) {
                    map[param.name()] = param.value()
                }
            }
            try {
                if (extraParams != null) {
                    // The extra parameters are put after the event's own parameters, so an extra
                    // parameter with the same name replaces the event's value.
                    for (param in extraParams) {
                        map[param.name()] = param.value()
                    }
                }
                // null is returned when conversion throws JSONException or produces an object with
                // no keys.
                val json = JsonConverter.toJson(map)
                if (json.length() > 0) {
                    return json
                }
            } catch (e: JSONException) {
            }
            return null
        }

        @JvmStatic
        fun getDefaultPreferences(context: Context): SharedPreferences {
            // The file is named packageName + "_preferences" and opened with mode 0
            // (MODE_PRIVATE), the same file PreferenceManager uses for its default preferences.
            return context.getSharedPreferences(context.packageName + "_preferences", 0)
        }

        @JvmStatic
        fun getDistance(effect: EdgeEffect): Float {
            // Below API 31 no distance is read from the effect, and 0 is returned.
            if (Build.VERSION.SDK_INT >= 31) {
                return g_2.b(effect)
            }
            return 0.0f
        }

        /**
         * Reads the whole response body of [url]. When [finalUrl] is given, its first slot
         * receives the URL the connection ended up at.
         */
        @JvmStatic
        fun readUrl(url: URL, finalUrl: Array<String?>?): String? {
            var result: String? = null
            var input: BufferedInputStream? = null
            var output: ByteArrayOutputStream? = null
            try {
                // Any IOException from here on ends reading, and whatever was buffered so far is
                // returned. When the failure comes before output exists, the result is null.
                val connection = url.openConnection()
                val inputStream = connection.getInputStream()
                if (finalUrl != null && finalUrl.size > 0) {
                    // The URL is read after getInputStream has connected, so when the connection
                    // followed redirects it holds the final location.
                    finalUrl[0] = connection.url.toString()
                }
                input = BufferedInputStream(inputStream, 4096)
                output = ByteArrayOutputStream(4096)
                val buffer = ByteArray(4096)
                var count = 0
                // count starts at 0, so the first write is empty. The loop ends when read returns
                // -1 at the end of the stream.
                while (count != -1) {
                    output.write(buffer, 0, count)
                    count = input.read(buffer)
                }
            } catch (e: IOException) {
                // Return whatever was read before the failure
            } catch (e: Throwable) {
                // For failures other than IOException, the streams are closed on a best-effort
                // basis and the original throwable is rethrown.
                try {
                    if (output != null) {
                        output.toString()
                        output.close()
                    }
                    input?.close()
                } catch (ignored: IOException) {
                }
                throw e
            }
            try {
                if (output != null) {
                    // The body is decoded with the platform default charset.
                    result = output.toString()
                    output.close()
                }
            } catch (e: IOException) {
                return result
            }
            try {
                input?.close()
            } catch (e: IOException) {
            }
            return result
        }

        @JvmStatic
        fun Message.asNullable(): Message {
            // A message whose descriptor is already nullable is returned as is, so calling this
            // twice does not wrap it twice.
            return if (!descriptor.isNullable()) DescriptorWrapper(this) else this
        }

        @JvmStatic
        fun intToBackoffPolicy(value: Int): Int {
            // The stored values 0 and 1 become 1 and 2. Any other value throws
            // IllegalArgumentException, with the value included in the message.
            return when (value) {
                0 -> 1
                1 -> 2
                else -> throw IllegalArgumentException(Strings.wrap(value, "Could not convert ", " to BackoffPolicy"))
            }
        }

        @JvmStatic
        fun intToNetworkType(value: Int): Int {
            // Values 0 to 4 shift up by one. Value 5 maps to 6 only on API 30 and later; on older
            // releases it throws like any unknown value.
            return when (value) {
                0 -> 1
                1 -> 2
                2 -> 3
                3 -> 4
                4 -> 5
                else -> {
                    if (Build.VERSION.SDK_INT < 30 || value != 5) {
                        throw IllegalArgumentException(Strings.wrap(value, "Could not convert ", " to NetworkType"))
                    }
                    6
                }
            }
        }

        @JvmStatic
        fun intToOutOfQuotaPolicy(value: Int): Int {
            // Shifts 0 and 1 up by one; any other value throws.
            return when (value) {
                0 -> 1
                1 -> 2
                else -> throw IllegalArgumentException(Strings.wrap(value, "Could not convert ", " to OutOfQuotaPolicy"))
            }
        }

        @JvmStatic
        fun intToState(value: Int): Int {
            // Shifts 0 to 5 up by one, so 3 becomes 4; any other value throws.
            return when (value) {
                0 -> 1
                1 -> 2
                2 -> 3
                3 -> 4
                4 -> 5
                5 -> 6
                else -> throw IllegalArgumentException(Strings.wrap(value, "Could not convert ", " to State"))
            }
        }

        @JvmStatic
        fun isFeatureEnabled(): Boolean {
            // Never initializes the core. The result is false unless the core is initialized and
            // has both a context and an application.
            val core = SdkCore.INSTANCE
            if (core.isInitialized()) {
                val components = core.components
                if (components.context != null && components.application != null) {
                    try {
                        // Any exception while reading the configuration, including a failed cast,
                        // is swallowed and turns into false.
                        return ((components.configHolder.value as ConfigHolder).configState.value as ConfigState).featureEnabled
                    } catch (e: Exception) {
                    }
                }
            }
            return false
        }

        @JvmStatic
        fun listOfOne(element: Any?): List<Any?> {
            // The list is immutable and holds exactly one element, which may be null.
            return Collections.singletonList(element)
        }

        @JvmStatic
        fun logVastError(tracker: AdEventTracker?, error: VastError, vastResponse: String?) {
            // Nothing happens when tracker is null, not even the log line.
            if (tracker != null) {
                val message = error.message
                SdkLogger.getInstance().log("a", message)
                val errorName = error.name
                val param = EventParam(8)
                // The event payload always carries message, VASTCode and smartCode; VASTResponse
                // is added only when a response text was given.
                val map: HashMap<String, Any?> = MapUtil.newMap("message", message)
                if (vastResponse != null) {
                    map["VASTResponse"] = vastResponse
                }
                map["VASTCode"] = error.vastCode
                map["smartCode"] = error.smartCode
                try {
                    // When JSON conversion fails, the failure is logged and the parameter is still
                    // sent, only without data.
                    val json = JsonConverter.toJson(map)
                    if (json.length() > 0) {
                        param.data = json
                    }
                } catch (e: JSONException) {
                    SdkLogger.getInstance().log("SCSLogVastErrorNode", "Error while creating the SCSLogVastErrorNode")
                }
                val params = ArrayList<EventParam>()
                params.add(param)
                // The event is named after the error, has ERROR level and the "vast_error" type,
                // and carries the current SDK version. It is dispatched only when createEvent
                // returns a non-null event.
                val event = AdEventManager.getInstance()
                    .createEvent(errorName, LogLevel.ERROR, "vast_error", SdkInfo.getInstance().version, params)
                if (event != null) {
                    val manager = AdEventManager.getInstance()
                    // The tracker's source and listener must be AdSource and AdListener, or these
                    // casts throw ClassCastException.
                    val source = tracker.source as AdSource
                    val listener = tracker.listener as AdListener
                    val enabled = tracker.enabled
                    manager.logEvent(event, source, listener, null, 6, tracker.target, enabled)
                }
            }
        }

        @JvmStatic
        fun onPullDistance(effect: EdgeEffect, deltaDistance: Float, displacement: Float): Float {
            // From API 31 the delegate's return value is used. Below that, the pull is applied
            // through another call and deltaDistance is returned unchanged.
            if (Build.VERSION.SDK_INT >= 31) {
                return g_2.c(effect, deltaDistance, displacement)
            }
            f_2.a(effect, deltaDistance, displacement)
            return deltaDistance
        }

        /** Multiplies, clamping to Long.MIN_VALUE / Long.MAX_VALUE on overflow. */
        @JvmStatic
        fun saturatedMultiply(a: Long, b: Long): Long {
            // The four leading-zero counts add up to roughly 128 minus the combined bit lengths of
            // a and b. Above 65 the product always fits in a Long, so plain multiplication is
            // used. Example: 3 and 5 give 62+0+61+0=123, so the result is 15.
            val leadingZeros = java.lang.Long.numberOfLeadingZeros(a) +
                java.lang.Long.numberOfLeadingZeros(a.inv()) +
                java.lang.Long.numberOfLeadingZeros(b) +
                java.lang.Long.numberOfLeadingZeros(b.inv())
            if (leadingZeros > 65) {
                return a * b
            }
            // (a xor b) ushr 63 is 1 when the signs differ, and MAX_VALUE + 1 wraps to MIN_VALUE.
            // limit is therefore the bound in the direction the product's sign points.
            val limit = ((a xor b) ushr 63) + Long.MAX_VALUE
            // Fewer than 64 leading zeros means the product surely overflows; 2^40 times 2^40
            // gives 23+0+23+0=46. MIN_VALUE times a negative number is caught here because the
            // division check below cannot detect it: -1 * MIN_VALUE wraps to MIN_VALUE, and
            // MIN_VALUE / -1 equals MIN_VALUE again.
            if ((leadingZeros < 64) or ((b == Long.MIN_VALUE) and (a < 0L))) {
                return limit
            }
            val result = a * b
            // In the borderline range the product is checked by dividing it back. A mismatch means
            // the product wrapped, so limit is returned.
            if (a != 0L && result / a != b) {
                return limit
            }
            return result
        }

        @JvmStatic
        fun setDebugLevel() {
            com.yandex.div.evaluable.function.a_2.s(3, "level")
            // The level is assigned after the helper call, so if that call throws, AdLogger.level
            // stays unchanged.
            AdLogger.level = 3
        }

        @JvmStatic
        fun createAdapter(serializer: Message): ProtoAdapter {
            // Each adapter is built over the shared ProtoSerializers instance.
            val serializers = ProtoSerializers.INSTANCE
            return ProtoAdapter(serializers, serializer, 1)
        }

        @JvmStatic
        fun Throwable.stackTraceText(): String {
            val writer = StringWriter()
            val printWriter = PrintWriter(writer)
            printStackTrace(printWriter)
            // The flush ensures all printed text has reached the StringWriter before it is read.
            printWriter.flush()
            return writer.toString()
        }

        @JvmStatic
        fun parseIgniteVersion(json: JSONObject): IgniteInfo {
            // The defaults mean that a missing "data" or "features" entry yields an empty version
            // and false.
            var version = ""
            var hasGetProperty = false
            try {
                if (json.has("data")) {
                    val data = json.optJSONObject("data")
                    if (data != null) {
                        version = data.optString("igniteVersion", "")
                        if (data.has("features")) {
                            val features = data.optJSONArray("features")
                            if (features != null) {
                                // Entries are scanned from last to first, and the scan stops at
                                // the first whose type equals GET_PROPERTY, ignoring case.
                                for (i in features.length() - 1 downTo 0) {
                                    val feature = features.optJSONObject(i)
                                    if (feature.has("type") &&
                                        "GET_PROPERTY".equals(feature.optString("type", ""), ignoreCase = true)
                                    ) {
                                        hasGetProperty = true
                                        break
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // An exception during parsing is logged, not thrown. A version already read before
                // the exception is still returned.
                Diagnostics.log("IgniteVersionParser: exception on parse: %s", e.message)
            }
            return IgniteInfo(hasGetProperty, version)
        }

        @JvmStatic
        fun stateToInt(state: Int): Int {
            // Category ordinals 0 to 5 are returned unchanged; any other ordinal throws
            // IllegalArgumentException.
            val ordinal = ResponseCategory.ordinal(state)
            return when (ordinal) {
                0 -> 0
                1 -> 1
                2 -> 2
                3 -> 3
                4 -> 4
                5 -> 5
                else -> throw IllegalArgumentException(
                    "Could not convert " + androidx.recyclerview.widget.i_2.A(state) + " to int"
                )
            }
        }

        @JvmStatic
        fun toBundles(records: ArrayList<EventRecord>): ArrayList<Bundle> {
            // Builds one Bundle per record, in the same order. Each Bundle holds only event_type
            // and event_timestamp, and an empty list gives an empty list.
            val bundles = ArrayList<Bundle>()
            for (record in records) {
                val bundle = Bundle()
                bundle.putInt("event_type", record.type)
                bundle.putLong("event_timestamp", record.timestamp)
                bundles.add(bundle)
            }
            return bundles
        }

        @JvmStatic
        fun readNullable(parcel: Parcel, creator: Parcelable.Creator<*>): Any? {
            // Expects an int presence marker written before the object. A non-zero marker makes
            // the creator read the object from the parcel's current position; 0 yields null and
            // consumes only the marker.
            return if (parcel.readInt() != 0) creator.createFromParcel(parcel) else null
        }

        @JvmStatic
        fun describeError(error: Throwable): List<String?> {
            val parts = arrayOfNulls<String>(3)
            parts[0] = error.javaClass.simpleName
            parts[1] = error.toString()
            val cause = error.cause
            val stackTrace = Log.getStackTraceString(error)
            // String concatenation writes a missing cause as "null", so the third entry is always
            // present.
            parts[2] = "Cause: " + cause + ", Stacktrace: " + stackTrace
            return listOf(*parts)
        }

        @JvmStatic
        fun addDataUseConsent(context: Context, consent: PrivacyConsent) {
            val core = SdkCore.INSTANCE
            // The core is initialized on demand and then checked again. If initialization does not
            // succeed, the call does nothing at all.
            if (!core.isInitialized()) {
                core.initialize(context)
            }
            if (core.isInitialized()) {
                val consentManager: ConsentManager =
                    ((core.components.moduleHolder.value as ModuleHolder).storageHolder.value as StorageHolder).consentManager
                val name = consent.name
                // A consent with a null or empty name is not stored. Instead a persistence error
                // event is tracked, failures of that tracking are swallowed, and an error is
                // logged.
                if (name != null && name.length != 0) {
                    val store = consentManager.store
                    AdLogger.log("Chartboost", "Added privacy standard: " + consent.name + " with consent: " + consent.consent())
                    val standards = store.entries as HashMap<Any?, Any?>
                    // Keyed by name, so a second consent for the same standard replaces the first.
                    standards[consent.name] = consent
                    val preferences = store.preferences as SharedPreferences?
                    if (preferences != null) {
                        // The whole map is serialized on every call, not just the new entry. A
                        // JSONException for one standard is printed, and that entry is still
                        // appended, possibly incomplete.
                        val array = JSONArray()
                        for (standard in standards.values as Collection<PrivacyStandard>) {
                            val json = JSONObject()
                            try {
                                json.put("privacyStandard", standard.name)
                                json.put("consent", standard.consent())
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                            array.put(json)
                        }
                        // apply() writes the preference asynchronously, so the call returns before
                        // the value reaches disk.
                        preferences.edit().putString("privacy_standards", array.toString()).apply()
                    }
                } else {
                    try {
                        consentManager.trackEvent(AdEvent(AdErrorCode.PERSISTENCE_ERROR, "", "", "", null, 48, 0))
                    } catch (e: Exception) {
                    }
                    AdLogger.logError("PutDataUseConsentUseCase", "addDataUseConsent failed")
                }
            }
        }

        /** Sets [span] over the range, first removing identical spans of the same type. */
        @JvmStatic
        fun replaceSpan(builder: SpannableStringBuilder, span: Any, start: Int, end: Int) {
            // Only spans of the same class that cover exactly start..end with flags 33
            // (SPAN_EXCLUSIVE_EXCLUSIVE) are removed. Overlapping or differently flagged spans
            // stay, so repeated calls do not stack identical spans.
            for (existing in builder.getSpans(start, end, span.javaClass)) {
                if (builder.getSpanStart(existing) == start &&
                    builder.getSpanEnd(existing) == end &&
                    builder.getSpanFlags(existing) == 33
                ) {
                    builder.removeSpan(existing)
                }
            }
            builder.setSpan(span, start, end, 33)
        }

        @JvmStatic
        fun addSuppressed(error: Throwable, exception: Throwable) {
            // Throwable.addSuppressed rejects a throwable suppressing itself, so that case is
            // skipped.
            if (error !== exception) {
                val sdkVersion = SdkVersion.value
                // Below SdkVersion 19 the method is called by reflection when it was found, and
                // nothing happens when it was not. A null SdkVersion takes the direct call.
                if (sdkVersion != null && sdkVersion < 19) {
                    val method = Reflection.addSuppressedMethod
                    method?.invoke(error, exception)
                } else {
                    error.addSuppressed(exception)
                }
            }
        }

        @JvmStatic
        @Throws(IOException::class)
        fun appendElement(builder: StringBuilder, element: Any?, transform: ((Any?) -> CharSequence)?) {
            // A transform, when given, takes priority. Otherwise null and CharSequence values are
            // appended directly, with null written as "null", a Char is appended as a character,
            // and anything else through toString().
            if (transform != null) {
                builder.append(transform(element))
            } else if (if (element == null) true else element is CharSequence) {
                builder.append(element as CharSequence?)
            } else if (element is Char) {
                builder.append(element)
            } else {
                builder.append(element.toString() as CharSequence)
            }
        }

        @JvmStatic
        fun build(buffer: Buffer): Buffer {
            // Only a buffer with no backing buffer may be built; one with a backing buffer throws
            // IllegalStateException.
            if (buffer.backing != null) {
                throw IllegalStateException()
            }
            buffer.checkIsMutable()
            // The buffer is marked read-only. An empty buffer returns the shared EMPTY instance
            // instead of itself.
            buffer.isReadOnly = true
            return if (buffer.length <= 0) Buffer.EMPTY else buffer
        }

        /** Reads a count followed by (uri, flag) pairs written with an ObjectOutputStream. */
        @JvmStatic
        fun readUriTriggers(bytes: ByteArray?): e_2 {
            val triggers = e_2()
            // A null input yields an empty container rather than an error.
            if (bytes == null) {
                return triggers
            }
            val input = ByteArrayInputStream(bytes)
            var objectInput: ObjectInputStream? = null
            try {
                objectInput = ObjectInputStream(input)
                // Reads an int count, then that many pairs of a UTF string parsed as a Uri and a
                // boolean flag, adding each pair in order.
                var count = objectInput.readInt()
                while (count > 0) {
                    val uri = Uri.parse(objectInput.readUTF())
                    val flag = objectInput.readBoolean()
                    val trigger = d_2(uri, flag)
                    triggers.a.add(trigger)
                    count--
                }
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                // Both streams are closed in the finally block on every path, each in its own try
                // so one failure cannot skip the other.
                if (objectInput != null) {
                    try {
                        objectInput.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
                try {
                    input.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            return triggers
        }

        @JvmStatic
        fun closeQuietly(resource: Resource?) {
            // A null resource is ignored and an IOException from close is swallowed; other
            // exceptions still propagate.
            if (resource != null) {
                try {
                    resource.close()
                } catch (e: IOException) {
                }
            }
        }

        @JvmStatic
        fun Context.dataStoreFile(fileName: String): File {
            // The file lives under the application's filesDir in a "datastore" folder. The file is
            // not created here; only its path is built.
            return File(applicationContext.filesDir, "datastore/$fileName")
        }

        /** Divides [p] by [q], rounding the quotient with [mode]. */
        @JvmStatic
        fun divide(p: Long, q: Long, mode: RoundingMode): Long {
            // A zero q throws ArithmeticException here. Long division truncates toward zero, so
            // DOWN never needs an adjustment.
            val quotient = p / q
            val remainder = p - q * quotient
            if (remainder == 0L) {
                return quotient
            }
            // signum is -1 when p and q have different signs and 1 otherwise, which is the
            // direction a rounding step moves the quotient.
            val signum = ((p xor q) shr 63).toInt() or 1
            val increment = when (mode) {
                RoundingMode.UNNECESSARY -> {
                    // This branch is reached only with a non-zero remainder, so UNNECESSARY always
                    // throws.
                    if (remainder != 0L) {
                        throw ArithmeticException("mode was UNNECESSARY, but rounding was necessary")
                    }
                    false
                }
                RoundingMode.DOWN -> false
                // Truncation moved a negative result up, so FLOOR steps down only when signum is
                // negative; CEILING mirrors this for positive results.
                RoundingMode.FLOOR -> signum < 0
                RoundingMode.UP -> true
                RoundingMode.CEILING -> signum > 0
                RoundingMode.HALF_DOWN, RoundingMode.HALF_UP, RoundingMode.HALF_EVEN -> {
                    val absRemainder = Math.abs(remainder)
                    // Compares |remainder| with half of |q| without computing 2*|remainder|, which
                    // could overflow. A result of 0 is an exact tie.
                    val comparison = absRemainder - (Math.abs(q) - absRemainder)
                    if (comparison == 0L) {
                        // On a tie, HALF_UP rounds away from zero, HALF_EVEN rounds only when the
                        // quotient is odd, and HALF_DOWN keeps it. Example divide(7, 2,
                        // HALF_EVEN): quotient 3, remainder 1, comparison 0, and 3 is odd, so the
                        // result is 4.
                        mode == RoundingMode.HALF_UP || mode == RoundingMode.HALF_EVEN && (1L and quotient) != 0L
                    } else {
                        comparison > 0L
                    }
                }
                else -> throw AssertionError()
            }
            // Example divide(-7, 2, FLOOR): quotient -3, remainder -1, signum -1, so the result is
            // -4.
            return if (increment) quotient + signum.toLong() else quotient
        }

        @JvmStatic
        fun equal(a: Any?, b: Any?): Boolean {
            // Two nulls are equal. A null first argument against a non-null second returns false
            // without calling equals.
            return a === b || a != null && a.equals(b)
        }

        /** Escapes bytes the way text-format string literals are written. */
        @JvmStatic
        fun escapeBytes(bytes: h_2): String {
            // The builder is sized to the byte count and grows when escapes make the output
            // longer.
            val builder = StringBuilder(bytes.size())
            var i = 0
            while (i < bytes.size()) {
                val b = bytes.c(i)
                // Double quote, apostrophe, backslash and the control bytes 7 to 13 get their
                // single-letter C-style escapes.
                when (b.toInt()) {
                    34 -> builder.append("\\\"")
                    39 -> builder.append("\\'")
                    92 -> builder.append("\\\\")
                    7 -> builder.append("\\a")
                    8 -> builder.append("\\b")
                    9 -> builder.append("\\t")
                    10 -> builder.append("\\n")
                    11 -> builder.append("\\v")
                    12 -> builder.append("\\f")
                    13 -> builder.append("\\r")
                    else -> {
                        // Bytes are signed, so values above 127 arrive negative and fall through
                        // to the octal branch along with other non-printable bytes.
                        if (b >= 32 && b <= 126) {
                            builder.append(b.toInt().toChar())
                        } else {
                            // Octal escape
                            builder.append('\\')
                            // The top digit keeps only two bits, so the sign extension of a
                            // negative byte is dropped. For example, byte -1 is written as \377
                            // and byte 0 as \000.
                            builder.append(((b.toInt() ushr 6 and 3) + 48).toChar())
                            builder.append(((b.toInt() ushr 3 and 7) + 48).toChar())
                            builder.append(((b.toInt() and 7) + 48).toChar())
                        }
                    }
                }
                i++
            }
            return builder.toString()
        }

        @JvmStatic
        fun findViewInChildren(id: Int, view: View): View? {
            if (view !is ViewGroup) {
                return null
            }
            val childCount = view.childCount
            for (i in 0 until childCount) {
                val found = view.getChildAt(i).findViewById<View>(id)
                if (found != null) {
                    return found
                }
            }
            return null
        }
    }
}
