/*
 * Packs one of many small jobs into a Runnable: taskType picks a branch in run, which casts target
 * to the type that branch expects and acts on it. Most branches hand the target to a single call;
 * types 1, 6 and 7 carry the longer ad show, listener release and queue event logic. The secondary
 * constructors fix the type, 3 for a lambda and 7 for an AdTaskHolder. A target that does not
 * match its type fails with ClassCastException only when run is called, not at construction.
 */
package app.ads.tasks

import adcore.AdSession
import adcore.AdEvent
import adcore.AdEventType
import adcore.AdShowCallback
import adcore.AdLogger
import adcore.AdLoader
import adcore.AdManager
import adcore.SecurityProviderInit
import adevents.EventPayload
import adholders.AdTaskHolder
import aderrors.AdErrorCode
import listeners.ListenerSet
import notifications.ListenerHolder
import notifications.ListenerNotifier
import toasts.ToastHolder
import queues.AdQueue
import queues.QueueUtil
import items.AdItem
import queueholders.QueueHolder

import android.util.Log

import com.applovin.adview.AppLovinFullscreenActivity
import com.applovin.communicator.AppLovinCommunicatorMessage
import com.applovin.impl.communicator.MessagingServiceImpl
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.adPlacer.MaxAdPlacer
import com.google.android.gms.security.ProviderInstaller
import com.google.firebase.installations.FirebaseInstallations
import com.ogury.ed.internal.l6_2
import com.ogury.ed.internal.oc
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.IUnityAdsTokenListener
import com.unity3d.services.ads.UnityAdsImplementation
import com.unity3d.services.ads.gmascar.managers.BiddingBaseManager
import com.unity3d.services.ads.operation.show.ShowOperationState
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.view.ScarBannerContainer

import java.util.concurrent.CopyOnWriteArraySet

/**
 * Any taskType outside 0..28, negatives included, falls to the last branch, which casts target for
 * com.vungle.ads.l_2.b.
 */
class DispatchTask(@JvmField val target: Any, @JvmField val taskType: Int) : Runnable {
    /**
     * Type 3 invokes the lambda, exactly as type 2 does.
     */
    constructor(block: () -> Unit) : this(block, 3)
    /**
     * Only holder is kept; value, first and second reach no field, and the type is always 7, the
     * queue event branch.
     */
    constructor(holder: AdTaskHolder, value: Int, first: Long, second: Long) : this(holder, 7)
    override fun run() {
        when (taskType) {
            0 -> {
                (target as TaskBase).execute()
                return
            }
            // Show flow, checked in order: a missing request only logs; no connection reports
            // INTERNET_UNAVAILABLE_AT_SHOW; no ad reports NO_AD_FOUND; missing assets report
            // ASSET_MISSING; only then is the ad shown.
            1 -> {
                val adSession = target as AdSession
                val adRequest = adSession.requestHolder.currentRequest
                if (adRequest != null) {
                    val presenter = adSession.presenter
                    // The presenter is bound to this session before any of the failure or show
                    // calls below.
                    presenter.session = adSession
                    if (!AdLogger.isConnected(presenter.platform.context)) {
                        presenter.onShowFailed(adRequest, AdErrorCode.INTERNET_UNAVAILABLE_AT_SHOW)
                    } else {
                        val ad = adRequest.ad
                        if (ad == null) {
                            presenter.onShowError(adRequest, AdErrorCode.NO_AD_FOUND)
                        } else if (!presenter.assetChecker.hasAssets(ad)) {
                            presenter.onShowError(adRequest, AdErrorCode.ASSET_MISSING)
                        } else {
                            // The startTracked flag limits the START event to once per request,
                            // even if this task runs again for the same request.
                            if (!adRequest.startTracked) {
                                adRequest.startTracked = true
                                val config = presenter.config
                                presenter.sendEvent(AdEvent(AdEventType.START, "", config.name, adRequest.requestId, null, 48, 1))
                            }
                            val currentAd = adRequest.ad
                            if (currentAd != null && currentAd.hasPreload) {
                                // A null preload key or value becomes an empty string before it is
                                // passed to the loader.
                                val key: String = (if (currentAd != null) currentAd.preloadKey else null) ?: ""
                                val value: String = (if (currentAd != null) currentAd.preloadValue else null) ?: ""
                                val adShowCallback = AdShowCallback(
                                    presenter,
                                    adRequest
                                )
                                // On this path showing continues through AdShowCallback, built
                                // from the presenter and request, instead of a direct showAd call.
                                presenter.assetLoader.load(key, value, true, adShowCallback)
                            } else {
                                presenter.showAd(adRequest)
                            }
                        }
                    }
                } else {
                    // No request means nothing to show, so the task ends after logging.
                    Log.e("AdApi", "Missing app request on render")
                }
                return
            }
            2 -> {
                (target as () -> Unit).invoke()
                return
            }
            3 -> {
                (target as () -> Unit).invoke()
                return
            }
            4 -> {
                val adLoader = target as AdLoader
                // incrementAndGet gives each run a larger attempt number than the one before,
                // starting from the counter's current value plus one.
                adLoader.load(null, adLoader.attemptCounter.incrementAndGet(), false)
                return
            }
            5 -> {
                val securityProviderInit = target as SecurityProviderInit
                try {
                    // The init object is both the context holder and the listener for the
                    // asynchronous install.
                    ProviderInstaller.installIfNeededAsync(securityProviderInit.context, securityProviderInit)
                } catch (e: Exception) {
                    // An exception thrown while starting the install is logged under the init
                    // object's tag and not rethrown.
                    AdLogger.logError(securityProviderInit.tag, "ProviderInstaller $e")
                }
                return
            }
            6 -> {
                // Type 6 sends event 1028 first, then releases every listener.
                val manager = target as AdManager
                manager.sendEvent(manager.currentEventTime(), 1028, EventPayload(16))
                // mark every listener as released, notifying those with pending events
                val listenerSet = manager.listenerSet as ListenerSet
                val holders = listenerSet.listeners as CopyOnWriteArraySet<ListenerHolder>
                // CopyOnWriteArraySet iterates over a snapshot, so listeners added during the loop
                // are not visited, and clearing after the loop is allowed.
                for (holder in holders) {
                    // The holder is marked released before its finish check, so it counts as
                    // released even when no notification is sent.
                    holder.released = true
                    if (holder.needsFinishEvent) {
                        val flags = holder.flagsBuilder.build()
                        val listener = holder.listener
                        (listenerSet.notifier as ListenerNotifier).notifyFinished(listener, flags)
                    }
                }
                // Clearing the set and flagging the set released come after the loop, so every
                // holder present at its start is handled first.
                holders.clear()
                listenerSet.released = true
                return
            }
            7 -> {
                // Event 1006 is timed from the last queued item, or from null when the queue is
                // empty.
                val manager = (target as AdTaskHolder).manager
                val queueHolder = manager.queueTracker as QueueHolder
                manager.sendEvent(
                    manager.eventTimeFor(
                        if ((queueHolder.queue as AdQueue).isEmpty()) null
                        else QueueUtil.last(queueHolder.queue as AdQueue) as AdItem
                    ),
                    1006,
                    EventPayload(17)
                )
                return
            }
            8 -> {
                l6_2.a(target as l6_2)
                return
            }
            9 -> {
                // AdCallback is resolved in this package, as it is not imported.
                oc.a(target as AdCallback)
                return
            }
            10 -> {
                com.ogury.ed.internal.r1_2.a(target as com.ogury.ed.internal.r1_2)
                return
            }
            11 -> {
                val toastHolder = target as ToastHolder
                val toast = toastHolder.toast
                // A null toast is skipped.
                toast?.show()
                return
            }
            12 -> {
                (target as androidx.activity.o_2).invalidateMenu()
                return
            }
            13 -> {
                val holder3 = target as androidx.activity.n_2
                // The pending runnable runs once and is then cleared; if it throws, the field
                // keeps it because the clearing line is never reached.
                val pendingRunnable = holder3.c
                if (pendingRunnable != null) {
                    pendingRunnable.run()
                    holder3.c = null
                }
                return
            }
            14 -> {
                androidx.activity.p_2.a(target as androidx.activity.p_2)
                return
            }
            15 -> {
                val lifecycleOwner = target as androidx.lifecycle.G_2
                // b is set before ON_PAUSE is passed and read again afterwards, so ON_STOP follows
                // only if b is still true once the ON_PAUSE call returns.
                lifecycleOwner.b = true
                lifecycleOwner.c.e(androidx.lifecycle.m_2.ON_PAUSE)
                if (lifecycleOwner.b) {
                    lifecycleOwner.c.e(androidx.lifecycle.m_2.ON_STOP)
                }
                return
            }
            16 -> {
                AppLovinFullscreenActivity.a(target as AppLovinFullscreenActivity)
                return
            }
            17 -> {
                com.applovin.exoplayer2.ui.b_2.b(target as com.applovin.exoplayer2.ui.b_2)
                return
            }
            18 -> {
                MessagingServiceImpl.c(target as AppLovinCommunicatorMessage)
                return
            }
            19 -> {
                MaxNativeAdView.c(target as MaxNativeAdView)
                return
            }
            20 -> {
                MaxAdPlacer.c(target as MaxAdPlacer)
                return
            }
            21 -> {
                FirebaseInstallations.d(target as FirebaseInstallations)
                return
            }
            22 -> {
                com.monetization.ads.mediation.banner.e_2.b(target as com.monetization.ads.mediation.banner.d_2)
                return
            }
            23 -> {
                UnityAdsImplementation.a(target as IUnityAdsTokenListener)
                return
            }
            24 -> {
                BiddingBaseManager.c(target as BiddingBaseManager)
                return
            }
            25 -> {
                ShowOperationState.a(target as ShowOperationState)
                return
            }
            26 -> {
                BannerView.a(target as BannerView)
                return
            }
            27 -> {
                ScarBannerContainer.a(target as ScarBannerContainer)
                return
            }
            28 -> {
                (target as IUnityAdsInitializationListener).onInitializationComplete()
                return
            }
            else -> {
                com.vungle.ads.l_2.b(target as com.vungle.ads.internal.executor.e_2)
                return
            }
        }
    }
}
