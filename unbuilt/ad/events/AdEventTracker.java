/*
 * Records ad lifecycle events through the EventLogger singleton, and separately queues listener
 * events for dispatch on a Looper thread, with both jobs sharing the same loosely typed fields.
 * Each log method builds a list of EventParameters, asks EventLogger to create a LogEvent named by
 * a title, level and key plus SdkConfig's sdkInfo, and dispatches it only when creation returned
 * non-null. Stored Dates link calls: logAdShown sets the time logAdClicked measures from, and
 * logResponse and logMediaInfo clear the start time they consume. The Looper constructors fill the
 * same fields with a listener set, two ArrayDeques and a LooperHandler, so enqueue, flushQueue,
 * addListener and releaseListeners need an instance built that way.
 */
package ad.events;

import ads.AdFormat;
import ads.AdResponse;
import ads.MarkupAdResponse;
import ads.NativeAdResponse;
import ads.SdkListener;

import callbacks.MessageCallback;

import com.applovin.impl.D3_2;

import config.SdkConfig;

import enums.EnumOrdinals;

import flags.EventFlags;

import linked.LinkedAd;

import logging.LogEvent;
import logging.LogLevel;

import android.os.Looper;

import params.EventParameters;

import parsing.JsonParseError;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import support.Checks;
import support.HandlerClock;
import support.IterationEndListener;
import support.ListenerEntry;
import support.ListenerEvent;
import support.LooperHandler;
import support.PooledMessage;

import tasks.DispatchRunnable;

import util.MapBuilder;

public final class AdEventTracker {

    // The fields are shared: the ad event constructors use them for timing and listener state,
    // the looper constructors use them for queued listener dispatch.
    public Object requestTime;
    /**
     * Either the default SdkListener passed to dispatch, or the CopyOnWriteArraySet of
     * ListenerEntry that enqueue snapshots and releaseListeners empties.
     */
    public Object listeners;
    /**
     * Cast to Date by logMediaInfo, which clears it after one use; the Looper constructor stores
     * the IterationEndListener here.
     */
    public Object mediaLoadStartTime;
    /**
     * Passed as a String to logJsonParsingError by the logging constructor, or used as the monitor
     * guarding rtb in addListener and releaseListeners.
     */
    public Object lock;
    /**
     * Default AdFormat for dispatch in logging use; in queue use, the deque of runnables that
     * flushQueue is currently draining.
     */
    public Serializable pendingRuns;
    /**
     * Holds a String in logging use, or the deque where enqueue parks runnables until flushQueue
     * moves them.
     */
    public Serializable pendingQueue;
    /**
     * Date of the last logAdShown call, or the LooperHandler that owns the Android Handler in
     * queue use.
     */
    public Object handler;
    /**
     * Forwarded to every dispatch call; in queue use it decides whether assertOnLooper checks the
     * calling thread.
     */
    public boolean checkThread;
    /**
     * Marks bidding responses, which changes getAdType and adds bid entries; in queue use it is
     * set to true once listeners are released.
     */
    public boolean rtb;

    /**
     * Delegates with rtb false and no default listener.
     */
    public AdEventTracker() {
        this(false, null);
    }

    /**
     * requestTime, mediaLoadStartTime, handler and pendingRuns stay null here, so the timed
     * methods return early until those fields are set.
     */
    public AdEventTracker(boolean rtb, SdkListener sdkListener) {
        this.pendingQueue = "";
        this.lock = "";
        this.checkThread = false;
        this.rtb = rtb;
        this.listeners = sdkListener;
    }

    /**
     * A non-null listener or format argument overrides the stored default; the event goes out with
     * ad type 6 and no response.
     */
    public void logAdCallTimeout(Exception error, SdkListener factorySdkListener, AdFormat publisherListener) {
        String description = error.toString();

        EventParameters baseParameters = new EventParameters(description, null, null, null);

        List<EventParameters> parameters = new ArrayList<>();
        parameters.add(baseParameters);

        LogEvent sdkEvent = EventLogger.getInstance().createEvent("Ad call timeout", LogLevel.WARNING, "ad_call_timeout",
                SdkConfig.getInstance().sdkInfo, parameters);

        if (sdkEvent != null) {
            EventLogger.getInstance().dispatch(sdkEvent,
                    factorySdkListener == null ? (SdkListener) listeners : factorySdkListener,
                    publisherListener == null ? (AdFormat) pendingRuns : publisherListener, null,
                    6, rtb, checkThread);
        }
    }

    /**
     * Unlike the timeout variant, this always dispatches with the stored listener and format.
     */
    public void logAdCallError(IOException error) {
        String description = error.toString();

        EventParameters baseParameters = new EventParameters(description, null, null, null);

        List<EventParameters> parameters = new ArrayList<>();
        parameters.add(baseParameters);

        LogEvent sdkEvent = EventLogger.getInstance().createEvent("Ad call error", LogLevel.ERROR, "ad_call_error",
                SdkConfig.getInstance().sdkInfo, parameters);

        if (sdkEvent != null) {
            EventLogger.getInstance().dispatch(sdkEvent, (SdkListener) listeners, (AdFormat) pendingRuns, null, 6,
                    rtb, checkThread);
        }
    }

    public void logOmApiError(IllegalArgumentException error,
                                     String className, String classMethod, int callType) {

        // Falls back to a fixed text when the exception has no message, so the first parameter
        // entry always has a description.
        String errorDescription = error.getMessage() != null ? error.getMessage() : "Error not defined.";

        EventParameters baseParameters = new EventParameters(errorDescription, null, null, null);

        // A second entry carries the class, method and call type of the failing Open Measurement
        // call.
        EventParameters omApiParameters = new EventParameters(className, classMethod, callType);

        List<EventParameters> parameters = new ArrayList<>();
        parameters.add(baseParameters);
        parameters.add(omApiParameters);

        LogEvent sdkEvent = EventLogger.getInstance().createEvent("Open Measurement API Error", LogLevel.ERROR,
                "om_api_error", SdkConfig.getInstance().sdkInfo, parameters);

        if (sdkEvent != null) {
            EventLogger.getInstance().dispatch(sdkEvent, (SdkListener) listeners, (AdFormat) pendingRuns, null,
                    6, rtb, checkThread);
        }
    }

    /**
     * Logs: ad call response
     */
    public void logResponse(AdResponse response, long responseSize, int adType) {

        // Without a recorded request time there is no response time to compute, so nothing is
        // logged.
        if ((Date) requestTime == null)
            return;

        long now = D3_2.d();
        // The stored Date's getTime() is subtracted from the value D3_2.d() returns; for example
        // 1250 and 1000 give a response_time of 250.
        long timeTaken = now - ((Date) requestTime).getTime();
        HashMap<String, Long> parameters = new HashMap<>();
        parameters.put("response_time", timeTaken);
        // A size of -1 leaves the response_size key out of the map.
        if(responseSize != -1) {
            parameters.put("response_size", responseSize);
        }
        final EventParameters baseParameters = new EventParameters(parameters);
        final List<EventParameters> parameters2 = new ArrayList<>();
        parameters2.add(baseParameters);
        // Only a bidding tracker whose response carries a bid gets the extra 0.0 entry.
        if(rtb && response != null && response.getBid() != null){
            parameters2.add(new EventParameters(0.0, null));
        }
        final LogEvent sdkEvent = EventLogger.getInstance().createEvent("Ad call response", LogLevel.INFO,
                "ad_call_response", SdkConfig.getInstance().sdkInfo, parameters2);
        if (sdkEvent != null) {
            EventLogger.getInstance().dispatch(sdkEvent, (SdkListener) listeners, (AdFormat) pendingRuns, response,
                    adType, rtb, checkThread);
        }
        // Clearing the request time and defaults makes a second response for the same request
        // return early, and later events dispatch with null defaults.
        requestTime = null;
        listeners = null;
        pendingRuns = null;
    }

    /**
     * Checks run in order: rtb with any response gives 3 even if a linked ad exists, then a linked
     * ad gives 4, an "rtb" parameter gives 3, otherwise 2, and a null response gives 6.
     */
    public int getAdType(AdResponse response) {

        int result;

        if (rtb && response != null) {

            result = 3;
        } else if (response != null && response.getLinkedAd() != null) {

            result = 4;
        } else if (response != null) {

            if (response.getParameters() != null && response.getParameters().get("rtb") != null)
                result = 3;
            else
                result = 2;
        } else {

            result = 6;
        }

        return result;
    }

    /**
     * Logs: ad response invalid format error
     */
    public void logInvalidResponseFormat(Exception error, AdFormat publisherListener,
                                                AdResponse response, int bidderType, String vast) {

        String description = error.toString();
        // The raw text of a response, when present, is used instead of the vast argument.
        String vastResponse = response != null ? response.getRawResponse() : vast;

        EventParameters baseParameters = new EventParameters(description, vastResponse, null, null);

        List<EventParameters> parameters = new ArrayList<>();
        parameters.add(baseParameters);
        // For a bidding tracker with a response, the passed bidderType is overwritten with 3
        // whether or not a bid is present.
        if(rtb && response != null) {
            if(response.getBid() != null)
                parameters.add(new EventParameters(0.0, null));
            bidderType = 3;
        }


        LogEvent sdkEvent = EventLogger.getInstance().createEvent("Ad response invalid format error", LogLevel.ERROR,
                "ad_response_invalid_format_error", SdkConfig.getInstance().sdkInfo,
                parameters);

        if (sdkEvent != null) {
            EventLogger.getInstance().dispatch(sdkEvent, (SdkListener) listeners,
                    publisherListener == null ? (AdFormat) pendingRuns : publisherListener,
                    response, bidderType, rtb, checkThread);
        }
    }

    /**
     * Logs: ad loading success
     */
    public void logAdLoadingSuccess(NativeAdResponse response) {

        // The format is always NATIVE and the parameter list stays empty.
        AdFormat publisherListener = AdFormat.NATIVE;
        List<EventParameters> parameters = new ArrayList<>();
        int bidderType = getAdType(response);
        LinkedAd factoryListener;
        // getAdType returns 4 only for a non-null response with a linked ad, and that linked ad is
        // then dispatched in place of the response.
        if (bidderType == 4) factoryListener = response.linkedAd;
        else factoryListener = null;

        LogEvent event = EventLogger.getInstance().createEvent("Ad loading success",
                LogLevel.INFO, "ad_loading_success",
                SdkConfig.getInstance().sdkInfo, parameters);

        if (event != null) {
            EventLogger.getInstance().dispatch(event, (SdkListener) listeners, publisherListener,
                    factoryListener == null ? response : factoryListener, bidderType,
                    rtb, checkThread);
        }
    }

    public void logAdClicked(SdkListener factorySdkListener, AdFormat publisherListener,
                                         AdResponse response) {

        //If an ad has not been shown then we can't log this event
        if ((Date) handler == null) return;

        // A linked ad, when present, is sent instead of the response itself.
        LinkedAd factoryListener = (response != null) ? response.getLinkedAd() : null;
        int adType = getAdType(response);
        // Measured from the latest logAdShown; handler is never cleared, so every later click is
        // timed from that same show, e.g. shown at 5000 and clicked at 7500 gives a click_time of
        // 2500.
        long time = D3_2.d() - ((Date) handler).getTime();

        HashMap<String, Long> parameters = new HashMap<>();
        parameters.put("click_time", time);

        EventParameters baseParameters = new EventParameters(parameters);

        List<EventParameters> parameters2 = new ArrayList<>();
        parameters2.add(baseParameters);

        LogEvent event = EventLogger.getInstance().createEvent("Ad clicked",
                LogLevel.INFO,
                "ad_clicked",
                SdkConfig.getInstance().sdkInfo, parameters2);

        if (event != null) {
            // factorySdkListener is passed through as given, with no fallback to the stored
            // listener, unlike logAdShown.
            EventLogger.getInstance().dispatch(event,
                    factorySdkListener, publisherListener == null ? (AdFormat) pendingRuns : publisherListener,
                    factoryListener == null ? response : factoryListener,
                    adType, rtb, checkThread);
        }
    }

    public void logAdShown(SdkListener factorySdkListener, AdFormat publisherListener,
                                       AdResponse response) {

        // Recording the show time before dispatch lets a click that arrives during dispatch
        // already be timed; each show overwrites the previous time.
        handler = new Date();
        LinkedAd factoryListener = (response != null) ? response.getLinkedAd() : null;
        int adType = getAdType(response);

        // A null parameter list is passed, so the event carries only its name, level, key and
        // sdkInfo.
        LogEvent event = EventLogger.getInstance().createEvent("Ad shown",
                LogLevel.INFO,
                "ad_shown",
                SdkConfig.getInstance().sdkInfo, null);

        if (event != null) {
            EventLogger.getInstance().dispatch(event,
                    factorySdkListener == null ? (SdkListener) listeners : factorySdkListener,
                    publisherListener == null ? (AdFormat) pendingRuns : publisherListener,
                    factoryListener == null ? response : factoryListener,
                    adType, rtb, checkThread);
        }
    }

    /**
     * Logs: media data
     */
    public void logMediaInfo(MarkupAdResponse response, int bitrate, int mediaFiles,
                                    String codec, long trackingCoverage, long downloadDuration,
                                    long downloadStart, long mediaSize, long mediaLoadingTime) {

        //Without a media load start time there is nothing to measure
        if ((Date) mediaLoadStartTime == null) return;

        long timeSinceLoadStart = D3_2.d() - ((Date) mediaLoadStartTime).getTime();
        LinkedAd factoryListener = null;
        // Cleared before dispatch, so a repeated call for the same load returns early at the check
        // above.
        mediaLoadStartTime = null;
        HashMap<String, Long> parameters = new HashMap<>();
        parameters.put("media_loading_time", timeSinceLoadStart);
        // A zero or negative value leaves the vast_loading_time key out.
        if (mediaLoadingTime > 0)
            parameters.put("vast_loading_time", mediaLoadingTime);
        EventParameters baseParameters = new EventParameters(parameters);

        EventParameters mediaParameters = new EventParameters(bitrate,
                mediaFiles, codec, trackingCoverage,
                downloadDuration, downloadStart, mediaSize);

        List<EventParameters> parameters2 = new ArrayList<>();
        parameters2.add(baseParameters);
        parameters2.add(mediaParameters);

        int adType = getAdType(response);

        // For a non-null response, its linked ad replaces it in dispatch only when EnumOrdinals
        // maps the ad type to 3.
        if (response != null) {
            int adTypeOrdinal = EnumOrdinals.ordinal(adType);
            if (adTypeOrdinal != 2 && adTypeOrdinal == 3) {
                factoryListener = response.linkedAd;
            }
        }

        final LogEvent sdkEvent = EventLogger.getInstance().createEvent("Media info", LogLevel.INFO,
                "media_info", SdkConfig.getInstance().sdkInfo, parameters2);
        if (sdkEvent != null) {
            EventLogger.getInstance().dispatch(sdkEvent, (SdkListener) listeners, (AdFormat) pendingRuns,
                    factoryListener == null ? response : factoryListener,
                    adType, rtb, checkThread);
        }
    }

    /**
     * Logs: ad json parsing error
     */
    public void logJsonParsingError(JsonParseError error, AdFormat publisherListener,
                                              String jsonStr) {

        String errorDescription = error.toString();
        String vastResponse = jsonStr;

        // pendingQueue and lock are cast to String here, which only holds for the logging
        // constructor; on a Looper instance the cast throws ClassCastException.
        EventParameters baseParameters = new EventParameters(errorDescription, vastResponse,
                (String) pendingQueue, (String) lock);

        List<EventParameters> parameters = new ArrayList<>();
        parameters.add(baseParameters);

        LogEvent sdkEvent = EventLogger.getInstance().createEvent("Ad response JSON parsing error", LogLevel.ERROR,
                "ad_response_json_parsing_error", SdkConfig.getInstance().sdkInfo,
                parameters);

        if (sdkEvent != null) {
            // The JSON failure is not tied to a response, so null and ad type 6 are sent.
            EventLogger.getInstance().dispatch(sdkEvent, (SdkListener) listeners,
                    publisherListener == null ? (AdFormat) pendingRuns : publisherListener,
                    null, 6,
                    rtb, checkThread);
        }
    }

    /**
     * Logs: mraid feature used
     */
    public void logMraidFeatureUsed(String feature, SdkListener factorySdkListener,
                                                 AdFormat publisherListener, MarkupAdResponse response) {
        // Stays "no data" when there is no response; otherwise the response's markup is used even
        // if it is null.
        String adMarkup = "no data";

        if (response != null) {
            adMarkup = response.markup;
        }

        String featureName = feature;

        HashMap<String, String> parameters = MapBuilder.singleEntry("ad_markup", adMarkup);
        EventParameters baseParameters = new EventParameters(parameters);

        List<EventParameters> parameters2 = new ArrayList<>();
        parameters2.add(baseParameters);

        // The feature name is appended to the title, so String.concat throws NullPointerException
        // when feature is null.
        LogEvent event = EventLogger.getInstance().createEvent(
                "MRAID feature used : ".concat(featureName),
                LogLevel.DEBUG,
                "mraid_feature_used",
                SdkConfig.getInstance().sdkInfo, parameters2);

        if (event != null) {
            EventLogger.getInstance().dispatch(event,
                    factorySdkListener == null ? (SdkListener) listeners : factorySdkListener,
                    publisherListener == null ? (AdFormat) pendingRuns : publisherListener,
                    response, 6,
                    rtb, checkThread);
        }
    }

    /**
     * Logs: remote configuration error
     */
    public void logRemoteConfigError(final int method) {
        String message;
        // Codes map to text: 1 gives the POST message, 2 the GET message, 0 the plain one, and any
        // other value, such as 5, the null variant.
        switch (method) {
            case 1:
                message = "Invalid additional parameters POST";
                break;
            case 2:
                message = "Invalid additional parameters GET";
                break;
            case 0:
                message = "Invalid additional parameters";
                break;
            default:
                message = "Invalid additional parameters null";
                break;
        }

        final LogEvent sdkEvent = EventLogger.getInstance().createEvent(message, LogLevel.ERROR,
                "remote_configuration_error", SdkConfig.getInstance().sdkInfo, null);
        if (sdkEvent != null) {
            EventLogger.getInstance().dispatch(sdkEvent, (SdkListener) listeners, (AdFormat) pendingRuns,
                    null, 6, rtb, checkThread);
        }
    }

    // Logs: Om Id info
    public void logOmidInfo(String omidId, String omidPartnerId) {
        // Both IDs go into one entry together with the constant 1.
        EventParameters baseParameters = new EventParameters(omidId, omidPartnerId, 1);

        List<EventParameters> parameters = new ArrayList<>();
        parameters.add(baseParameters);

        LogEvent sdkEvent = EventLogger.getInstance().createEvent("Open Measurement ID info", LogLevel.DEBUG,
                "omid_info", SdkConfig.getInstance().sdkInfo, parameters);

        if (sdkEvent != null) {
            EventLogger.getInstance().dispatch(sdkEvent, (SdkListener) listeners,
                    (AdFormat) pendingRuns, null,
                    6, rtb, checkThread);
        }
    }

    /**
     * Starts with an empty listener set and turns the wrong-thread check on.
     */
    public AdEventTracker(Looper looper, HandlerClock clock, IterationEndListener listenerInvoker) {
        this(new CopyOnWriteArraySet<>(), looper, clock, listenerInvoker, true);
    }

    /**
     * Copying the set means listeners added or removed after this call do not change who receives
     * this event; nothing runs until flushQueue.
     */
    public void enqueue(int eventFlag, ListenerEvent event) {
        this.assertOnLooper();
        CopyOnWriteArraySet<ListenerEntry> iterationSnapshot =
                new CopyOnWriteArraySet<>((CopyOnWriteArraySet<ListenerEntry>) listeners);
        ((ArrayDeque) pendingQueue).add(new DispatchRunnable(iterationSnapshot, eventFlag, event, 10));
    }

    public void flushQueue() {
        this.assertOnLooper();
        ArrayDeque queuedEvents = (ArrayDeque) pendingQueue;
        if (!queuedEvents.isEmpty()) {
            LooperHandler handler = (LooperHandler) (this.handler);
            // At most one message with code 1 is kept pending, posted at the front of the queue;
            // the pooled wrapper is recycled once it has been sent.
            boolean immediatePeek = handler.androidHandler.hasMessages(1);
            if (!immediatePeek) {
                PooledMessage message = LooperHandler.obtainPooledMessage();
                message.androidMessage = handler.androidHandler.obtainMessage(1);
                handler.androidHandler.sendMessageAtFrontOfQueue(message.androidMessage);
                message.recycle();
            }
            ArrayDeque previousQueuedEvents = (ArrayDeque) pendingRuns;
            // Checked before appending, so only the outermost flush sees an empty run deque and
            // drains it.
            boolean wasEmpty = previousQueuedEvents.isEmpty();
            previousQueuedEvents.addAll(queuedEvents);
            queuedEvents.clear();
            // A flush already running further up the stack drains the queue
            if (!wasEmpty) {
                return;
            }

            // Each runnable is removed only after it runs, so the deque stays non-empty during run
            // and a nested flush just appends, keeping events in order.
            while (!previousQueuedEvents.isEmpty()) {
                ((Runnable) previousQueuedEvents.peekFirst()).run();
                previousQueuedEvents.removeFirst();
            }

        }
    }

    /**
     * The HandlerClock both fills requestTime and builds the LooperHandler, whose callback is a
     * MessageCallback bound to this tracker with code 3.
     */
    public AdEventTracker(CopyOnWriteArraySet<ListenerEntry> listeners, Looper looper, HandlerClock clock,
                          IterationEndListener listenerInvoker, boolean throwsWhenUsingWrongThread) {
        this.requestTime = clock;
        this.listeners = listeners;
        this.mediaLoadStartTime = listenerInvoker;
        this.lock = new Object();
        this.pendingRuns = new ArrayDeque();
        this.pendingQueue = new ArrayDeque();
        this.handler = clock.createHandler(looper, new MessageCallback(this, 3));
        this.checkThread = throwsWhenUsingWrongThread;
    }

    public void assertOnLooper() {
        if (checkThread) {
            // Checks.checkState is given whether the current thread is the handler's Looper
            // thread; with checkThread false no check is made.
            Checks.checkState(Thread.currentThread() == ((LooperHandler) (handler)).androidHandler.getLooper().getThread());
        }
    }

    /**
     * Sets rtb under lock first so a concurrent addListener stops adding, then marks every entry
     * released, sends a final EventFlags build to entries still awaiting an iteration end, and
     * empties the set.
     */
    public void releaseListeners() {
        this.assertOnLooper();
        synchronized (lock) {
            rtb = true;
        }

        for (ListenerEntry ref : (CopyOnWriteArraySet<ListenerEntry>) listeners) {
            final IterationEndListener player1 = (IterationEndListener) mediaLoadStartTime;
            ref.released = true;
            if (ref.needsIterationEnd) {

                ref.needsIterationEnd = false;
                EventFlags key = (ref.flagsBuilder.build());
                player1.invoke(ref.listener, key);
            }

        }
        ((CopyOnWriteArraySet<ListenerEntry>) listeners).clear();
    }

    public void addListener(final Object listener) {
        // getClass() makes a null listener fail at once with NullPointerException.
        listener.getClass();
        synchronized (lock) {
            // After releaseListeners, new listeners are silently ignored.
            if (rtb) {
                return;
            }

            ((CopyOnWriteArraySet) listeners).add(new ListenerEntry(listener));
        }
    }

    /**
     * Enqueues and flushes in one call, so the event runs now unless an outer flush is already
     * draining, in which case it runs after the events ahead of it.
     */
    public void enqueueAndFlush(int eventFlag, ListenerEvent event) {
        this.enqueue(eventFlag, event);
        this.flushQueue();
    }
}
