/*
 * Wraps many unrelated jobs in one class whose two untyped slots, first and second, hold different
 * objects for each kind code. Each constructor fixes kind and fills the slots, and each method
 * casts the slots to the types it expects, so a method must only be called on a holder built by
 * the matching constructor or the cast throws ClassCastException. The jobs are parser and manifest
 * wrapping, key event forwarding, keystore key creation and unwrapping, a cue timeline, track and
 * extractor lookup, backup file writes, codec adapter setup, privacy consent loading, database
 * migration, failure notification and font result posting. Apart from the companion singleton, the
 * only shared state is the two slots.
 */
package app.holder

import actions.DeferredAction
import ads.AdsContext
import ads.AdsDependency
import ads.AdsLog
import ads.AndroidComponent
import ads.ChainedValue
import ads.ErrorEvent
import ads.ErrorKind
import ads.ErrorTracker
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.media.MediaCodec
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Log
import android.view.KeyEvent
import androidx.work.r_2
import channel.KeyEventChannel
import codec.AsyncCodecAdapter
import codec.CodecAdapterFactory
import codec.CodecConfiguration
import codec.HandlerThreadSupplier
import collect.FrozenList
import collect.FrozenListIterator
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import common.DefaultParserFactory
import common.Logger
import debug.DebugUtil
import errors.CheckException
import events.FailureListener
import events.SchemaDelegate
import extension.ExtensionLoader
import extractor.ContainerExtractor
import extractor.DiscardingTrackSink
import extractor.TrackSink
import font.FontResult
import input.ContextCheck
import input.KeyResponder
import input.ReplyHandler
import input.ResultCallback
import lazy.LazyFactory
import loader.ResponseParser
import manifest.FilterableManifest
import messaging.TaskRegistry
import migration.SchemaMigration
import options.Options
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import playlist.MasterPlaylist
import playlist.MediaPlaylist
import playlist.PlaylistParser
import playlist.PlaylistParserFactory
import privacy.Coppa
import privacy.CustomPrivacy
import privacy.Gdpr
import privacy.PrivacyStandard
import privacy.UsPrivacy
import remote.PendingTasks
import room.DatabaseConfig
import room.ResultRunnable
import runnables.TaskRunnable
import runtime.RuntimeConfig
import runtime.RuntimeProvider
import sample.SampleBuffer
import sdk.SdkInfo
import session.SessionState
import shared.DataContainer
import source.DataSourceStream
import sqlite.SqlDatabase
import store.StoreCallback
import store.StoreConfig
import support.ArraySearch
import support.BackupOutputStream
import support.Checks
import text.Cue
import text.CueTimeline
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.lang.ref.WeakReference
import java.lang.reflect.Constructor
import java.math.BigInteger
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.PrivateKey
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.security.spec.AlgorithmParameterSpec
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TreeMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import javax.crypto.Cipher
import javax.crypto.NoSuchPaddingException
import javax.security.auth.x500.X500Principal

/**
 * Shared holder whose [first] and [second] slots mean different things depending on [kind].
 */
public class MultiTypeHolder : PlaylistParserFactory, KeyResponder, CodecAdapterFactory, CueTimeline, ResponseParser,
    OnCompleteListener<Any>, StoreCallback {
    /**
     * Kind code chosen by the constructor; onComplete and the Byte-marker constructor branch on
     * it, and the other methods rely on it only through what the slots hold.
     */
    @JvmField
    val kind: Int

    /**
     * First slot; its type depends on kind, for example a keystore alias for kind 10 or the base
     * file for kind 19.
     */
    @JvmField
    var first: Any? = null

    /**
     * Second slot; its type depends on kind, for example a Context for kind 10 or the backup file
     * for kind 19.
     */
    @JvmField
    var second: Any? = null

    /**
     * Sets only the kind and leaves both slots null for the caller to fill; marker is unused and
     * only tells this overload apart.
     */
    constructor(kind: Int, marker: Char) {
        this.kind = kind
    }

    /**
     * General constructor that the other constructors delegate to.
     */
    constructor(kind: Int, first: Any?, second: Any?) {
        this.kind = kind
        this.first = first
        this.second = second
    }

    /**
     * Needs a DefaultParserFactory in first and an optional list in second, and returns a kind 7
     * holder that parse later uses with the list as its stream-key filter.
     */
    override fun createParser(): ResponseParser {
        val parserFactory: DefaultParserFactory = first as DefaultParserFactory
        val mediaList: List<*>? = second as List<*>?
        return MultiTypeHolder(7, parserFactory.createParser(), mediaList)
    }

    /**
     * Builds the same kind 7 wrapper as createParser, but around a PlaylistParser for the given
     * master and previous playlists.
     */
    override fun createParserFor(masterPlaylist: MasterPlaylist, previousPlaylist: MediaPlaylist): ResponseParser {
        return MultiTypeHolder(7, PlaylistParser(masterPlaylist, previousPlaylist), second as List<*>?)
    }

    /**
     * Needs a KeyEventChannel in first and the mapper in second, as set by the KeyEventChannel
     * constructor, and sends one map per key event over the channel.
     */
    override fun handleEvent(event: KeyEvent, callback: ResultCallback) {
        val action: Int = event.getAction()
        // Only actions 0 and 1 are forwarded; with any other action the callback is answered false
        // at once.
        if (action == 0 || action == 1) {
            val unicodeMapper: r_2 = second as r_2
            val keyCode: Int = event.getUnicodeChar()
            // True only for action 1, which is sent as "keyup"; action 0 is sent as "keydown".
            val isKeyPressment = (if (action == 0) 0 else 1) != 0
            val character = unicodeMapper.a(keyCode)
            val reply = ReplyHandler(callback, 0)
            val eventChannel: KeyEventChannel = first as KeyEventChannel
            val eventMap: HashMap<String, Any> = HashMap<String, Any>()
            val type: String = if (isKeyPressment) "keyup" else "keydown"
            val ch: Char = Character.MIN_VALUE
            eventMap["type"] = type
            eventMap["keymap"] = "android"
            eventMap["flags"] = event.getFlags()
            // Passing a zero meta state gives the code point with no modifier keys applied, while
            // codePoint on the next line uses the event's own meta state.
            eventMap["plainCodePoint"] = event.getUnicodeChar(ch.code)
            eventMap["codePoint"] = event.getUnicodeChar()
            eventMap["keyCode"] = event.getKeyCode()
            eventMap["scanCode"] = event.getScanCode()
            eventMap["metaState"] = event.getMetaState()
            eventMap["character"] = character.toString()
            eventMap["source"] = event.getSource()
            eventMap["deviceId"] = event.getDeviceId()
            eventMap["repeatCount"] = event.getRepeatCount()
            // The callback is wrapped twice before it goes to the channel, so the channel's reply
            // reaches it through both handlers.
            val outerReply = ReplyHandler(reply, 16)
            eventChannel.channel.send(eventMap, outerReply)
        } else {
            // Other actions are never sent to the channel.
            callback.onResult(false)
        }
    }

    /**
     * Drops both references; any method called afterwards fails on its cast.
     */
    fun reset() {
        first = null
        second = null
    }

    /**
     * Needs the alias in first, which the Context constructor sets, and unwraps bArr as an AES key
     * with the RSA private key stored under that alias in AndroidKeyStore. It throws if no key
     * exists under the alias or the stored key is not a PrivateKey.
     */
    @Throws(Exception::class)
    fun unwrapKey(bArr: ByteArray): Key {
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)
        val key: String = first as String
        val key2: Key? = keyStore.getKey(key, null)
        if (key2 != null) {
            if (key2 !is PrivateKey) {
                throw Exception("Not an instance of a PrivateKey")
            }
            val key3: PrivateKey = key2
            val cipher: Cipher = createRsaCipher()
            // The cipher gets the parameters from getSpec, which returns null.
            cipher.init(4, key3, getSpec())
            return cipher.unwrap(bArr, "AES", 3)
        }
        throw Exception("No key found under alias: $key")
    }

    fun getSpec(): AlgorithmParameterSpec? {
        return null
    }

    @Throws(NoSuchAlgorithmException::class, NoSuchProviderException::class, NoSuchPaddingException::class)
    fun createRsaCipher(): Cipher {
        // RSA with PKCS1 padding, matching the padding in buildKeyGenSpec, so keys wrapped with
        // the public half can be unwrapped here.
        return Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidKeyStoreBCWorkaround")
    }

    /**
     * The alias is the package name plus a fixed suffix, so it is stable for each app install;
     * needs a Context in second.
     */
    fun getKeyAlias(): String {
        val context = second as Context

        return context.packageName + ".FlutterSecureStoragePluginKey"
    }

    /**
     * Removes the finished task's completion source from its owner's set under the owner's lock.
     * Kind 23 expects a TaskRegistry in first and any other kind a PendingTasks, with the source
     * in second for both.
     */
    override fun onComplete(task: Task<Any>) {
        when (kind) {
            23 -> {
                val registry = first as TaskRegistry
                val source = second as TaskCompletionSource<*>
                synchronized(registry.lock as Any) { registry.sources.remove(source) }
            }
            else -> {
                val pendingTasks = first as PendingTasks
                val source = second as TaskCompletionSource<*>
                synchronized(pendingTasks.lock as Any) { pendingTasks.sources.remove(source) }
            }
        }
    }

    /**
     * Needs a LongArray of event times in second; an index below zero or at or past the array size
     * fails the argument check.
     */
    override fun getEventTime(i: Int): Long {
        Checks.checkArgument(i >= 0)
        val times: LongArray = second as LongArray
        Checks.checkArgument(i < times.size)
        return times[i]
    }

    override fun getEventTimeCount(): Int {
        return (second as LongArray).size
    }

    /**
     * Returns -1 when the ceiling search lands past the last time, for example times [0, 5] with j
     * = 9.
     */
    override fun getNextEventTimeIndex(j: Long): Int {
        val jArr = second as LongArray
        val index: Int = ArraySearch.binarySearchCeil(jArr, j, false)
        return if (index >= jArr.size) -1 else index
    }

    /**
     * Needs parallel arrays: cue objects in first and their start times in second, so index i in
     * one matches index i in the other.
     */
    override fun getCues(j: Long): List<Cue> {
        val arr: LongArray = second as LongArray
        val index: Int = ArraySearch.binarySearchFloor(arr, j, false)
        // An index of -1 from the floor search means no cue slot, and the result is an empty list.
        if (index != -1) {
            val sparseCues: Array<*> = first as Array<*>

            val cue: Cue = sparseCues[index] as Cue
            // A slot holding Cue.EMPTY counts as no cue, so gaps between cues give an empty list.
            if (cue !== Cue.EMPTY) {
                return Collections.singletonList(cue)
            }
        }
        return Collections.emptyList()
    }

    @Throws(
        IOException::class, InvalidAlgorithmParameterException::class, KeyStoreException::class,
        NoSuchAlgorithmException::class, NoSuchProviderException::class, UnrecoverableKeyException::class,
        CertificateException::class
    )
    /**
     * Kind 10 keeps the Context in second and the alias in first. If AndroidKeyStore has no key
     * under the alias, it makes an RSA key pair whose certificate is valid from now until
     * DEFAULT_KEY_SIZE_YEAR years later. An existing key is reused unchanged.
     */
    constructor(context: Context) : this(10, null, context) {
        val alias: String = getKeyAlias()
        first = alias
        val keyStore: KeyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)

        if (keyStore.getKey(alias, null) == null) {
            val originalLocale: Locale = Locale.getDefault()
            try {
                // Key generation is done under an English locale.
                setLocale(Locale.ENGLISH)
                val start: Calendar = Calendar.getInstance()
                val end: Calendar = Calendar.getInstance()
                // With DEFAULT_KEY_SIZE_YEAR at 25, a key made in year Y gets a notAfter date 25
                // years later, at the same time of day.
                end.add(Calendar.YEAR, DEFAULT_KEY_SIZE_YEAR)
                val kpg: KeyPairGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore")
                kpg.initialize(buildKeyGenSpec(start, end))
                kpg.generateKeyPair()
            } finally {
                // The finally block puts the caller's default locale back even when key generation
                // throws.
                setLocale(originalLocale)
            }
        }
    }

    /**
     * The key may both encrypt and decrypt, with SHA-256, ECB and PKCS1 padding; the certificate
     * subject is CN= followed by the alias, and the serial number is 1.
     */
    fun buildKeyGenSpec(start: Calendar, end: Calendar): KeyGenParameterSpec {
        val alias: String = first as String
        return KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_DECRYPT or KeyProperties.PURPOSE_ENCRYPT)
            .setCertificateSubject(X500Principal("CN=$alias"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
            .setCertificateSerialNumber(BigInteger.valueOf(1))
            .setCertificateNotBefore(start.getTime())
            .setCertificateNotAfter(end.getTime())
            .build()
    }

    /**
     * Changes the process default locale and sets it on the Context's resource configuration;
     * needs a Context in second.
     */
    fun setLocale(locale: Locale) {

        Locale.setDefault(locale)
        val ctx: Context = second as Context
        val config: Configuration = ctx.resources.configuration
        config.setLocale(locale)
        ctx.createConfigurationContext(config)
    }

    /**
     * Needs track types in first and sample buffers in second as parallel arrays; the first
     * matching type returns the buffer at the same index.
     */
    fun getTrackOutput(trackType: Int): TrackSink {
        val trackTypes = first as IntArray
        for (i2 in trackTypes.indices) {
            if (trackType == trackTypes[i2]) {
                return (second as Array<*>)[i2] as SampleBuffer
            }
        }
        // Unknown track types log a warning and get a new DiscardingTrackSink.
        DebugUtil.logWarning("BaseMediaChunkOutput", "Unmatched track of type: ".plus(trackType))
        return DiscardingTrackSink()
    }

    /**
     * Needs an ExtensionLoader in first and the failure flag in second, as set by the
     * ExtensionLoader constructor. The flag's monitor makes the lookup and flag update atomic
     * across threads.
     */
    fun createExtractor(vararg args: Any?): ContainerExtractor? {
        val failed = second as AtomicBoolean
        val constructor: Constructor<*>? = synchronized(failed) {
            if (!(second as AtomicBoolean).get()) {
                try {
                    (first as ExtensionLoader).getConstructor()
                } catch (e: ClassNotFoundException) {
                    (second as AtomicBoolean).set(true)
                    // A missing class sets the flag for good, so every later call returns null
                    // without trying the loader again.
                    null
                } catch (e: Exception) {
                    // Other lookup failures leave the flag unset, so the next call tries the
                    // lookup again.
                    throw RuntimeException("Error instantiating extension", e)
                }
            } else {
                null
            }
        }
        // Null means the extension class is missing, not that construction failed.
        if (constructor == null) {
            return null
        }
        try {
            // args go to the constructor as they are; any failure here, wrong arguments included,
            // becomes an IllegalStateException.
            return constructor.newInstance(*args) as ContainerExtractor
        } catch (e: Exception) {
            throw IllegalStateException("Unexpected error creating extractor", e)
        }
    }

    /**
     * Needs a SessionState in second; the context comes from a WeakReference, so it can be null if
     * it has been collected.
     */
    fun checkContext() {
        val session: SessionState = second as SessionState
        val context = (session.contextRef as WeakReference<*>).get() as Context?
        val check: ContextCheck? = session.getCheck()
        if (check != null && check.enabled) {
            try {
                check.check(context)
            } catch (e: CheckException) {
                // A failed check is only logged at level 3 and not passed on to the caller.
                Logger.get().log(3, "" + e.message)
            }
        }
    }

    /**
     * Needs the base file in first and the backup in second. If an older backup already exists,
     * the base is deleted and that backup is kept. Otherwise the base is renamed to the backup
     * before a new base stream is opened.
     */
    @Throws(IOException::class)
    fun startWrite(): BackupOutputStream {
        val baseFile = first as File
        if (baseFile.exists()) {
            val backupFile = second as File
            if (!backupFile.exists()) {
                if (!baseFile.renameTo(backupFile)) {
                    // A failed rename is only logged, and writing goes on over the existing base
                    // file.
                    Log.w("AtomicFile", "Couldn't rename file $baseFile to backup file $backupFile")
                }
            } else {
                baseFile.delete()
            }
        }
        return try {
            BackupOutputStream(baseFile)
        } catch (e: FileNotFoundException) {
            val parentFile = baseFile.parentFile
            // If the first open fails, the parent directories are made and the open is tried once
            // more. With no parent, or when mkdirs returns false, the error is thrown as an
            // IOException.
            if (parentFile == null || !parentFile.mkdirs()) {
                throw IOException("Couldn't create $baseFile", e)
            }
            try {
                BackupOutputStream(baseFile)
            } catch (e1: FileNotFoundException) {
                throw IOException("Couldn't create $baseFile", e1)
            }
        }
    }

    /**
     * Needs the wrapped parser in first and the stream keys in second. A null or empty key list
     * returns the parsed manifest as it is; otherwise a copy filtered to those keys is returned.
     */
    @Throws(IOException::class)
    override fun parse(paramUri: Uri, stream: DataSourceStream): Any {
        val boxInfo: FilterableManifest = (first as ResponseParser).parse(paramUri, stream) as FilterableManifest
        val streamKeys: List<*>? = second as List<*>?
        val boxInfo2: FilterableManifest =
            if (streamKeys != null && !streamKeys.isEmpty()) boxInfo.copy(streamKeys) as FilterableManifest else boxInfo
        return boxInfo2
    }

    /**
     * Needs two HandlerThreadSupplier objects, as set by the Int constructor; each call takes a
     * thread from each of them for the adapter.
     */
    @Throws(IOException::class)
    override fun createAdapter(configuration: CodecConfiguration): AsyncCodecAdapter {
        val codecName: String = configuration.codecInfo.name
        var adapter: AsyncCodecAdapter? = null
        var mediaCodec: MediaCodec? = null
        try {
            DebugUtil.beginSection("createCodec:$codecName")
            mediaCodec = MediaCodec.createByCodecName(codecName)
            adapter = AsyncCodecAdapter(
                mediaCodec,
                (first as HandlerThreadSupplier).get() as HandlerThread,
                (second as HandlerThreadSupplier).get() as HandlerThread
            )
            DebugUtil.endSection()
            // Initialization comes after the adapter exists, so a failure here goes through
            // adapter.release rather than releasing the codec alone.
            AsyncCodecAdapter.initialize(adapter, configuration.format, configuration.surface, configuration.crypto)
            return adapter
        } catch (e: Exception) {
            // Before the adapter exists only the raw codec is released; afterwards the adapter
            // owns the codec and is released instead. The exception is then thrown again.
            if (adapter == null) {
                mediaCodec?.release()
            } else {
                adapter.release()
            }
            throw e
        }
    }

    /**
     * Kind 12 keeps the component in first and a lazy value in second, built from a DeferredAction
     * that holds this holder.
     */
    constructor(component: AndroidComponent) : this(12, component, null) {
        second = LazyFactory.create(DeferredAction(this, 5))
    }

    /**
     * Kind 13 keeps the runtime config in second and leaves first null.
     */
    constructor(config: RuntimeConfig) : this(13, null, config)

    /**
     * Kind 19 pairs the file with a sibling ending in .bak, used by startWrite.
     */
    constructor(baseFile: File) : this(19, baseFile, File(baseFile.getPath() + ".bak"))

    /**
     * Kind 22 starts with the failure flag false, so the first createExtractor call tries the
     * lookup.
     */
    constructor(loader: ExtensionLoader) : this(22, loader, AtomicBoolean(false))

    /**
     * Kind 17 stores the arguments swapped: dependency in first, context in second.
     */
    constructor(adsContext: AdsContext, dependency: AdsDependency) : this(17, dependency, adsContext)

    /**
     * Kind 29 pairs the config with a new kind 28 holder that holds a lock and an ordered map.
     */
    constructor(config: StoreConfig) : this(29, config, MultiTypeHolder(0.toByte(), 28))

    /**
     * Kind 4 holds two suppliers for the same track type, told apart by 0 and 1, that
     * createAdapter uses.
     */
    constructor(trackType: Int) : this(4, HandlerThreadSupplier(trackType, 0), HandlerThreadSupplier(trackType, 1))

    /**
     * Kind 3 holds the channel and a new mapper, as handleEvent expects.
     */
    constructor(keyEventChannel: KeyEventChannel) : this(3, keyEventChannel, r_2())

    /**
     * Builds empty containers in the slots according to kind; marker is unused. Kinds other than
     * 11, 20, 21 and 28 get an empty HashSet in first, which notifyFailure uses.
     */
    constructor(marker: Byte, kind: Int) {
        this.kind = kind
        when (kind) {
            11 -> {
                val head = ChainedValue(3)
                first = head
                second = ChainedValue(head, 1)
            }

            20 -> {
                first = HashMap<Any?, Any?>()
                second = null
            }

            21 -> first = AtomicBoolean(false)

            28 -> {
                first = ReentrantLock()
                second = LinkedHashMap<Any?, Any?>()
            }
            else -> first = HashSet<Any?>()
        }
    }

    /**
     * Kind 15 loads consents saved as a JSON array under "privacy_standards" into a map in first,
     * keyed by each standard's name; the preferences go in second. A later entry with the same
     * name replaces an earlier one.
     */
    @Suppress("UNCHECKED_CAST")
    constructor(preferences: SharedPreferences, tracker: ErrorTracker) : this(15, HashMap<Any?, Any?>(), preferences) {
        val savedStandards: String? = preferences.getString("privacy_standards", "")
        // A missing or empty value leaves the map empty and reports nothing.
        if (savedStandards == null || savedStandards.isEmpty()) return

        try {
            // A JSON error stops the loop; entries read before it stay in the map, and the error
            // is tracked as a decoding error.
            val jSONArray = JSONArray(savedStandards)
            val length = jSONArray.length()
            for (i in 0 until length) {
                val item: JSONObject = jSONArray.getJSONObject(i)
                val standardName = item.getString("privacyStandard")
                val consent = item.getString("consent")
                // For example {"privacyStandard":"gdpr","consent":"1"} gives Gdpr(2) and "0" gives
                // Gdpr(1). For us_privacy, "1YN-" gives UsPrivacy(2) and "1YY-" gives
                // UsPrivacy(1). Any other value for these two gives null.
                val standard: PrivacyStandard? = when (standardName) {
                    "gdpr" -> if ("1" == consent) {
                        Gdpr(2)
                    } else if ("0" == consent) {
                        Gdpr(1)
                    } else {
                        null
                    }

                    "us_privacy" -> if ("1YN-" == consent) {
                        UsPrivacy(2)
                    } else if ("1YY-" == consent) {
                        UsPrivacy(1)
                    } else {
                        null
                    }

                    "coppa" -> Coppa(item.getBoolean("consent"))

                    "lgpd" -> {
                        val lgpdConsent = item.getBoolean("consent")
                        val lgpd = CustomPrivacy()
                        lgpd.name = "lgpd"
                        lgpd.consent = lgpdConsent
                        lgpd
                    }

                    else -> CustomPrivacy(
                        item.getString("privacyStandard"),
                        item.getString("consent")
                    )
                }
                // Null means a value that could not be read; it is tracked and logged instead of
                // being stored.
                if (standard != null) {
                    (first as HashMap<Any?, Any?>)[standard.name] = standard
                } else {
                    tracker.track(
                        ErrorEvent(
                            ErrorKind.PERSISTED_DATA_READING_ERROR,
                            standardName,
                            "",
                            "",
                            null,
                            48,
                            0
                        )
                    )
                    AdsLog.log("Chartboost", "Failed to load consent: $standardName")
                }
            }
        } catch (e: JSONException) {
            tracker.track(
                ErrorEvent(
                    ErrorKind.DECODING_ERROR,
                    e.message!!,
                    "",
                    "",
                    null,
                    48,
                    0
                )
            )
            e.printStackTrace()
        }
    }

    /**
     * Needs a DatabaseConfig in first. It builds a chain of steps from startVersion to endVersion,
     * runs them, and then checks the schema. If there is no config or no chain, it either throws
     * or drops and rebuilds every table.
     */
    @Suppress("UNCHECKED_CAST")
    fun migrate(db: SqlDatabase, startVersion: Int, endVersion: Int) {
        val config = first as DatabaseConfig?
        if (config != null) {
            val container = config.migrations as DataContainer
            var migrations: List<*>?
            if (startVersion != endVersion) {
                // Equal versions skip the search and run an empty step list, which still goes
                // through the trigger cleanup and schema check.
                val upgrading = endVersion > startVersion
                val path = ArrayList<Any?>()
                migrations = path
                var current: Int = startVersion
                while (if (upgrading) current < endVersion else current > endVersion) {
                    val targets = (container.entries as HashMap<Int, TreeMap<Int, Any?>>)[current]
                    var found = false
                    if (targets != null) {
                        // Take the step that gets furthest toward the target version.
                        val keys: Set<Int> = if (upgrading) targets.descendingKeySet() else targets.keys
                        for (target in keys) {
                            // Upgrading from 1 to 3 with steps 1→2 and 1→3 takes 1→3 first,
                            // because keys are scanned in descending order. Downgrading from 4 to
                            // 2 scans ascending and takes 4→3 when 4→1 overshoots.
                            if (if (upgrading) target <= endVersion && target > current else target >= endVersion && target < current) {
                                path.add(targets[target])
                                found = true
                                current = target
                                break
                            }
                        }
                    }
                    // One missing step throws away the whole chain, and the destructive branch
                    // below is used.
                    if (!found) {
                        migrations = null
                        break
                    }
                }
            } else {
                migrations = Collections.emptyList<Any>()
            }
            if (migrations != null) {
                val triggerNames: ArrayList<String> = ArrayList()
                // Trigger names are collected first and dropped only after the cursor is closed,
                // so the query is not read while triggers are being changed.
                val cursor: Cursor = db.query("SELECT name FROM sqlite_master WHERE type = 'trigger'")
                try {
                    while (cursor.moveToNext()) {
                        triggerNames.add(cursor.getString(0))
                    }
                } finally {
                    cursor.close()
                }
                for (str in triggerNames) {
                    if (str.startsWith("room_fts_content_sync_")) {
                        db.execSQL("DROP TRIGGER IF EXISTS $str")
                    }
                }
                // Steps run in chain order, so each one sees the schema the previous step left.
                for (migration in migrations) {
                    (migration as SchemaMigration).migrate(db)
                }
                // A schema that does not match after the steps throws instead of writing the
                // master table.
                val result = SchemaDelegate.validateSchema(db)
                if (!result.isValid) {
                    throw IllegalStateException("Migration didn't properly handle: " + result.message)
                }
                // The master table entry is written only after migration and validation succeed.
                createMasterTable(db)
                return
            }
        }
        // The destructive reset is refused when there is no config, or when migration is required
        // and this is not a downgrade with allowDowngradeReset.
        val fallbackConfig = first as DatabaseConfig?
        if (fallbackConfig == null ||
            (if (startVersion > endVersion && fallbackConfig.allowDowngradeReset) false else fallbackConfig.requireMigration)
        ) {
            throw IllegalStateException("A migration from $startVersion to $endVersion was required but not found. Please provide the necessary Migration path via RoomDatabase.Builder.addMigration(Migration ...) or allow for destructive migrations via one of the RoomDatabase.Builder.fallbackToDestructiveMigration* methods.")
        }
        // Destructive fallback: drop every table and create the schema again.
        db.execSQL("DROP TABLE IF EXISTS `Dependency`")
        db.execSQL("DROP TABLE IF EXISTS `WorkSpec`")
        db.execSQL("DROP TABLE IF EXISTS `WorkTag`")
        db.execSQL("DROP TABLE IF EXISTS `SystemIdInfo`")
        db.execSQL("DROP TABLE IF EXISTS `WorkName`")
        db.execSQL("DROP TABLE IF EXISTS `WorkProgress`")
        db.execSQL("DROP TABLE IF EXISTS `Preference`")
        // Tables are rebuilt only after every listed table is dropped, so old data is gone before
        // the new schema is created.
        SchemaDelegate.createAllTables(db)
    }

    /**
     * Creates the master table if needed and replaces its single row with the fixed identity hash.
     */
    fun createMasterTable(db: SqlDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c103703e120ae8cc73c9248622f3cd1e')")
    }

    /**
     * Needs the listener HashSet in first and clears second. The set is copied and cleared before
     * any callback runs, so listeners that add themselves again are kept for next time and are not
     * called again in this pass.
     */
    fun notifyFailure(e: Exception?, usePrimaryState: Boolean) {
        second = null
        val hashSet = first as HashSet<*>
        val snapshot: FrozenList = FrozenList.copyOf(hashSet)
        hashSet.clear()
        val iterator: FrozenListIterator = snapshot.listIterator(0)
        while (iterator.hasNext()) {
            val listener = iterator.next() as FailureListener
            // Every listener gets the same state: 1 when usePrimaryState is true, 3 otherwise.
            val state: Int = if (usePrimaryState) 1 else 3
            listener.onFailure(state, e)
        }
    }

    /**
     * Needs a callback container in first and a Handler in second; both outcomes are posted to the
     * handler, not run on the calling thread.
     */
    fun postResult(result: FontResult) {
        val code: Int = result.resultCode
        val handler = second as Handler
        val callback = first as DataContainer
        // Code 0 posts the typeface; any other code posts the code alone.
        if (code == 0) {
            handler.post(TaskRunnable(4, callback, result.typeface))
        } else {
            handler.post(ResultRunnable(callback, code))
        }
    }

    companion object {
        @JvmField
        var instance: MultiTypeHolder? = null
        /**
         * Number of years added to the current date for the keystore certificate's notAfter.
         */
        private const val DEFAULT_KEY_SIZE_YEAR: Int = 25

        /**
         * Kind 16 keeps the options in second and leaves first null.
         */
        @JvmStatic
        fun create(options: Options): MultiTypeHolder {
            return MultiTypeHolder(16, null, options)
        }

        @JvmStatic
        fun deleteDatabaseFile(path: String) {
            // In-memory databases, matched case-insensitively, and blank paths have no file, so
            // nothing is deleted.
            if (path.equals(":memory:", true) || path.trim { it <= ' ' }.isEmpty()) return

            Log.w("SupportSQLite", "deleting the database file: ".plus(path))
            try {
                SQLiteDatabase.deleteDatabase(File(path))
            } catch (exception: Exception) {
                Log.w("SupportSQLite", "delete failed: ", exception)
            }
        }

        /**
         * Synchronized so that only one holder is made, even when several threads call first;
         * later calls return the stored one.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(): MultiTypeHolder {
            if (instance == null) {
                val sdkInfo: SdkInfo = SdkInfo.getInstance()
                SdkInfo.getInstance()
                val session: SessionState = RuntimeProvider.currentSession()

                // Kind 0 holder with the SdkInfo in first and the current session in second, the
                // SessionState that checkContext reads.
                val holder = MultiTypeHolder(0, '\u0000')
                holder.first = sdkInfo
                holder.second = session
                instance = holder
            }
            return instance!!
        }
    }
}
