/*
 * Defers one of many calls until a thread runs it: the constructor stores an integer code and
 * three untyped objects, and run switches on that code, casts the objects to the types its branch
 * expects and makes the call. Codes 0 to 28 each have their own branch, and any other value,
 * negative ones included, takes the last branch. A few branches do work here, such as rebuilding a
 * player's period queue, forwarding source and session events to listeners, and starting an emoji
 * font load on a supplied executor. The rest pass the three objects straight to a static method
 * elsewhere. The casts happen in run, so an object of the wrong type is detected only when the
 * task executes, not when it is built.
 */
package app.callback

import tracking.QueueTracker

import playback.Period
import playback.PeriodQueue
import playback.Player

import source.SourceEventData

import sasads.NativeAdElement
import sasads.RewardedAdResult

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.A0_2
import androidx.fragment.app.q0_2

import com.anymind.sasadapter.AnyManagerSASGMACustomEventNative
import com.anymind.sasadapter.`AnyManagerSASGMACustomEventNative$createUnifiedNativeAdRequest$nativeAdMapper$1`
import com.anymind.sasadapter.AnyManagerSASGMAMediationRewardedVideoAdAdapter
import com.anymind.sasadapter.`AnyManagerSASGMAMediationRewardedVideoAdAdapter$loadRewardedAd$1$1$1$1`

import com.applovin.sdk.AppLovinPostbackListener

import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.common.util.BiConsumer
import com.google.firebase.crashlytics.internal.common.CrashlyticsCore
import com.google.firebase.perf.session.PerfSession
import com.google.firebase.perf.session.SessionManager
import com.google.firebase.perf.transport.TransportManager
import com.google.firebase.perf.v1.ApplicationProcessState
import com.google.firebase.perf.v1.GaugeMetric
import com.google.firebase.perf.v1.NetworkRequestMetric
import com.google.firebase.perf.v1.TraceMetric
import com.google.firebase.remoteconfig.internal.ConfigContainer
import com.google.firebase.remoteconfig.internal.ConfigGetParameterHandler
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.commons.core.configs.AdConfig
import com.inmobi.media.a9_2
import com.inmobi.media.fd
import com.inmobi.media.fe
import com.inmobi.media.gf
import com.inmobi.media.i7_2
import com.inmobi.media.i9_2
import com.inmobi.media.id
import com.inmobi.media.k2_2
import com.inmobi.media.k6_2
import com.inmobi.media.m2_2
import com.inmobi.media.rb
import com.inmobi.media.ub
import com.inmobi.unifiedId.InMobiUnifiedIdInterface
import com.ironsource.ak
import com.ironsource.ik
import com.ironsource.mediationsdk.logger.IronSourceError
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo

import java.util.concurrent.ThreadPoolExecutor

import mediasource.PeriodId

import org.json.JSONObject

import collect.ArrayBackedList
import collect.FrozenList
import collect.ListBuilder

import completion.CompletionListener
import dispatch.ListenerTarget
import emojifont.FontConfigFactory
import emojiinit.BackgroundLoader
import emojiload.LoadCallback
import emojitext.FontMetadataLoader
import emojitext.ForwardingLoadCallback
import handlers.PlainHandler
import handlers.ValueHandler
import report.Reporter
import session.SessionListener
import session.SessionTarget
import source.SourceListener

// Runnable that performs one of several deferred calls, chosen by [method], on the three stored objects.
class SwitchTask(@JvmField val method: Int, @JvmField val obj: Any?, @JvmField val obj2: Any?, @JvmField val obj3: Any?) :
    Runnable {
    /**
     * The three slots are always read in the order obj, obj2, obj3, but what each slot holds
     * varies by branch; for example, in code 18 obj holds the exception and obj3 the adapter, and
     * in the last branch obj holds the error and obj2 the receiver.
     */
    override fun run() {
        when (method) {
            0 -> {
                // Code 0 reports the event key through the holder's reporter and then signals
                // completion.
                val callback = this.obj as ListenerHolder
                val eventData = obj2 as EventData
                val key = eventData.key
                // A null key skips only the report, so onComplete still runs when nothing was
                // reported; if report throws, onComplete is not reached.
                if (key != null) (callback.reporter as Reporter).report(
                    key
                )
                (obj3 as CompletionListener).onComplete()
            }

            1 -> {
                val periodQueue = this.obj as PeriodQueue
                // The builder is turned into a list once, and that list feeds both the tracker's
                // queue and the first-element lookup below.
                val periods: ArrayBackedList<PeriodId> = (obj2 as ListBuilder<PeriodId>).build()
                val collector = periodQueue.collector
                val player = collector.player as Player
                val tracker = collector.queueTracker as QueueTracker

                // The queue is replaced first so that findCurrentPeriod below reads the new queue.
                tracker.queue = FrozenList.copyOf(periods)
                // With an empty list the playing and reading periods keep their previous values;
                // with periods [A, B], playing becomes A and reading becomes the period in obj3,
                // which is not checked against the list.
                if (!periods.isEmpty()) {
                    tracker.playingPeriod = periods[0]
                    tracker.readingPeriod = obj3 as PeriodId
                }
                // The current period is recomputed only when none is set, from the new queue, the
                // playing period and the tracker's period; an existing value is kept even if it is
                // not in the new queue.
                if (tracker.currentPeriod == null) {
                    tracker.currentPeriod = QueueTracker.findCurrentPeriod(player, tracker.queue as FrozenList<PeriodId>, tracker.playingPeriod as PeriodId?, tracker.period as Period?)
                }

                // Timelines are refreshed last, once queue and periods are settled, from the
                // player's current timeline.
                tracker.updateTimelines(player.currentTimeline)
            }

            2 -> {
                val target = this.obj as ListenerTarget
                val listener = obj2 as SourceListener
                // Codes 2 and 3 unpack the target's index and periodId and pass them with obj3 to
                // the listener; obj3 may be null.
                listener.onSourceEvent(target.index, target.periodId, obj3 as SourceEventData?)
            }

            3 -> {
                val target = this.obj as SessionTarget
                val listener = obj2 as SessionListener
                // As in code 2, but the third argument is the exception handed to onSessionError.
                listener.onSessionError(target.index, target.periodId, obj3 as Exception?)
            }

            4 -> {
                // From here most branches cast to nullable types, so a null slot is passed on as
                // null, while a non-null object of another type throws ClassCastException.
                com.inmobi.ads.controllers.a_2.a(
                    this.obj as com.inmobi.ads.controllers.a_2?,
                    obj2 as PlainHandler?,
                    obj3 as ValueHandler?
                )
            }

            5 -> {
                com.inmobi.ads.controllers.e_2.s(
                    this.obj as com.inmobi.ads.controllers.a_2?,
                    obj2 as com.inmobi.ads.controllers.e_2?,
                    obj3 as InMobiAdRequestStatus?
                )
            }

            6 -> {
                val viewGroup = this.obj as ViewGroup
                val fragmentEffect = obj3 as androidx.fragment.app.d_2
                // obj2 is the child view whose transition on the parent obj ends here, before the
                // effect call below runs.
                viewGroup.endViewTransition(obj2 as View?)
                fragmentEffect.c.a.c(fragmentEffect)
            }

            7 -> {
                val transitionEffect = obj3 as androidx.fragment.app.m_2

                val inFragment = (this.obj as A0_2).c
                val outFragment = (obj2 as A0_2).c
                val transitionSupport = q0_2.a
                // Only reads the enter transition callback; the value is not used.
                if (transitionEffect.o) {
                    outFragment.enterTransitionCallback
                } else {
                    inFragment.enterTransitionCallback
                }
            }

            8 -> {
                // These three casts sit outside the try, so a wrong type here propagates to the
                // caller of run instead of reaching onFailed.
                val loader = this.obj as BackgroundLoader
                val callback = obj2 as LoadCallback
                val threadPoolExecutor = obj3 as ThreadPoolExecutor
                try {
                    val fontConfig = FontConfigFactory.create(loader.context)
                    // A missing font configuration becomes an exception so that it takes the same
                    // failure path as any other error in this block.
                    if (fontConfig == null) {
                        throw RuntimeException("EmojiCompat font provider not available on this device.")
                    }
                    val metadataLoader = fontConfig.loader as FontMetadataLoader
                    // The executor is assigned while holding the loader's lock, so code that reads
                    // it under the same lock sees the new value.
                    synchronized(metadataLoader.lock) {
                        metadataLoader.executor = threadPoolExecutor
                    }
                    // The caller's callback is wrapped together with the executor before it is
                    // given to the loader.
                    fontConfig.loader.load(ForwardingLoadCallback(callback, threadPoolExecutor))
                } catch (th: Throwable) {
                    // Any Throwable from the block, including a failed cast of the loader, goes to
                    // the callback and then the executor is shut down; on success this branch does
                    // not shut the executor down.
                    callback.onFailed(th)
                    threadPoolExecutor.shutdown()
                }
            }

            9 -> {
                a9_2.a(
                    this.obj as a9_2?,
                    obj2 as i9_2?,
                    obj3 as ViewGroup?
                )
            }

            10 -> {
                // Code 10 passes a String first, then a map whose key and value types are
                // unchecked.
                fd.b(this.obj as kotlin.String?, obj2 as MutableMap<*, *>?, obj3 as id?)
            }

            11 -> {
                fe.b(
                    this.obj as InMobiUnifiedIdInterface?,
                    obj2 as JSONObject?,
                    obj3 as Error?
                )
            }

            12 -> {
                gf.a(
                    this.obj as AdConfig.WebAssetCacheConfig?,
                    obj2 as gf?,
                    obj3 as Context?
                )
            }

            13 -> {
                k6_2.a(
                    this.obj as k6_2?,
                    obj2 as ub?,
                    obj3 as Context?
                )
            }

            14 -> {
                m2_2.b_2.a(
                    this.obj as k2_2?,
                    obj2 as m2_2.b_2?,
                    obj3 as Handler?
                )
            }

            15 -> {
                rb.a(
                    this.obj as rb?,
                    obj2 as i7_2?,
                    obj3 as JSONObject?
                )
            }

            16 -> {
                // Codes 16 to 18 use non-null casts, so a null slot makes run throw before the
                // call instead of passing null.
                AnyManagerSASGMACustomEventNative.a(
                    this.obj as NativeAdElement,
                    obj2 as Context,
                    obj3 as `AnyManagerSASGMACustomEventNative$createUnifiedNativeAdRequest$nativeAdMapper$1`
                )
            }

            17 -> {
                `AnyManagerSASGMAMediationRewardedVideoAdAdapter$loadRewardedAd$1$1$1$1`.f(obj as AnyManagerSASGMAMediationRewardedVideoAdAdapter, obj2 as MediationRewardedAdCallback, obj3 as RewardedAdResult)
            }

            18 -> {
                // The argument order differs from code 17: the exception comes first and the
                // adapter last.
                `AnyManagerSASGMAMediationRewardedVideoAdAdapter$loadRewardedAd$1$1$1$1`.c(obj as Exception, obj2 as MediationAdLoadCallback, obj3 as AnyManagerSASGMAMediationRewardedVideoAdAdapter)
            }

            19 -> {
                com.applovin.impl.adview.a_2.n(
                    this.obj as com.applovin.impl.adview.a_2?,
                    obj2 as kotlin.String?,
                    obj3 as kotlin.String?
                )
            }

            20 -> {
                com.applovin.impl.sdk.network.b_2.f(
                    this.obj as com.applovin.impl.sdk.network.b_2?,
                    obj2 as com.applovin.impl.sdk.network.d_2?,
                    obj3 as AppLovinPostbackListener?
                )
            }

            21 -> {
                // Crashlytics receives the throwable and a map of unchecked type as its second and
                // third arguments.
                CrashlyticsCore.i(
                    this.obj as CrashlyticsCore?,
                    obj2 as Throwable?,
                    obj3 as MutableMap<*, *>?
                )
            }

            22 -> {
                SessionManager.b(
                    this.obj as SessionManager?,
                    obj2 as Context?,
                    obj3 as PerfSession?
                )
            }

            23 -> {
                // Codes 23 to 25 differ only in the metric type in obj2; each passes the
                // application process state from obj3.
                TransportManager.f(
                    this.obj as TransportManager?,
                    obj2 as GaugeMetric?,
                    obj3 as ApplicationProcessState?
                )
            }

            24 -> {
                TransportManager.c(
                    this.obj as TransportManager?,
                    obj2 as TraceMetric?,
                    obj3 as ApplicationProcessState?
                )
            }

            25 -> {
                TransportManager.d(
                    this.obj as TransportManager?,
                    obj2 as NetworkRequestMetric?,
                    obj3 as ApplicationProcessState?
                )
            }

            26 -> {
                // Code 26 takes a consumer from obj instead of a receiver object.
                ConfigGetParameterHandler.a(
                    this.obj as BiConsumer<*, *>?,
                    obj2 as String?,
                    obj3 as ConfigContainer?
                )
            }

            27 -> {
                ak.q(
                    this.obj as ak?,
                    obj2 as Activity?,
                    obj3 as String?
                )
            }

            28 -> {
                // Codes 27 and 28 both take the ak object from obj; this one passes an ad error
                // and ad info.
                ak.z(
                    this.obj as ak?,
                    obj2 as LevelPlayAdError?,
                    obj3 as LevelPlayAdInfo?
                )
            }

            else -> {
                // Any code outside 0 to 28 lands here, for example 29 or -1; obj holds the error
                // and obj2 the ik object.
                ik.r(
                    this.obj as IronSourceError?,
                    obj2 as ik?,
                    obj3 as LevelPlayAdInfo?
                )
            }
        }
    }
}
