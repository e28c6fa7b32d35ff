/*
 * Runs one of many deferred jobs picked by an integer case, so a single Runnable type can carry up
 * to four captured values onto another thread or handler. The run method casts the stored values
 * to the types each case expects, so a mismatched case and argument set fails with a
 * ClassCastException only when run is called. Cases 0 to 8 have their own logic: information-icon
 * teardown, transport event scheduling, winner-ad checking, media notifications, ad loading, ad
 * callbacks and SDK start. Later cases hand the values to static helpers.
 */
package app.callback

import adcheck.AdAvailability
import adcheck.AdCheckErrorCode
import adcheck.AdEventNotifier
import adcheck.AdEventTask

import adloading.AdCheckCallback
import adloading.AdChecker

import ads.AdUnit
import ads.BannerAdUnit
import ads.BannerDimensions

import adview.AdLoadListener
import adview.AdViewHolder

import backend.TransportBackend
import backendimpl.DecoratingBackend

import callbacks.AdCallback
import callbacks.StartCallback

import candidates.AdCandidate

import channel.ResultHolder

import chartboost.AdCallbackDispatcher
import chartboost.AdUnitApi
import chartboost.AdUnitLoader
import chartboost.BannerParams
import chartboost.ChartboostStarter
import chartboost.CrashReportingHandler
import chartboost.Identity
import chartboost.IdentityBody
import chartboost.LogTags
import chartboost.ObserverList
import chartboost.SdkInitializer
import chartboost.SdkLog
import chartboost.SdkModules

import config.RuntimeConfig

import controllers.AdSession

import customtabs.TabIntentBuilder

import errors.AdCheckFailure

import events.AdClickError
import events.AdClickedEvent
import events.AdLoadError
import events.AdLoadedEvent
import events.AdShowError
import events.AdShownEvent
import events.SdkStartError

import eventstore.PersistentEventStore

import fullscreen.FullscreenSession

import icon.InformationIconConfig

import mediaevents.MediaEventDispatcher

import mediasource.MediaLoadInfo
import mediasource.MediaPeriodKey
import mediasource.MediaSourceListener

import requests.AdRequestContext

import results.CheckResult

import scheduling.EventScheduler

import settings.AdUnitSettings

import synchronization.CriticalSectionGuard

import transport.TransportEvent
import transport.TransportTarget
import transportapi.ScheduleCallback

import viewutils.ViewUtils

import webview.IconContainer
import webview.IconWebView
import webview.IconWebViewClient
import webview.ReportDialog

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.util.Base64
import android.util.Log
import android.util.Patterns
import android.view.ViewGroup
import android.widget.ImageView

import com.applovin.adview.AppLovinAdView
import com.applovin.adview.AppLovinAdViewDisplayErrorCode
import com.applovin.adview.AppLovinAdViewEventListener
import com.applovin.adview.AppLovinFullscreenAdViewObserver
import com.applovin.impl.d5_2
import com.applovin.impl.gc
import com.applovin.impl.la
import com.applovin.impl.ma_2
import com.applovin.impl.sdk.utils.ImageViewUtils
import com.applovin.impl.tb
import com.applovin.impl.v_2
import com.applovin.sdk.AppLovinAd
import com.five_corp.ad.AdReportDialogActivity
import com.google.ads.mediation.chartboost.d_2
import com.google.ads.mediation.mintegral.MintegralMediationAdapter
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
import com.google.firebase.crashlytics.internal.metadata.UserMetadata
import com.inmobi.commons.core.configs.AdConfig
import com.inmobi.media.g7_2
import com.inmobi.media.l5_2
import com.inmobi.media.n7
import com.inmobi.media.se
import com.inmobi.media.te
import com.inmobi.sdk.InMobiSdk
import com.inmobi.sdk.SdkInitializationListener
import com.ironsource.adapters.ironsource.nativeAd.IronSourceNativeAdAdapter
import com.ironsource.dq
import com.ironsource.eq
import com.ironsource.kq
import com.ironsource.mediationsdk.ads.nativead.AdapterNativeAdData
import com.ironsource.mediationsdk.ads.nativead.LevelPlayNativeAd
import com.ironsource.mediationsdk.ads.nativead.interfaces.NativeAdSmashListener
import com.ironsource.mediationsdk.adunit.adapter.internal.nativead.AdapterNativeAdViewBinder
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.vungle.ads.internal.load.c_2
import com.yandex.div.core.images.DivImageDownloadCallback
import com.yandex.div.histogram.DivParsingHistogramReporterImpl
import com.yandex.div.state.DivStateCacheImpl
import com.yandex.mobile.ads.impl.e20

import java.io.File
import java.util.Objects
import java.util.concurrent.atomic.AtomicReference
import java.util.logging.Logger

import kotlin.jvm.internal.A_2

import org.json.JSONObject

/**
 * Runs one of several deferred tasks, selected by [caseId], with up to four captured values.
 */
class CallbackRunnable(val target: Any?, val firstArg: Any?, val secondArg: Any?, val thirdArg: Any?, val caseId: Int) : Runnable {

    /**
     * Stores target, firstArg, secondArg and thirdArg in the primary slots in that order; the
     * narrower parameter types only constrain callers, because the primary fields are all Any?.
     */
    constructor(target: AdUnit?, firstArg: AdCallback?, location: String?, secondArg: Any?, thirdArg: AdCallbackDispatcher?, caseId: Int) : this(target, firstArg, secondArg, thirdArg, caseId)

    /**
     * Swaps positions so the String given third lands in thirdArg and the value given fourth lands
     * in secondArg; for example (t, a, "s", b, 4) stores secondArg = b and thirdArg = "s".
     */
    constructor(target: Any?, firstArg: Any?, thirdArg_: String?, secondArg: Any?, caseId: Int) : this(target, firstArg, secondArg, thirdArg_, caseId)

    /**
     * Here the String given second becomes thirdArg, while the third and fourth values become
     * firstArg and secondArg.
     */
    constructor(target: Any?, thirdArg_: String?, firstArg: Any?, secondArg: Any?, caseId: Int) : this(target, firstArg, secondArg, thirdArg_, caseId)

    /**
     * Everything runs synchronously on the thread that calls run, and exceptions thrown outside
     * the try blocks of cases 1 and 8 propagate to that caller.
     */
    override fun run() {

        // Any caseId other than 0 to 28 falls to the else branch, which calls result.error on the
        // ResultHolder with thirdArg, firstArg and secondArg in that order.
        when (caseId) {
            0 -> {
                // Case 0 expects target to be an InformationIconHandler, firstArg an
                // AdReportDialogActivity, secondArg a ReportDialog and thirdArg an optional URL.
                val handler = target as InformationIconHandler
                // Fails fast with a NullPointerException carrying this message before any tab is
                // launched or view is touched.
                val iconConfig = Objects.requireNonNull<InformationIconConfig>(
                    handler.informationIconConfig as InformationIconConfig?,
                    "informationIconConfig cannot be null"
                )
                // A null URL, or one that Patterns.WEB_URL does not fully match, is skipped
                // without logging; the teardown below still runs.
                val url = thirdArg as String?
                if (url != null && Patterns.WEB_URL.matcher(url).matches()) {
                    val uri = Uri.parse(url)
                    // Opens the URL in a custom tab over the report dialog activity passed as
                    // firstArg.
                    TabIntentBuilder().build().launchUrl(firstArg as AdReportDialogActivity?, uri)
                }
                val html = (iconConfig.content as IconContent).html
                // Index for the manual loop over the observer snapshot below.
                var index = 0
                val iconWebView: IconWebView?
                if (html != null) {
                    // One web view is built for all holders; the loop moves it from container to
                    // container, so it ends up in the last holder that has an icon container.
                    iconWebView = IconWebView(handler.context as Context)
                    iconWebView.webViewClient = IconWebViewClient()
                    // Passing the HTML as base64 with type text/html stops characters such as '#'
                    // or '%' from being read as URL syntax; flag 0 is Base64.DEFAULT.
                    iconWebView.loadData(Base64.encodeToString(html.toByteArray(), 0), "text/html", "base64")
                    iconWebView.isHorizontalScrollBarEnabled = false
                    iconWebView.isVerticalScrollBarEnabled = false
                } else {
                    iconWebView = null
                }
                // The loop walks the list returned by snapshot() rather than the observer list
                // itself, and the report dialog is closed only after every holder has been
                // handled.
                val holders = ((handler.session as AdSession).observers as ObserverList).snapshot()
                val size = holders.size
                while (index < size) {
                    val item = holders[index]
                    index++
                    val holder = item as AdViewHolder
                    val container: IconContainer? = holder.iconContainer
                    // Holders with an icon container only get their icon content swapped; the
                    // continue means they skip the fullscreen teardown even if they have a
                    // fullscreen session.
                    if (container != null) {
                        // Detaches the container's current content view so the HTML view can
                        // replace it.
                        ViewUtils.removeFromParent(container.content.view)
                        if (iconWebView != null) {
                            // Android throws IllegalStateException when adding a view that still
                            // has a parent, so the shared web view is detached from the previous
                            // holder's container first.
                            ViewUtils.removeFromParent(iconWebView)
                            container.addView(iconWebView)
                        }
                        continue
                    }
                    if (holder.fullscreenSession != null) {
                        // The playback position is read and reported before the session is torn
                        // down, because the same value is later sent in the posted event.
                        val position = holder.player.currentPositionMs()
                        holder.reportPosition(position)
                        val session: FullscreenSession = holder.fullscreenSession
                        // Close the fullscreen session only once.
                        if (!session.isClosed.getAndSet(true)) {
                            // The compare-and-set flag means a second caller that sees it already
                            // true skips clearing views and finishing the activity.
                            session.rootLayout.removeAllViews()
                            session.contentView = null
                            session.contentController = null
                            session.activity.finish()
                        }
                        // Clearing the reference makes later passes skip this holder's fullscreen
                        // branch.
                        holder.fullscreenSession = null
                        val volume = holder.volume
                        val notifier: AdEventNotifier = holder.eventNotifier
                        // Posts an AdEventTask with case 10 and the captured position and volume
                        // onto the notifier's handler, so listeners run on that handler's thread
                        // after run returns.
                        notifier.handler.post(AdEventTask(notifier, position, volume, 10))
                    }
                }
                (secondArg as ReportDialog).close()
            }
            1 -> {
                // Case 1 expects an EventScheduler target, a TransportTarget in firstArg, a
                // ScheduleCallback in secondArg and an optional TransportEvent in thirdArg.
                val transportTarget = firstArg as TransportTarget
                val backendName = transportTarget.backendName
                val callback = secondArg as ScheduleCallback
                val event = thirdArg as TransportEvent?
                val scheduler = target as EventScheduler
                val logger: Logger = EventScheduler.LOGGER
                try {
                    // Backends are looked up by the target's backend name in the scheduler's
                    // registry.
                    val backend: TransportBackend? = scheduler.backendRegistry.get(backendName)
                    // An unknown backend is not thrown; it is logged and reported to the callback
                    // as an IllegalArgumentException naming the backend.
                    if (backend == null) {
                        val message = "Transport backend '$backendName' is not registered"
                        logger.warning(message)
                        callback.onSchedule(IllegalArgumentException(message))
                    } else {
                        // The event is decorated by the backend before it is stored, so the store
                        // receives the decorated form, not the original.
                        val decoratedEvent = (backend as DecoratingBackend).decorate(event)
                        val guard: CriticalSectionGuard = scheduler.guard
                        // Wraps scheduler, target and decorated event in a case-1
                        // CriticalSectionTask for the persistent store's critical section.
                        val task = CriticalSectionTask(1, scheduler, transportTarget, decoratedEvent)
                        (guard as PersistentEventStore).runInCriticalSection(task)
                        // Success is signalled with null only after the critical-section call has
                        // returned.
                        callback.onSchedule(null)
                    }
                } catch (e: Exception) {
                    // Any Exception from lookup, decoration or storage is logged with its message
                    // and handed to the callback instead of escaping run.
                    logger.warning("Error scheduling event " + e.message)
                    callback.onSchedule(e)
                }
            }
            2 -> {
                // Case 2 walks candidate ads in list order and loads the first one that is
                // loadable at the request time.
                val adChecker = target as AdChecker
                val iterator = (firstArg as ArrayList<*>).iterator()
                // Holds the failure of the most recent non-loadable candidate, if any.
                var lastFailure: AdCheckFailure? = null
                // These are lateinit because they are only assigned inside the loop; result is
                // safe to read after it because break happens only right after result is set.
                lateinit var listener: AdLoadListener
                lateinit var request: AdRequestContext
                lateinit var settings: AdUnitSettings
                lateinit var result: CheckResult
                while (true) {
                    val hasNext = iterator.hasNext()
                    // Reassigned on each pass with the same thirdArg, so it is set even when the
                    // list is empty.
                    listener = thirdArg as AdLoadListener
                    // Exhausting the list means no candidate was loadable: [A, B] both failing
                    // reports B's NOT_LOADABLE failure, while an empty list reports
                    // WIN_AD_LIST_EMPTY.
                    if (!hasNext) {
                        if (lastFailure != null) {
                            adChecker.notifyResult(listener, lastFailure)
                        } else {
                            adChecker.notifyResult(listener, AdCheckFailure(AdCheckErrorCode.AD_CHECK_ERROR_WIN_AD_LIST_EMPTY, null, null))
                        }
                        // Returns from run, so no load is started in the failure path.
                        return
                    }
                    val candidate = iterator.next() as AdCandidate
                    val ad: AdData = candidate.ad
                    request = secondArg as AdRequestContext
                    settings = request.settings as AdUnitSettings
                    // Loadability depends on the cache config in the unit's runtime config and the
                    // request's current time.
                    if (AdAvailability.isLoadable(ad, (settings.runtimeConfig as RuntimeConfig).cacheConfig, request.currentTime)) {
                        result = CheckResult(true, null, candidate.ad)
                    } else {
                        val failure = AdCheckFailure(AdCheckErrorCode.AD_CHECK_ERROR_LAST_FRESH_WIN_AD_NOT_LOADABLE, null, null)
                        result = CheckResult(false, failure, null)
                    }
                    // First success stops the search; for [A not loadable, B loadable, C
                    // loadable], B is loaded and C is never checked.
                    if (result.success) {
                        break
                    }
                    lastFailure = result.failure as AdCheckFailure?
                }
                val winner = result.value as AdData?
                val onLoaded = AdCheckCallback(adChecker, listener, 2)
                val onFailed = AdCheckCallback(adChecker, listener, 3)
                // Starts the load of the winner with the unit settings and the same request time
                // used for the loadability check.
                adChecker.adLoader.loadAd(winner, null, settings, request.currentTime, onLoaded, onFailed)
            }
            3 -> {
                // Case 3 forwards the dispatcher's window index, the period key from secondArg and
                // the load info from thirdArg to the listener in firstArg.
                val windowIndex = (target as MediaEventDispatcher).windowIndex
                val listener = firstArg
                val loadInfo = thirdArg as MediaLoadInfo?
                (listener as MediaSourceListener).onMediaDataChanged(windowIndex, secondArg as MediaPeriodKey?, loadInfo)
            }
            4 -> {
                // Case 4 loads an ad unit through the AdUnitApi in firstArg, for the location in
                // thirdArg and the optional bid response in secondArg.
                val ad = target as AdUnit?
                val api = firstArg as AdUnitApi
                // The non-null cast throws if no location was captured.
                val location = thirdArg as String
                val isBanner = ad is BannerAdUnit
                val bidResponse = secondArg as String?
                val loader: AdUnitLoader = api.adLoader
                // A null ad fails the is-check, so it takes the non-banner path with null banner
                // params.
                if (isBanner) {
                    val dimensions: BannerDimensions = (ad as BannerAdUnit).dimensions
                    // Banners pass the ad itself as the ViewGroup together with its width and
                    // height, so a BannerAdUnit must also be a ViewGroup.
                    loader.load(location, api, bidResponse, BannerParams(ad as ViewGroup, dimensions.width, dimensions.height))
                } else {
                    loader.load(location, api, bidResponse, null)
                }
            }
            // Cases 5, 6 and 7 deliver shown, loaded and clicked callbacks; a missing ad or
            // callback only logs a warning, and the optional error in secondArg is passed along
            // unchanged.
            5 -> {
                val ad = target as AdUnit?
                if (ad != null) {
                    val callback = firstArg as AdCallback?
                    if (callback != null) {
                        callback.onAdShown(AdShownEvent(), secondArg as AdShowError?)
                    } else {
                        // The warning names the ad type through the dispatcher, so the log shows
                        // which kind of ad had no callback.
                        SdkLog.warn("AdApi", "Callback missing for " + AdCallbackDispatcher.adTypeName(ad) + " on onAdShown")
                    }
                } else {
                    SdkLog.warn("AdApi", "Ad is missing on onAdShown")
                }
            }
            6 -> {
                val ad = target as AdUnit?
                if (ad != null) {
                    val callback = firstArg as AdCallback?
                    if (callback != null) {
                        // Unlike the shown and clicked events, the loaded event wraps the ad
                        // itself.
                        callback.onAdLoaded(AdLoadedEvent(ad), secondArg as AdLoadError?)
                    } else {
                        SdkLog.warn("AdApi", "Callback missing for " + AdCallbackDispatcher.adTypeName(ad) + " on onAdLoaded")
                    }
                } else {
                    SdkLog.warn("AdApi", "Ad is missing on onAdLoaded")
                }
            }
            7 -> {
                val ad = target as AdUnit?
                if (ad != null) {
                    val callback = firstArg as AdCallback?
                    if (callback != null) {
                        callback.onAdClicked(AdClickedEvent(), secondArg as AdClickError?)
                    } else {
                        SdkLog.warn("AdApi", "Callback missing for " + AdCallbackDispatcher.adTypeName(ad) + " on onAdClicked")
                    }
                } else {
                    SdkLog.warn("AdApi", "Ad is missing on onAdClicked")
                }
            }
            8 -> {
                // Case 8 starts the SDK: appId comes from thirdArg, the signature from firstArg
                // and the start callback from secondArg.
                val starter = target as ChartboostStarter
                val appId = thirdArg as String?
                val appSignature = firstArg as String?
                val callback: StartCallback? = secondArg as d_2.a?
                try {
                    // Blocks the running thread for 100 ms; an interruption throws
                    // InterruptedException, which the catch below logs, skipping the identity
                    // setup.
                    Thread.sleep(100L)
                    val identity: Identity = starter.identity
                    // Advertising info is refreshed only when none is stored yet.
                    if (identity.advertisingInfo == null) {
                        identity.refreshAdvertisingInfo()
                    }
                    // A session is started only when the holder's AtomicReference has no
                    // IdentityBody yet.
                    if ((identity.sessionHolder.value as AtomicReference<*>).get() as IdentityBody? == null) {
                        identity.startSession(identity.context)
                    }
                } catch (e: Exception) {
                    // Identity failures are only logged at debug level and do not stop
                    // initialization.
                    Log.d("ChartboostApi", "startIdentity error $e")
                }
                SdkModules.INSTANCE.initialize(starter.context)
                val initializer: SdkInitializer = starter.initializer
                // Locking on the initializer serializes concurrent starts, and the callback is
                // queued before the in-progress check, so a second caller still has its callback
                // registered.
                synchronized(initializer) {
                    try {
                        val defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
                        // Wraps whatever default handler is installed now, so each run of this
                        // case adds one more wrapping layer.
                        Thread.setDefaultUncaughtExceptionHandler(CrashReportingHandler(defaultUncaughtExceptionHandler))
                        initializer.startCallbacks.add(AtomicReference(callback))
                        if (initializer.isStarting) {
                            SdkLog.warn(LogTags.SDK, "Initialization already in progress")
                        } else {
                            // A launch count above 1 marks this as not the first launch; a count
                            // of 0 or 1 leaves the flag unchanged.
                            if (initializer.session.launchCount > 1) {
                                initializer.isFirstLaunch = false
                            }
                            initializer.isStarting = true
                            initializer.prepare()
                            // If prepare() leaves the initializer already started, the stored
                            // callbacks get a null result rather than an SdkStartError and start()
                            // is not called.
                            if (initializer.isStarted) {
                                initializer.notifyStartResult(null)
                                initializer.isStarted = true
                                initializer.onStarted()
                            } else {
                                initializer.start(appId, appSignature)
                            }
                            // The COPPA reminder is logged only when no coppa entry is stored and
                            // the SDK is not yet started.
                            if (initializer.privacyStore.get("coppa") == null && !initializer.isStarted) {
                                Log.w(
                                    LogTags.SDK,
                                    "COPPA is not set. If this app is child directed, please use \u00b4addDataUseConsent(android.content.Context, com.chartboost.sdk.Privacy.model.COPPA)\u00b4 to set the correct value."
                                )
                            }
                        }
                    } catch (e: Exception) {
                        SdkLog.error(LogTags.SDK, "Cannot initialize Chartboost sdk due to internal error $e")
                        // Any Exception inside the locked block is reported to the queued
                        // callbacks as SdkStartError with code 4 wrapping the exception.
                        initializer.notifyStartResult(SdkStartError(4, e))
                    }
                }
            }
            9 -> {
                // Cases 9 to 28 only forward the four values, cast, to static helpers; each case's
                // argument order differs from slot order, so here thirdArg goes before secondArg.
                val tag = thirdArg as String?
                val payload = secondArg as g7_2?
                n7.a(target as n7?, firstArg as Context?, tag, payload)
            }
            10 -> {
                // Passes target, firstArg, secondArg and thirdArg in slot order to se.b.
                val listener = secondArg as te?
                val state = thirdArg as l5_2?
                se.b(target as com.inmobi.media.e_2?, firstArg as AdConfig?, listener, state)
            }
            11 -> {
                // Straight forwarding of all four slots, in order, to d5_2.b.
                d5_2.b(target as d5_2?, firstArg as com.applovin.impl.adview.a_2?, secondArg as Activity?, thirdArg as String?)
            }
            12 -> {
                // Forwards the listener, ad, ad view and display error code in slot order.
                gc.R(
                    target as AppLovinAdViewEventListener?, firstArg as AppLovinAd?, secondArg as AppLovinAdView?,
                    thirdArg as AppLovinAdViewDisplayErrorCode?
                )
            }
            13 -> {
                // secondArg is passed without a cast, so any type reaches ma_2.b.
                ma_2.b(target as ma_2?, firstArg as la?, secondArg, thirdArg as List<*>?)
            }
            14 -> {
                // Note thirdArg, the String, is passed before firstArg and secondArg.
                val imageView = firstArg as ImageView?
                val uri = secondArg as Uri?
                ImageViewUtils.d(target as com.applovin.impl.sdk.j_2?, thirdArg as String?, imageView, uri)
            }
            15 -> {
                // The observer in thirdArg is passed before the container in firstArg.
                val context = secondArg as Context?
                val controller = target as tb?
                val container = firstArg as ViewGroup?
                tb.b(controller, context, thirdArg as AppLovinFullscreenAdViewObserver?, container)
            }
            16 -> {
                // thirdArg is passed before secondArg.
                v_2.a(target as v_2?, firstArg as v_2.b_2?, thirdArg as String?, secondArg as String?)
            }
            17 -> {
                // Forwards the map, context and initialization callback in slot order.
                MintegralMediationAdapter.a(
                    target as MintegralMediationAdapter?, firstArg as Map<*, *>?, secondArg as Context?,
                    thirdArg as InitializationCompleteCallback?
                )
            }
            18 -> {
                // thirdArg, the String, is passed before firstArg and secondArg.
                UserMetadata.c(target as UserMetadata?, thirdArg as String?, firstArg as Map<*, *>?, secondArg as List<*>?)
            }
            19 -> {
                // target and thirdArg are both cast to Context and passed first and last.
                val listener = secondArg as eq?
                kq.e(target as Context?, firstArg as dq?, listener, thirdArg as Context?)
            }
            20 -> {
                // Forwards the file, firstArg, download request and thirdArg in slot order.
                val downloadRequest = secondArg as com.vungle.ads.internal.downloader.i_2?
                c_2.c.a(target as File?, firstArg as c_2.c?, downloadRequest, thirdArg as c_2?)
            }
            21 -> {
                // pathProvider from firstArg is passed before the downloader and executor.
                val downloader = secondArg as com.vungle.ads.internal.downloader.k_2?
                val executor = thirdArg as com.vungle.ads.internal.executor.e_2?
                val pathProvider = firstArg as com.vungle.ads.internal.util.n_2?
                com.vungle.ads.internal.load.f_2.a(target as com.vungle.ads.internal.load.e_2?, pathProvider, downloader, executor)
            }
            22 -> {
                // thirdArg is passed before secondArg, both as Strings.
                DivParsingHistogramReporterImpl.a(
                    target as JSONObject?, firstArg as DivParsingHistogramReporterImpl?,
                    thirdArg as String?, secondArg as String?
                )
            }
            23 -> {
                // thirdArg is passed first, then firstArg and secondArg.
                val path = firstArg as String?
                val state = secondArg as String?
                DivStateCacheImpl.c(target as DivStateCacheImpl?, thirdArg as String?, path, state)
            }
            24 -> {
                // thirdArg, the image URL, is passed before the ImageView in secondArg.
                val imageUrl = thirdArg as String?
                val imageView = secondArg as ImageView?
                e20.d(target as A_2?, firstArg as e20?, imageUrl, imageView)
            }
            25 -> {
                // thirdArg is passed before the download callback in secondArg.
                e20.f(target as A_2?, firstArg as e20?, thirdArg as String?, secondArg as DivImageDownloadCallback?)
            }
            26 -> {
                // The account id in thirdArg comes before the JSONObject in secondArg.
                val accountId = thirdArg as String?
                val consent = secondArg as JSONObject?
                InMobiSdk.a(target as Context?, firstArg as SdkInitializationListener?, accountId, consent)
            }
            27 -> {
                // thirdArg is passed last, after the listener in secondArg.
                val listener = secondArg as NativeAdSmashListener?
                IronSourceNativeAdAdapter.a(target as IronSourceNativeAdAdapter?, firstArg as JSONObject?, listener, thirdArg as String?)
            }
            28 -> {
                // Forwards the ad, native data, view binder and ad info in slot order.
                val viewBinder = secondArg as AdapterNativeAdViewBinder?
                LevelPlayNativeAd.b(target as LevelPlayNativeAd?, firstArg as AdapterNativeAdData?, viewBinder, thirdArg as AdInfo?)
            }
            else -> {
                (target as ResultHolder).result.error(thirdArg as String?, firstArg as String?, secondArg)
            }
        }
    }
}
