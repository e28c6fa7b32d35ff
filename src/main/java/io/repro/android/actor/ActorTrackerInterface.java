/*
 * Declares the tracker actor's calls. They cover setup, session start and end, configuration,
 * session recovery metadata and chunk context, and blocking or unblocking of tracking. There is
 * one method per event kind, from custom and standard events to in-app message, push, email
 * channel, link and user profile events. ReproTrackingExample uses this order: session start,
 * events, recovery metadata, chunk context, sessionDidConfigure, more events, session end.
 */
package io.repro.android.actor;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.repro.android.StandardEventBundler;
import io.repro.android.actor.util.Configuration;
import io.repro.android.actor.util.InAppMessageProtocol;
import io.repro.android.actor.util.SessionToken;

import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

/**
 * The tracker actor as the stage hands it out.
 */
public interface ActorTrackerInterface {
    void injectApplication(@NonNull Application application);
    void debut(@NonNull ActorTracker.ActorTrackerDelegateInterface concreteDelegate);
    void deleteRecoveryDataAndBlockIncomingEvents(boolean areUnblockedTrackerRequestsInFlightThatShouldStayAlive);
    void setRecoveryChunkContext(@NonNull JSONObject context);
    void prepareSessionRecoveryMetadataWith(long measuredOffset, boolean willEnableCompression);
    void unblockTracking();
    void sessionDidConfigure(@NonNull Configuration.TrackerConfiguration configuration);
    void trackSessionStart(@NonNull SessionToken freshSessionToken);
    void trackSessionEnd();
    void trackCustomEvent(@NonNull String eventNameUntrimmed, @Nullable Map<String, Object> parameters);
    void trackReceivedDeeplinkUrlEvent(@NonNull String eventName, @Nullable Map<String, Object> parameters);
    void trackStandardEvent(@NonNull StandardEventBundler.StandardEventBundle bundle);
    void trackInAppMessageCustomCallToActionEvent(@NonNull InAppMessageProtocol originMessage, @NonNull String ctaEventName);
    void trackInAppMessageWasDismissed(@NonNull InAppMessageProtocol originMessage, @Nullable String dismissButtonIdWhichTriggeredTheDismissal);
    void trackInAppMessageWasPresented(@NonNull InAppMessageProtocol originMessage, @Nullable Map<String, Object> presentationExtras);
    void trackInternalEventFirstLaunch();
    void trackInternalEventGetRemoteConfigWithProperties(@Nullable Map<String, Object> properties);
    void trackPushNotificationWithId(@NonNull String pushId);
    /**
     * This overload takes an explicit click date; the one above takes only the push id.
     */
    void trackPushNotificationWithId(@NonNull String pushId, @NonNull Date definedClickDate);
    void trackInternalEventDeleteUserProfileForKey(@NonNull String key);
    void trackInternalSubscribeEmailChannel(long channelId);
    void trackInternalUnsubscribeEmailChannel(long channelId);
    void trackInternalEventLinkLineId(@NonNull String lineUserId, @NonNull String lineChannelId);
    void trackInternalEventUnlinkLineId(@NonNull String lineUserId, @NonNull String lineChannelId);
    void trackInternalEventSetUserProfileForKey(@NonNull String key, @Nullable String type, @Nullable Object value);
    void trackInternalEventSetIfAbsentUserProfileForKey(@NonNull String key, @Nullable String type, @Nullable Object value);
    /**
     * Increment and decrement take the requested value, which may be null, and a separate
     * client-computed sum, both as Numbers.
     */
    void trackInternalEventIncrementUserProfileForKey(@NonNull String key, @Nullable String type, @Nullable Number value, Number clientComputedValueSum);
    void trackInternalEventDecrementUserProfileForKey(@NonNull String key, @Nullable String type, @Nullable Number value, Number clientComputedValueSum);
}
