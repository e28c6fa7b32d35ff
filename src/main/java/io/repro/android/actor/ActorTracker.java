/*
 * Collects app tracking events (session start and end, custom, standard, deep link, in-app
 * message, push, user profile, email channel and line id events) and sends each one through a
 * single gate, distributeEventDependingOnTrackerState. Until a configuration arrives, events wait
 * in an in-memory buffer. sessionDidConfigure then replays the buffer through the filter, the
 * logger, the in-app message and icon presenters, and a per-session recovery directory, and
 * finally passes it to the chunk uploader to start its cycle. After that, each event follows the
 * same path at once, and a session end closes the upload cycle. All file work goes through an
 * ActorTrackerDelegateInterface, and any failed write abandons recovery for the rest of the
 * session.
 */
package io.repro.android.actor;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.repro.android.L;
import io.repro.android.PushNotification;
import io.repro.android.StandardEventBundler;
import io.repro.android.Static;
import io.repro.android.actor.util.Configuration;
import io.repro.android.actor.util.DateUtil;
import io.repro.android.actor.util.FileSystem;
import io.repro.android.actor.util.InAppMessageProtocol;
import io.repro.android.actor.util.JsonUtil;
import io.repro.android.actor.util.RecoveryMetadata;
import io.repro.android.actor.util.SessionToken;
import io.repro.android.actorkit.foundation.AbstractActor;
import io.repro.android.message.trigger.Event;
import io.repro.android.message.trigger.EventProtocol;
import io.repro.android.tracking.EventValidator;
import io.repro.android.util.WhitespaceRemover;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ActorTracker extends AbstractActor implements ActorTrackerInterface {

    /**
     * Needed to create the recovery directory and to read the push permission status; while it is
     * null, session start skips recovery setup and reports push as disabled.
     */
    private @Nullable Application application;
    private @Nullable ActorTrackerDelegateInterface delegate;

    /**
     * Set on session start and cleared on session end or delete; within this class it is only read
     * for the end-of-session log line.
     */
    private SessionToken sessionToken;
    /**
     * Null means "not configured yet": while it is null, incoming events are buffered instead of
     * being filtered and uploaded.
     */
    private @Nullable Configuration.TrackerConfiguration configuration;
    /**
     * Events seen before configuration, kept in arrival order; every reset replaces the list
     * rather than clearing it, and the code sets no size limit.
     */
    private ArrayList<EventProtocol> backgroundEvents;
    /**
     * Null whenever this session has no usable recovery archive; every write checks it first, so
     * recovery failures never stop tracking itself.
     */
    private File recoveryDirectory;
    /**
     * Created only together with a new recovery directory and cleared together with it.
     */
    private @Nullable RecoveryMetadata recoveryMetadata;
    /**
     * When true, every event is dropped, and this check comes before the configuration check, so
     * blocked events are not even buffered.
     */
    private boolean blockAllTracking;

    @Override
    public void injectApplication(final @NonNull Application application) {
        // Only stored here; it is first used when a session starts.
        this.application = application;
    }

    @Override
    public void debut(@NonNull ActorTrackerDelegateInterface concreteDelegate) {
        this.delegate = concreteDelegate;
        // Creates the pre-configuration buffer and sets the delegate, both of which the tracking
        // methods use, so this has to run before any event is tracked.
        backgroundEvents = new ArrayList<>();
    }

    /**
     * Deletes the recovery data, resets the tracking state
     * and blocks further events if requested.
     */
    @Override
    public void deleteRecoveryDataAndBlockIncomingEvents(boolean areUnblockedTrackerRequestsInFlightThatShouldStayAlive) {
        L.Trace("Will stop tracking and delete recovery data");
        // The directory is removed from disk through the delegate before the reference is dropped,
        // so no archive from the abandoned session stays behind.
        if (recoveryDirectory != null) {
            delegate.forceRemoveRecoverySessionDirectory(recoveryDirectory);
        }
        recoveryDirectory = null;
        recoveryMetadata = null;
        sessionToken = null;
        configuration = null;
        backgroundEvents = new ArrayList<>();
        // The flag takes the argument directly: true drops all events until unblockTracking, while
        // false lets new events collect in the buffer again because the configuration is now null.
        blockAllTracking = areUnblockedTrackerRequestsInFlightThatShouldStayAlive;
    }

    @Override
    public void setRecoveryChunkContext(@NonNull JSONObject context) {
        if (recoveryDirectory != null) {
            // The context file sits inside the current session's recovery directory, next to the
            // metadata and event files.
            File contextFile = new File(recoveryDirectory, Static.fileName_RecoveryContext());
            boolean success = delegate.writeContextToFile(
                contextFile,
                context
            );
            // A failed context write makes the whole session archive unusable, so recovery is
            // abandoned instead of keeping a partial archive.
            if ( ! success ) {
                giveUpOnRecovery();
            }
        }
    }

    @Override
    public void prepareSessionRecoveryMetadataWith(
        long measuredOffset,
        boolean willEnableCompression
    ) {
        if (recoveryDirectory != null) {
            // Applies the measured server clock offset and the compression choice to the in-memory
            // metadata, then writes the whole object to disk.
            if (recoveryMetadata != null) {
                recoveryMetadata.setServerClockOffset(measuredOffset);
                recoveryMetadata.setShouldUseCompression(willEnableCompression);
            } else {
                // With no metadata object there is nothing to write, so nothing happens and
                // recovery stays in place.
                return;
            }
            File metadataFile = new File(recoveryDirectory, Static.fileName_RecoveryMetadata());
            boolean success = delegate.writeMetadataToFile(metadataFile, recoveryMetadata);
            // As with the context file, a failed metadata write gives up recovery for the session.
            if ( ! success ) {
                giveUpOnRecovery();
            }
        }
    }

    @Override
    public void unblockTracking() {
        // Only clears the flag. After a delete the configuration is still null, so events tracked
        // after this are buffered until the next sessionDidConfigure.
        blockAllTracking = false;
    }



    // MARK: Configuration Interactions

    @Override
    public void sessionDidConfigure(@NonNull final Configuration.TrackerConfiguration configuration) {
        // Stored before the replay so that anything tracked from now on takes the direct path
        // instead of the buffer.
        this.configuration = configuration;
        // Dump background events
        ArrayList<EventProtocol> dumpEvents = new ArrayList<>(backgroundEvents.size());
        for (EventProtocol backgroundEvent : backgroundEvents) {
            // The filter uses the new configuration. For example, a buffered deep link preload
            // event is dropped here when the configuration disables pre-configuration deep link
            // tracking.
            if (eventFilterRejects(this.configuration, backgroundEvent)) {
                L.Trace("Event filter rejected tracking of pretracked: %s", backgroundEvent);
                continue;
            }
            L.Debug("Tracked (PreConfig): %s", backgroundEvent);
            // Same fan-out as the direct path, in the same order; the only difference is that
            // upload waits until every event is collected into one batch.
            Stage.stage().logger().addOccurredEvent(backgroundEvent);
            Stage.stage().inAppMsg().informAboutEvent(backgroundEvent);
            Stage.stage().iconPresenter().informAboutEvent(backgroundEvent);
            // Each event is written to the recovery directory before it is added to the batch, so
            // any file link is already set when the uploader receives it.
            preserveEventForRecovery(backgroundEvent);
            dumpEvents.add(backgroundEvent);
        }
        // Replaced so a later configuration cannot replay the same events a second time.
        backgroundEvents = new ArrayList<>();
        // Starts the upload cycle with every accepted buffered event; the list can be empty if
        // nothing was buffered or everything was filtered out.
        Stage.stage().chunkUploader().startCycleWithEvents(dumpEvents);
    }



    // MARK: Track

    @Override
    public void trackSessionStart(final @NonNull SessionToken freshSessionToken) {
        // Ensure new session ID is looped back,
        // independent of current tracker configuration
        switchToNewSessionWithToken(freshSessionToken);
        // Track
        Map<String, Object> properties = Collections.singletonMap(
                "push_enabled",
                getPushNotificationEnabledStatus()
        );
        // The session is switched before this event is built, so it belongs to the new session. It
        // goes through the normal gate, so without a configuration it waits in the buffer until
        // sessionDidConfigure.
        Event event = Event.createEventWithType(
                EventProtocol.EventType.EventTypeInternalSessionStart,
                properties
        );
        distributeEventDependingOnTrackerState(event);
    }

    @Override
    public void trackSessionEnd() {
        // Distributed before stopTracking. When configured, this event ends the upload cycle. When
        // unconfigured, it is only buffered, and stopTracking then discards it along with the rest
        // of the buffer.
        Event event = Event.createEventWithType(
                EventProtocol.EventType.EventTypeInternalSessionEnd
        );
        distributeEventDependingOnTrackerState(event);
        // A missing token is logged as a placeholder.
        L.Trace("Session track cycle ended for session: %s", Objects.toString(sessionToken, "<NULL TOKEN>"));
        // Ensure nothing further will get into this session anymore
        stopTracking();
    }

    @Override
    public void trackCustomEvent(
            final @NonNull String eventNameUntrimmed,
            @Nullable Map<String, Object> parameters
    ) {
        // Name
        String eventName = eventNameUntrimmed;
        // Leading and trailing whitespace is removed. If that changes the name, a warning is
        // logged and the cleaned name is used from here on.
        String cleanedName = WhitespaceRemover.remove(
            eventName,
            WhitespaceRemover.TargetType.CustomEventName
        );
        if (! eventName.equals(cleanedName)) {
            L.Warn("Event name '%s' prefix & postfix white spaces will be trimmed to: '%s'", eventName, cleanedName);
            eventName = cleanedName;
        }
        // Built from the cleaned name, then validated on its name, properties and extras together.
        Event customEvent = Event.createCustomEventWithName(eventName, parameters);
        // Event content validation
        EventValidator validator = new EventValidator(
                customEvent.getName(),
                customEvent.getProperties(),
                customEvent.getExtras()
        );
        boolean isValid = validator.validateCustomEvent();
        // Invalid events are logged and dropped before the gate, so they are never buffered,
        // archived or uploaded.
        if ( ! isValid ) {
            L.Error("Didn't track custom event '%s'. Reason: %s", eventName, validator.getErrorMessage());
            return;
        }
        distributeEventDependingOnTrackerState(customEvent);
    }

    @Override
    public void trackReceivedDeeplinkUrlEvent(
            @NonNull String eventName,
            @Nullable Map<String, Object> parameters
    ) {
        // Name
        String cleanedName = WhitespaceRemover.remove(eventName, WhitespaceRemover.TargetType.CustomEventName);
        // Same name cleanup as custom events: a warning is logged and the cleaned name replaces
        // the original.
        if (! eventName.equals(cleanedName)) {
            L.Warn("Event name '%s' prefix & postfix white spaces will be trimmed to: '%s'", eventName, cleanedName);
            eventName = cleanedName;
        }
        // Uses the deep link preload type, which is the one type eventFilterRejects can drop
        // depending on configuration.
        Event deeplinkEvent = Event.createEventWithType(
                EventProtocol.EventType.EventTypeFakeDeepLinkUrlPreloadOnBoot,
                eventName,
                parameters
        );
        // Event content validation
        EventValidator validator = new EventValidator(
                deeplinkEvent.getName(),
                deeplinkEvent.getProperties(),
                deeplinkEvent.getExtras()
        );
        boolean isValid = validator.validateCustomEvent();
        // Validated with the custom event rules; a failure drops the event before distribution.
        if ( ! isValid ) {
            L.Error("Didn't track deeplink event '%s'. Reason: %s", eventName, validator.getErrorMessage());
            return;
        }
        distributeEventDependingOnTrackerState(deeplinkEvent);
    }

    @Override
    public void trackStandardEvent(
        @NonNull StandardEventBundler.StandardEventBundle bundle
    ) {
        // Assembled from the bundle's type, properties and extras.
        Event standardEvent = Event.createStandardEventWithType(bundle.type, bundle.properties, bundle.extras);
        // Event content validation
        EventValidator validator = new EventValidator(
            standardEvent.getName(),
            standardEvent.getProperties(),
            standardEvent.getExtras()
        );
        boolean isValid = validator.validateStandardEvent();
        // Standard events have their own validation rules; the log names the bundle type because
        // the event might not be tracked at all.
        if ( ! isValid ) {
            L.Error(
                "Didn't track standard event '%s'. Reason: %s",
                bundle.type.toString(),
                validator.getErrorMessage()
            );
            return;
        }
        distributeEventDependingOnTrackerState(standardEvent);
    }

    @Override
    public void trackInAppMessageCustomCallToActionEvent(
            @NonNull InAppMessageProtocol originMessage,
            @NonNull String ctaEventName
    ) {
        L.Debug(
            "InApp Message custom extra event was tracked. MsgID: '%s', event: '%s'",
            originMessage.getId(),
            ctaEventName
        );
        // Goes through trackCustomEvent, so the call-to-action name is trimmed and validated like
        // any custom event, with the message id added as its only parameter.
        trackCustomEvent(
            ctaEventName,
            Collections.singletonMap(
                "in_app_message_id",
                originMessage.getId()
            )
        );
    }

    /**
     * The payload always contains clicked_button_id, even when its value is null (singletonMap
     * allows a null value), and the message's metadata is attached to the event.
     */
    @Override
    public void trackInAppMessageWasDismissed(
        @NonNull final InAppMessageProtocol originMessage,
        @Nullable String dismissButtonIdWhichTriggeredTheDismissal
    ) {
        // -- JSONPayload Event
        // Payload
        Map<String, Object> payloadJSON = Collections.singletonMap(
            "clicked_button_id",
            dismissButtonIdWhichTriggeredTheDismissal
        );
        // Create Event
        Event dismissEvent = Event.createEventWithType(
                EventProtocol.EventType.EventTypeInternalInAppMsgDismissed,
                payloadJSON,
                null,
                originMessage.getMetadata()
        );
        // Distribute
        distributeEventDependingOnTrackerState(dismissEvent);
    }

    /**
     * The caller's presentation extras and the message's metadata both go into the event; the
     * extras may be null.
     */
    @Override
    public void trackInAppMessageWasPresented(
        @NonNull final InAppMessageProtocol originMessage,
        @Nullable Map<String, Object> presentationExtras
    ) {
        // Create Event
        Event presentEvent = Event.createEventWithType(
            EventProtocol.EventType.EventTypeInternalInAppMsgPresented,
            presentationExtras,
            null,
            originMessage.getMetadata()
        );
        // Distribute
        distributeEventDependingOnTrackerState(presentEvent);
    }

    @Override
    public void trackInternalEventFirstLaunch() {
        Event firstLaunchEvent = Event.createEventWithType(
            EventProtocol.EventType.EventTypeInternalFirstLaunch
        );
        // Like every internal event, this one is buffered when the tracker is unconfigured and
        // dropped when tracking is blocked.
        distributeEventDependingOnTrackerState(firstLaunchEvent);
    }

    @Override
    public void trackInternalEventGetRemoteConfigWithProperties(@Nullable Map<String, Object> properties) {
        // The properties may be null; they are passed to the event unchanged.
        Event fetchEvent = Event.createEventWithType(
            EventProtocol.EventType.EventTypeInternalRemoteConfigActivated,
            properties
        );
        distributeEventDependingOnTrackerState(fetchEvent);
    }



    // MARK: Internal Distribution

    private void distributeEventDependingOnTrackerState(@NonNull final EventProtocol event) {
        // Checked first, so blocking overrides both buffering and direct tracking.
        if (blockAllTracking) {
            L.Debug("Blocked tracking of event: %s", event);
        } else if (configuration == null) {
            L.Trace("Session not configured, will pretrack event in memory: %s", event);
            // Buffered events skip filtering, archiving and upload for now; sessionDidConfigure
            // does all of that later.
            backgroundEvents.add(event);
        } else {
            // When there is already a configuration, it must be valid and filters can be applied
            if (eventFilterRejects(configuration, event)) {
                // A rejected event reaches none of the consumers and gets no recovery file.
                L.Trace("Event filter rejected tracking of: %s", event);
                return;
            }
            L.Debug("Tracked: %s", event);
            // Order matters: the consumers are informed first, then the event is archived so it is
            // linked to its file before the uploader sees it.
            Stage.stage().logger().addOccurredEvent(event);
            Stage.stage().inAppMsg().informAboutEvent(event);
            Stage.stage().iconPresenter().informAboutEvent(event);
            preserveEventForRecovery(event);
            // A session end closes the uploader's cycle; every other event is uploaded within the
            // current cycle.
            if (event.getEventType() == EventProtocol.EventType.EventTypeInternalSessionEnd) {
                Stage.stage().chunkUploader().endCycleWithEvent(event);
            } else {
                Stage.stage().chunkUploader().uploadInCycleEvent(event);
            }
        }
    }

    private boolean eventFilterRejects(
            final @NonNull Configuration.TrackerConfiguration configuration,
            final @NonNull EventProtocol event
    ) {
        EventProtocol.EventType eventType = event.getEventType();
        // The only rule: a deep link preload event is rejected when the configuration disables
        // such events, and every other type always passes.
        if (eventType == EventProtocol.EventType.EventTypeFakeDeepLinkUrlPreloadOnBoot &&
            ! configuration.enableTrackingOfPreConfigurationDeeplinkEvents()
        ) {
            // Reject tracking of pseudo deep link events early at this point,
            // otherwise they would get dumped in chunk uploader prior to configuration
            return true;
        } else {
            return false;
        }
    }

    private void stopTracking() {
        L.Trace("Will stop tracking");
        // Unlike deleteRecoveryDataAndBlockIncomingEvents, this keeps the recovery directory and
        // metadata and does not touch the blocking flag.
        sessionToken = null;
        configuration = null;
        backgroundEvents = new ArrayList<>();
    }

    private void switchToNewSessionWithToken(@NonNull final SessionToken sessionToken) {
        // The token is set before recovery setup, so the session id is set even when no directory
        // can be created.
        this.sessionToken = sessionToken;
        L.Trace("Will start new Session with ID: '%s'", sessionToken.sessionId());

        // Create recovery archive directory for outfacing crash recovery
        @Nullable Application application = this.application;
        if (application == null) {
            L.Error("Could not create session recovery dir. Application opject never received.");
            return;
        }
        // The delegate returns null when it cannot create the directory; the session continues
        // without recovery in that case.
        recoveryDirectory = delegate.createRecoverySessionDirectory(application);
        if (recoveryDirectory == null) {
            L.Warn("Could not create session recovery dir. This session won't be able to be recovered if chunk uploading fails.");
        } else {
            // Each new recovery directory gets fresh metadata, which
            // prepareSessionRecoveryMetadataWith later fills in and writes.
            recoveryMetadata = new RecoveryMetadata();
        }
    }

    private boolean getPushNotificationEnabledStatus() {
        @Nullable Application application = this.application;
        if (application == null) {
            L.Warn("Can't determine push notification enabled status. Application object never received. Defaulting to 'false'");
            return false;
        }
        // The result becomes the push_enabled property of the session start event.
        return delegate.pushNotificationEnabledCheck(application);
    }

    private void giveUpOnRecovery() {
        // Only recovery is given up; the session token, configuration and buffer are untouched, so
        // tracking continues.
        L.Warn("File system operation for session recovery failed. This is no problem as long as an internet connection is available.");
        if (recoveryDirectory != null) {
            delegate.forceRemoveRecoverySessionDirectory(recoveryDirectory);
        }
        recoveryDirectory = null;
        recoveryMetadata = null;
    }

    // MARK: Outfacing State Recovery Interactions

    private void preserveEventForRecovery( final @NonNull  EventProtocol event) {
        if (recoveryDirectory != null) {
            // The random suffix keeps file names unique when two events share the same millisecond
            // timestamp, giving names like event_<timestamp>_<uuid>.json.
            String uniqueStamp = UUID.randomUUID().toString();
            String eventFileName = "event_" + DateUtil.toyyyyMMddHHmmssSSSString(event.getTimeStamp()) + "_" + uniqueStamp + ".json";
            File eventFile = new File(recoveryDirectory, eventFileName);
            // On failure the whole directory is removed, because one missing event would make the
            // archive incomplete.
            boolean success = delegate.writeEventToFile(eventFile, event);
            if ( ! success ) {
                L.Error("Failed to store event '%s' to disk. This session won't be recoverable.", event);
                giveUpOnRecovery();
            } else {
                // The link is made only after a successful write, so an event never points to a
                // file that was not written.
                event.linkWithCorrespondingEventFile(eventFile);
            }
        }
    }



    // MARK: Event Helpers

    @Override
    public void trackPushNotificationWithId(@NonNull final String pushId) {
        // Uses the factory without a date, unlike the overload below that supplies the click time.
        Map<String, Object> payload = Collections.singletonMap("repro", pushId);
        L.Info("Push Notification track event for ID: '%s'", pushId);
        distributeEventDependingOnTrackerState(Event.createEventWithType(
                EventProtocol.EventType.EventTypeInternalOpenedPushNotification,
                payload
        ));
    }

    @Override
    public void trackPushNotificationWithId(
        @NonNull final String pushId,
        @NonNull final Date definedClickDate
    ) {
        // Prepare
        Map<String, Object> payload = Collections.singletonMap("repro", pushId);
        L.Info("Push Notification track event for ID: '%s'", pushId);
        // Passes the caller's click date to the factory along with the same payload as the
        // overload above.
        Event clickEvent = Event.createEventWithFixedTime(
            EventProtocol.EventType.EventTypeInternalOpenedPushNotification,
            payload,
            definedClickDate
        );
        // Distribute
        distributeEventDependingOnTrackerState(clickEvent);
    }

    private void trackInternalEventChangeUserProfileSet(
            @NonNull final String key,
            @Nullable final String type,
            @Nullable final Object value,
            final boolean isSetIfAbsent
    ) {
        // Each change gets a new random request_id; isSetIfAbsent selects "set_if_absent" instead
        // of "set" as the update_command.
        HashMap<String, Object> payload = new HashMap<String, Object>() {{
            put("request_id", UUID.randomUUID().toString());
            put("update_command", (isSetIfAbsent) ? "set_if_absent" : "set");
            put("key", key);
            put("type", type);
            put("value", value);
        }};
        distributeEventDependingOnTrackerState(Event.createEventWithType(
            EventProtocol.EventType.EventTypeInternalUpdateUserProfile,
            payload
        ));
    }

    @Override
    public void trackInternalEventDeleteUserProfileForKey(
            @NonNull final String key
    ) {
        // A delete carries only the request id, the command and the key, with no type or value.
        HashMap<String, Object> payload = new HashMap<String, Object>() {{
            put("request_id", UUID.randomUUID().toString());
            put("update_command", "delete");
            put("key", key);
        }};
        distributeEventDependingOnTrackerState(Event.createEventWithType(
                EventProtocol.EventType.EventTypeInternalUpdateUserProfile,
                payload
        ));
    }

    @Override
    public void trackInternalSubscribeEmailChannel(long channelId){
        HashMap<String, Object> payload = new HashMap<>();
        // The numeric channel id is sent as its decimal string, for example 42 becomes "42".
        payload.put("channel_id", String.valueOf(channelId));
        distributeEventDependingOnTrackerState(Event.createEventWithType(
                EventProtocol.EventType.EventTypeInternalSubscribeEmailChannel,
                payload
        ));
    }

    @Override
    public void trackInternalUnsubscribeEmailChannel(long channelId){
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("channel_id", String.valueOf(channelId));
        distributeEventDependingOnTrackerState(Event.createEventWithType(
                EventProtocol.EventType.EventTypeInternalUnsubscribeEmailChannel,
                payload
        ));
    }

    @Override
    public void trackInternalEventLinkLineId(@NonNull String lineUserId, @NonNull String lineChannelId){
        HashMap<String, Object> payload = new HashMap<>();
        // Both ids are sent under fixed keys; the unlink variant below uses the same payload with
        // a different event type.
        payload.put("line_provided_user_id", lineUserId);
        payload.put("line_provided_channel_id", lineChannelId);
        distributeEventDependingOnTrackerState(
                Event.createEventWithType(EventProtocol.EventType.EventTypeInternalLinkLineId, payload)
        );
    }

    @Override
    public void trackInternalEventUnlinkLineId(@NonNull String lineUserId, @NonNull String lineChannelId){
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("line_provided_user_id", lineUserId);
        payload.put("line_provided_channel_id", lineChannelId);
        distributeEventDependingOnTrackerState(
                Event.createEventWithType(EventProtocol.EventType.EventTypeInternalUnlinkLineId, payload)
        );
    }

    @Override
    public void trackInternalEventSetUserProfileForKey(
            @NonNull final String key,
            @Nullable final String type,
            @Nullable final Object value
    ) {
        // Plain set: the false flag makes the update_command "set".
        trackInternalEventChangeUserProfileSet(key, type, value, false);
    }

    @Override
    public void trackInternalEventSetIfAbsentUserProfileForKey(
            @NonNull final String key,
            @Nullable final String type,
            @Nullable final Object value
    ) {
        // The true flag makes the update_command "set_if_absent".
        trackInternalEventChangeUserProfileSet(key, type, value, true);
    }

    @Override
    public void trackInternalEventIncrementUserProfileForKey(
            @NonNull final String key,
            @Nullable final String type,
            @Nullable final Number value,
            Number clientComputedValueSum
    ) {
        // Sends the requested change along with the caller's computed sum, under the
        // update_command "increment".
        trackInternalEventChangeUserProfileIncDec(key, type, value, clientComputedValueSum, "increment");
    }

    @Override
    public void trackInternalEventDecrementUserProfileForKey(
            @NonNull final String key,
            @Nullable final String type,
            @Nullable final Number value,
            Number clientComputedValueSum
    ) {
        // Same payload as increment, but with the update_command "decrement".
        trackInternalEventChangeUserProfileIncDec(key, type, value, clientComputedValueSum, "decrement");
    }

    private void trackInternalEventChangeUserProfileIncDec(
            @NonNull final String key,
            @Nullable final String type,
            @Nullable final Number value,
            Number clientComputedValueSum,
            final String updateCommand
    ) {
        // client_computed_value carries the caller's precomputed sum next to the raw value; both
        // may be null.
        HashMap<String, Object> payload = new HashMap<String, Object>() {{
            put("request_id", UUID.randomUUID().toString());
            put("update_command", updateCommand);
            put("key", key);
            put("type", type);
            put("value", value);
            put("client_computed_value", clientComputedValueSum);
        }};
        distributeEventDependingOnTrackerState(Event.createEventWithType(
                EventProtocol.EventType.EventTypeInternalUpdateUserProfile,
                payload
        ));
    }

    // MARK: Delegate

    public interface ActorTrackerDelegateInterface {
        /**
         * Returns null on failure, in which case the tracker runs the session without a recovery
         * archive.
         */
        @Nullable File createRecoverySessionDirectory(@NonNull Application application);
        /**
         * A false result from any write method makes the tracker remove the session directory and
         * stop recovery.
         */
        boolean writeEventToFile(@NonNull File file, @NonNull EventProtocol event);
        boolean writeMetadataToFile(@NonNull File file, @NonNull RecoveryMetadata metadata);
        boolean writeContextToFile(@NonNull File file, @NonNull JSONObject context);
        /**
         * The tracker ignores this return value and drops its references whether or not the
         * removal succeeded.
         */
        boolean forceRemoveRecoverySessionDirectory(@NonNull File recoveryDirectory);
        boolean pushNotificationEnabledCheck(@NonNull Application application);
    }

    /**
     * Default file system delegate; every write turns exceptions into a false result instead of
     * throwing.
     */
    public static class ActorTrackerDefaultDelegate implements ActorTrackerDelegateInterface {

        @Override
        @Nullable
        public File createRecoverySessionDirectory(@NonNull Application application) {
            // Directories are named after the current time to the millisecond and placed under the
            // app's session recovery folder.
            String dirName = "session_" + DateUtil.toyyyyMMddHHmmssSSSString(new Date());
            File sessionDirectory = new File(Static.directorySessionRecovery(application), dirName);
            // A failed mkdir is logged and reported as null, so the caller goes without recovery.
            if ( ! FileSystem.mkdir(sessionDirectory)) {
                L.Error("Failed to create session directory at '%s'", sessionDirectory);
                return null;
            }
            return sessionDirectory;
        }

        @Override
        public boolean forceRemoveRecoverySessionDirectory(@NonNull File recoveryDirectory) {
            return FileSystem.remove(recoveryDirectory);
        }

        @Override
        public boolean writeEventToFile(@NonNull File file, @NonNull EventProtocol event) {
            try {
                // An encoding failure is logged as an assertion and a disk failure as an error,
                // and both return false.
                JSONObject json = event.encodeToJsonObjectForRecoveryArchivation();
                JsonUtil.writeJsonObjectToFile(json, file);
                return true;
            } catch (JSONException e) {
                L.Assert("Failed to create archivable JSON for event: " + event.toString(), e);
            } catch (IOException e) {
                L.Error("Failed to write archive event to disk.", e);
            }
            return false;
        }

        @Override
        public boolean writeMetadataToFile(@NonNull File file, @NonNull RecoveryMetadata metadata) {
            try {
                // Same error handling as event writes, applied to the metadata's own JSON
                // encoding.
                JSONObject json = metadata.encodeToJsonObjectForRecoveryArchivation();
                JsonUtil.writeJsonObjectToFile(json, file);
                return true;
            } catch (JSONException e) {
                L.Assert("Failed to create archivable JSON for recovery metadata: " + metadata.toString(), e);
            } catch (IOException e) {
                L.Error("Failed to write archive recovery metadata to disk.", e);
            }
            return false;
        }

        @Override
        public boolean writeContextToFile(@NonNull File file, @NonNull JSONObject context) {
            try {
                // The context is written as given, so only I/O errors can make this fail.
                JsonUtil.writeJsonObjectToFile(context, file);
                return true;
            } catch (IOException e) {
                L.Error("Failed to write archive context to disk.", e);
                return false;
            }
        }

        @Override
        public boolean pushNotificationEnabledCheck(@NonNull Application application) {
            // The result is used as the push_enabled flag on session start.
            return PushNotification.areNotificationsEnabled(application);
        }
    }
}
