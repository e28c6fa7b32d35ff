/*
 * Runs in-app messages for one app session: it takes session tokens, loads the message list
 * through MessageListFetcher, matches incoming events against message triggers and hands the
 * chosen message to InAppMessageManager to show on the activity in front. Shared state links the
 * calls. currentSessionToken gates all triggering, configuration is set once per session by the
 * first accepted list, and onScreen and mustGoOnNextActivity record a displayed or waiting
 * message. Changes of the front activity are debounced by a timed callback before a message is
 * moved or shown. debut must run first, and loading needs a session token and an Application;
 * resetTriggersAndDisable undoes the session state.
 */
package io.repro.android.actor;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.Nullable;

import io.repro.android.DeviceID;
import io.repro.android.Environment;
import io.repro.android.L;
import io.repro.android.Log;
import io.repro.android.MessageListFetcher;
import io.repro.android.Static;
import io.repro.android.actor.util.Configuration;
import io.repro.android.actor.util.CountedSet;
import io.repro.android.actor.util.InAppMessageProtocol;
import io.repro.android.actor.util.SessionToken;
import io.repro.android.actorkit.foundation.AbstractActor;
import io.repro.android.message.CTAController;
import io.repro.android.message.InAppMessageList;
import io.repro.android.message.InAppMessageManager;
import io.repro.android.message.data.ImageStore;
import io.repro.android.message.data.MarkupStore;
import io.repro.android.message.model.InAppMessage;
import io.repro.android.message.model.Panel;
import io.repro.android.message.trigger.Event;
import io.repro.android.message.trigger.EventProtocol;
import io.repro.android.message.trigger.OccurrenceTriggerCounter;
import io.repro.android.message.trigger.TriggerProtocol;
import io.repro.android.util.JSONUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

/**
 * Actor for 'in-app-messages'
 */
public class ActorInAppMsg extends AbstractActor implements ActorInAppMsgInterface {
    /**
     * Delegate that can override the default behaviour of the in-app message actor.
     */
    public interface ActorInAppMsgDelegateInterface {

        @Nullable
        HashMap<String, Date> loadBlacklistForUser(String userIdentifier);
        boolean saveBlacklist(@Nullable Map<String, Date> blacklist, String userIdentifier);

        void precacheMessageContent(List<URL> imageUrls);
        void cleanMessageContentCacheWithExceptionOf(Set<String> imageUrlsStringsToStay);

        /**
         * Delay handed to the stage timer before a newly reported activity counts as the front
         * activity; the default delegate returns 250.
         */
        long gracePeriodToNotTouchNewAppearingActivities();
    }

    // delegate with overrides of default behaviour
    private ActorInAppMsgDelegateInterface delegate;

    // application has some services we need
    private Application application;

    /**
     * Holds the available and unseen messages; created in debut, refreshed from every accepted
     * list and cleared only by resetTriggersAndDisable.
     */
    private InAppMessageList legacyInAppMsgList;

    /**
     * Per-name event counts; the count for the current event becomes the trigger's occurrence
     * metadata, and it is reset only in resetTriggersAndDisable, not at session start.
     */
    private CountedSet<String> eventOccurrenceCounter;

    /**
     * Null both when no activity is in front and during the grace period after a new one appears,
     * so messageIsReadyToPresent parks messages instead of showing them then.
     */
    private Activity activityInFront = null;

    // track which IAM is currently on screen with this activity
    public static class OnScreenSet {
        public InAppMessage message;

        public Activity activity;

        /**
         * Stays null until registerLatestIamCtaController accepts one for this message and
         * activity, and is nulled again after every move, so each activity needs a fresh
         * registration.
         */
        public CTAController ctaController;

        /**
         * Private, so only the enclosing actor can create instances.
         */
        private OnScreenSet() {
        }
    }

    /**
     * Non-null while a message is displayed; it blocks both event matching and new presentations
     * until a matching dismiss or failure clears it.
     */
    @Nullable
    /* Note, the matching CTAController may not be available yet */
    private OnScreenSet onScreen;

    /* Message is pending for an activity in front to be presented on */
    @Nullable
    private InAppMessage mustGoOnNextActivity;

    /* Set when the IAM must be moved to the new activity once its CTAController is registered */
    private boolean waitingForCtaControllerToMoveIamToNewActivity = false;

    /**
     * The pending debounce callback; it is aborted on every later activity change and on every new
     * message cycle, so only the most recent activity is ever promoted.
     */
    @Nullable
    private Callback<Object> activityGracePeriodWaiting;

    /**
     * Null means no active session (the logs call this background); events are then ignored, and
     * fetched lists are used only when their token equals this one.
     */
    private SessionToken currentSessionToken = null;

    /**
     * Set only by the first accepted list of a session, so non-null means the initial list was
     * processed; later initial lists are dropped and periodic lists require it.
     */
    private Configuration.InAppMsgActorConfiguration configuration = null;

    // flags to control if certain behaviour is blocked in-app-messages
    private boolean customerDoNotPresentOverrideFlag = false;

    // flag to prevent double tracking
    private boolean currentCycleIamPresentationWasTracked = false;

    /**
     * Latest deep-link preload event, kept so the next boot event can be replaced by it.
     */
    @Nullable
    private EventProtocol sessionStartReplacementEvent;

    /**
     * Must precede any event or list handling, because the counter and the list are used without
     * null checks.
     */
    @Override
    public void debut(ActorInAppMsgDelegateInterface delegate) {
        this.delegate = delegate;

        this.eventOccurrenceCounter = new CountedSet<>();
        this.legacyInAppMsgList = new InAppMessageList();
    }

    @Override
    public void injectApplication(Application application) {
        // Needed for the device id, the image store and the archive reads and writes.
        this.application = application;
    }

    /**
     * Debounces activity changes. Example: a message is shown on A and B appears; activityInFront
     * becomes null at once, and after the grace delay the callback promotes B. If C appears first,
     * B's callback is aborted and only C is promoted.
     */
    @Override
    public void activityInFrontChangedTo(@Nullable Activity activity) {
        // Any late move that was waiting targets an activity that is no longer the newest;
        // newActivityAppearedAndIsReadyToPresentOn sets it again when needed.
        waitingForCtaControllerToMoveIamToNewActivity = false;
        if (activityGracePeriodWaiting != null) {
            activityGracePeriodWaiting.abort();
            activityGracePeriodWaiting = null;
        }

        String oldName = activityInFront == null ? "null" : activityInFront.getClass().getSimpleName();
        if (activity == null) {
            L.Trace("IAMA: activityInFront set '%s' -> 'null'", oldName);
            activityInFront = null;
        }
        else {
            L.Trace("IAMA: activityInFront WILL change : '%s' -> '%s'", oldName, activity.getClass().getSimpleName());
            // debounce change for activities have a minimum visibility time
            (this.activityGracePeriodWaiting = makeCallback(new CallbackHandler<Object>() {
                @Override
                public void onExecute(CallbackIdentifier abstractCallback, Object value) {
                    // Cleared before doing the work so the field only ever refers to a
                    // still-pending callback.
                    ActorInAppMsg.this.activityGracePeriodWaiting = null;
                    // The activity travels as the passthrough object set at creation, not through
                    // the callback value.
                    Activity activity = (Activity)abstractCallback.getPassthroughObject();
                    newActivityAppearedAndIsReadyToPresentOn(activity);
                }
            })).setPassthroughObject(activity);

            // A new activity was detected, but the CTA controller may take this new activity.
            // So we must wait a particular "quiet time" before we "escape" to move this IAM into this new activity.
            activityInFront = null;
            long graceTime = delegate.gracePeriodToNotTouchNewAppearingActivities();
            // Until the callback fires, activityInFront stays null, so any message ready meanwhile
            // is parked in mustGoOnNextActivity.
            Stage.stage().timer().timedCallAfterDelay(graceTime, this.activityGracePeriodWaiting);
        }
    }

    /**
     * Makes the activity current, informs the icon presenter, then either shows a parked message
     * or moves the displayed one; a parked message takes precedence.
     */
    private void newActivityAppearedAndIsReadyToPresentOn(Activity activity) {
        String oldName = activityInFront == null ? "null" : activityInFront.getClass().getSimpleName();
        L.Trace("IAMA: activityInFront DID change : '%s' -> '%s'", oldName, activity.getClass().getSimpleName());
        activityInFront = activity;

        Stage.stage().iconPresenter().activityInFrontHasChanged(activity);

        if (mustGoOnNextActivity != null) {
            L.Debug("IAMA: Will show previously stored IAM (%s) on new activity: '%s'", mustGoOnNextActivity, activity.getClass().getSimpleName());
            InAppMessage oldMessage = mustGoOnNextActivity;
            // Cleared before the call; because activityInFront is now set, messageIsReadyToPresent
            // presents it rather than parking it again.
            mustGoOnNextActivity = null;
            messageIsReadyToPresent(oldMessage);
        }
        else if (onScreen != null) {
            // A move needs the controller, so it is deferred until registerLatestIamCtaController
            // supplies one.
            if (onScreen.ctaController == null) {
                // on the next cta-controller registration, current IAM must be moved to the new activity
                L.Trace("IAMA: Set mark to waitingForCtaControllerToMoveIamToNewActivity = true");
                waitingForCtaControllerToMoveIamToNewActivity = true;
            }
            else {
                // current IAM must be moved immediately to the new activity.
                L.Trace("IAMA: Moving IAM (%s) to new activity: '%s'", onScreen.message, activityInFront.getClass().getSimpleName());
                InAppMessageManager.getInstance().moveActiveMessageFromActivityToActivity(onScreen.message, activityInFront, onScreen.ctaController);
                // The recorded activity is updated so that registrations from the new activity
                // pass the activity check.
                onScreen.activity = activityInFront;
                onScreen.ctaController = null;
            }
        }
    }

    /**
     * Accepts a controller only for the displayed message and the activity it is recorded on;
     * anything else is ignored. If a move was deferred for lack of a controller, it runs here
     * immediately.
     */
    @Override
    public void registerLatestIamCtaController(CTAController controller, Activity activity, InAppMessage message) {
        if (onScreen == null || !onScreen.message.equals(message)) {
            L.Trace("IAMA: Out of bounds CTAController received by IAM-Actor (wrong message). Ignoring");
            return;
        }
        if (!onScreen.activity.equals(activity)) {
            L.Trace("IAMA: Out of bounds CTAController received by IAM-Actor (wrong activity). Ignoring");
            return;
        }
        onScreen.ctaController = controller;

        // activityInFront is null during a newer grace period, and then the move waits for that
        // period's own decision.
        if (waitingForCtaControllerToMoveIamToNewActivity && activityInFront != null) {
            waitingForCtaControllerToMoveIamToNewActivity = false;
            L.Debug("IAMA: Will late move IAM: '%s' on '%s'", onScreen.message, activityInFront.getClass().getSimpleName());
            InAppMessageManager.getInstance().moveActiveMessageFromActivityToActivity(onScreen.message, activityInFront, onScreen.ctaController);
            onScreen.activity = activityInFront;
            onScreen.ctaController = null;
        }
    }

    @Override
    public void setCustomerDoNotPresentOverride() {
        customerDoNotPresentOverrideFlag = true;
    }

    /**
     * Acts only after setCustomerDoNotPresentOverride; it clears the flag and fires the boot event
     * once, and a repeated call returns early.
     */
    @Override
    public void enableInAppMessagesOnForegroundTransition() {
        if (!customerDoNotPresentOverrideFlag) {
            L.Info("IAMA: The display of In-App Messages is still enabled or has already been reenabled. Won't trigger again.");
            return;
        }
        L.Info("IAMA: Enable in-app messages on foreground transition.");
        customerDoNotPresentOverrideFlag = false;

        specialShowInAppMsgOnBootEvent();
    }

    @Override
    public void notifyAboutSessionStartWithToken(SessionToken token) {
        // A new token makes lists fetched under the previous one unusable.
        currentSessionToken = token;
        // OccurrenceTriggerCounter restarts per session while eventOccurrenceCounter keeps its
        // counts.
        OccurrenceTriggerCounter.reset();
    }

    @Override
    public void resetTriggersAndDisable() {
        // Token and configuration are nulled first so that late fetch callbacks are rejected by
        // the guards in the list handlers.
        currentSessionToken = null;
        configuration = null;

        eventOccurrenceCounter.resetAllCounters();
        sessionStartReplacementEvent = null;

        resetOnNewMessageCycle();

        MarkupStore.getInstance().clearAllTasks();

        MessageListFetcher.getInstance().shutdown();

        // Archives with justExpired false before the list is cleared, so the list's state is
        // written out first.
        archiveProperties(false);
        clear();
    }

    /**
     * Requires an active session and an Application. It initializes the fetcher, then requests one
     * list; the result is routed through the stage's actor along with the token captured at
     * request time.
     */
    @Override
    public void startLoadingCampaignsWith(final Configuration.InAppMsgActorConfiguration configuration) {
        if (currentSessionToken == null) {
            L.Error("IAMA: Can't load IAM campaigns. Session never started.");
            return;
        }
        if (application == null) {
            L.Error("IAMA: Can't load IAM campaigns. IAM actor doesn't have a Application reference.");
            return;
        }

        MessageListFetcher messageListFetcher = MessageListFetcher.getInstance();

        String messageListApiEndpoint = Static.endpoint_messageList().toString();
        // The same interval also becomes the image download timeout once the first list is
        // accepted.
        long maxAge_msec = configuration.getMessageRefetchInterval();
        String apiToken = configuration.getApiToken();
        String deviceId = DeviceID.get(application);

        messageListFetcher.initialize(messageListApiEndpoint, maxAge_msec, apiToken, deviceId, configuration.wasFirstLaunch());

        // One time async background messageList fetch.
        messageListFetcher.fetchOnce(currentSessionToken, new MessageListFetcher.Callback() {
            @Override
            public void onCompleted(JSONArray messages, SessionToken forSessionToken) {
                Stage.stage().inAppMsg().receivedFirstInitialMessageList(configuration, messages, forSessionToken);
            }
        });
    }

    /**
     * Takes the first list of a session. Three guards reject lists with no session, a stale token
     * or an existing configuration; otherwise configuration is stored, periodic refetch started,
     * stores configured, archived properties loaded, the list applied and downloads begun, and
     * then the boot event may trigger a message immediately.
     */
    @Override
    public void receivedFirstInitialMessageList(Configuration.InAppMsgActorConfiguration configuration, JSONArray rawMessageList, SessionToken forSessionToken)  {
        // Don't use it for another session.
        if (currentSessionToken == null) {
            return;
        }

        if (!currentSessionToken.equals(forSessionToken)) {
            // The messageList can't be used because another session has beginning.
            Log.d("IAMA: Session.activate: Received a message list requested in another session.");
            return;
        }

        // resetTriggersAndDisable nulls configuration, so the next session can accept its own
        // first list.
        if (this.configuration != null) {
            L.Trace("IAMA: Out of mounds IAM-Message-Api call received, ignoring");
            return;
        }
        this.configuration = configuration;

        // Periodically refetch the message list if it is refetchable.
        if (configuration.messageRefetchable()) {
            MessageListFetcher messageListFetcher = MessageListFetcher.getInstance();
            messageListFetcher.start(currentSessionToken, new MessageListFetcher.Callback() {
                @Override
                public void onCompleted(JSONArray messages, SessionToken forSessionToken) {
                    Stage.stage().inAppMsg().receivedPeriodicFollowupMessageList(messages, forSessionToken);
                }
            });
        }

        MarkupStore.getInstance().setInAppMessageRefetchable(configuration.messageRefetchable());
        ImageStore.setImageDownloadTimeout(configuration.getMessageRefetchInterval());

        unarchiveProperties();
        // Enabled only after the archive is read back.
        setArchivePropertiesEnabled(Environment.inAppArchivable);

        refreshUnseenMessages(rawMessageList);
        // Downloads run on clones of the unseen messages, not on the list's own objects.
        InAppMessageManager.getInstance().startBackgroundDownload(legacyInAppMsgList.getClonedUnseenMessages());

        // Fired after the list is applied so the boot event can match the new messages.
        specialShowInAppMsgOnBootEvent();
    }

    /**
     * Needs an existing configuration, so periodic lists that arrive before the initial one or
     * after a reset are dropped.
     */
    @Override
    public void receivedPeriodicFollowupMessageList(final JSONArray rawMessageList, SessionToken forSessionToken) {
        // Don't use it for another session or if no configuration exists
        // (no configuration exists when you receive the messageList after session transition).
        if (currentSessionToken == null || configuration == null) {
            return;
        }

        if (!currentSessionToken.equals(forSessionToken)) {
            // The messageList can't be used because another session has beginning.
            Log.d("Session.start: Received a message list requested in another session.");
            return;
        }

        resetupMessageList(rawMessageList);
    }

    @Override
    public void updateIsShowingSystemKeyboardState(boolean isShowingKeyboard) {
        // ignore
    }

    @Override
    public void userAnnotationChangedTo(String annotation) {
        // not implemented
    }

    /**
     * Builds the boot event. Example: a deep-link preload event was stored and the configuration
     * enables pre-configuration deep-link tracking, so that event is sent instead of the synthetic
     * one; otherwise the synthetic event is sent. The stored event is consumed either way.
     */
    private void specialShowInAppMsgOnBootEvent() {
        if (customerDoNotPresentOverrideFlag) {
            L.Trace("IAMA: Ignoring came to foreground IAM event, because 'customerDoNotPresentOverride' was set.");
        }
        else {
            if (configuration == null) {
                L.Debug("IAMA: Ignoring came to foreground IAM event, IAM actor not configured.");
            }
            else {
                // use a stored deep link event instead of the fake event, if enabled
                EventProtocol createdEvent = Event.createEventWithType(EventProtocol.EventType.EventTypeFakeShowInAppMsgAfterConfigure);
                if (sessionStartReplacementEvent != null &&
                        sessionStartReplacementEvent.getEventType() == EventProtocol.EventType.EventTypeFakeDeepLinkUrlPreloadOnBoot &&
                        configuration.getEnableTrackingOfPreConfigurationDeeplinkEvents())
                {
                    createdEvent = sessionStartReplacementEvent;
                }
                sessionStartReplacementEvent = null;

                // The same event goes to this actor and to the icon presenter.
                informAboutEvent(createdEvent);

                Stage.stage().iconPresenter().informAboutEvent(createdEvent);
            }
        }
    }

    /**
     * Counting happens before the configuration check, so events seen before configuration still
     * raise the occurrence. Example: the third event named purchase gives occurrence 3. Deep-link
     * preload events are stored even when unconfigured, which lets the boot event replay them.
     */
    @Override
    public void informAboutEvent(EventProtocol event) {
        if (this.currentSessionToken == null) {
            L.Trace("IAMA: Won't trigger IAM, not in foreground.");
            return;
        }

        TriggerProtocol.Metadata metadata = new TriggerProtocol.Metadata();

        eventOccurrenceCounter.increment(event.getName());
        metadata.occurrence = eventOccurrenceCounter.getCountOf(event.getName());

        L.Debug("IAMA: informAboutEvent: '%s'", event.getName());

        if (event.getEventType() == EventProtocol.EventType.EventTypeFakeDeepLinkUrlPreloadOnBoot) {
            L.Debug("IAMA: Repro.deepLinkReceived() event stored: '%s'", event.getName());
            sessionStartReplacementEvent = event;
        }

        // Matching runs only when configured and with no message parked or displayed.
        if (configuration == null) {
            L.Trace("IAMA: Not configured, or IAM-List not loaded yet. Ignoring event: " + event.getName());
        }
        else if (mustGoOnNextActivity != null) {
            L.Debug("IAMA: Already triggered IAM about to go on screen. Won't check for IAM triggered by: " + event.getName());
        }
        else if (onScreen != null) {
            L.Debug("IAMA: IAM on screen. Won't check for IAM triggered by: " + event.getName());
        }
        else {
            findMessageIfAvailable(event, metadata);
        }
    }

    /**
     * Keeps triggered messages whose panels have not all failed their images and picks the highest
     * priority; the comparison is strict, so ties keep list order. Example: priorities 2, 5, 5
     * select the first 5.
     */
    private void findMessageIfAvailable(EventProtocol event, TriggerProtocol.Metadata metadata) {
        List<InAppMessage> candidates = legacyInAppMsgList.getAvailableMessages();
        if (candidates == null || candidates.isEmpty()) {
            return;
        }
        List<InAppMessage> triggeredMessages = new ArrayList<InAppMessage>();
        for (InAppMessage msg : candidates) {
            if (msg.getTrigger().getsTriggeredBy(event, metadata)) {
                L.Debug("IAM: Message %s gets triggered. Candidate triggers: %s", msg.getId(),
                        msg.getTrigger().toString());
                if (!msg.hasAllPanelsWithImageStatusFailed()) {
                    triggeredMessages.add(msg);
                }
            }
        }
        if (triggeredMessages.size() == 0) {
            L.Trace("IAMA: No message got triggered.");
            return;
        }
        InAppMessage highestPrioMessage = triggeredMessages.get(0);
        for (InAppMessage m : triggeredMessages) {
            if (m.getPriority() > highestPrioMessage.getPriority()) {
                highestPrioMessage = m;
            }
        }
        // Stores the triggering event on the message itself.
        highestPrioMessage.setEventThatTriggeredThisMessage(event);
        L.Trace("IAMA: Found IAM which trigger: " + highestPrioMessage.getTrigger() + "\n got triggered by event: " + event);
        validateAuxiliaryDataForBannerMessage(highestPrioMessage);
    }

    /**
     * Only banners are checked: a missing panel drops the message, and if no panel image is OK
     * after the urgent fetch, the message leaves the unseen list so it is not picked again. Other
     * kinds go straight to presentation.
     */
    private void validateAuxiliaryDataForBannerMessage(final InAppMessage message) {
        final ImageStore imageStore = ImageStore.getInstance(application);
        if (message.getKind() == InAppMessage.Kind.BANNER) {
            Panel panel = message.getPanel();
            if (panel == null) {
                L.Trace("IAMA: Message has no panel, will not show.");
                return;
            }

            imageStore.fetchPanelImageUrgent(panel);

            if (!message.hasAnyPanelWithImageStatusOK()) {
                Log.v("Failed to load image for InApp message: " + message.getId());
                removeUnseenMessageById(message.getId());
                return;
            }
        }

        messageIsReadyToPresent(message);
    }

    /**
     * Also called from resetTriggersAndDisable; it drops the displayed and parked message and
     * re-arms presentation tracking.
     */
    public void resetOnNewMessageCycle() {
        onScreen = null;

        mustGoOnNextActivity = null;
        currentCycleIamPresentationWasTracked = false;
        if (activityGracePeriodWaiting != null) {
            activityGracePeriodWaiting.abort();
            activityGracePeriodWaiting = null;
        }
    }

    /**
     * Refuses while a message is displayed. With no front activity it parks the message, and a
     * later call replaces the parked one. Otherwise it starts a new cycle, records the message and
     * activity in onScreen, then asks the manager to show it.
     */
    @Override
    public void messageIsReadyToPresent(InAppMessage message) {
        if (onScreen != null) {
            L.Debug("IAMA: Already presenting IAM, cant show: " + message);
            return;
        }
        if (activityInFront == null) {
            L.Debug("IAMA: IAM could not be presented yet, no activity in front. Will retry if new activity appears.");
            mustGoOnNextActivity = message;
            return;
        }

        // prepare
        resetOnNewMessageCycle();

        // treat state
        onScreen = new OnScreenSet();
        onScreen.message = message;
        onScreen.activity = activityInFront;

        // make it happen
        L.Debug("IAMA: Will show IAM: '%s' on '%s'", message, onScreen.activity.getClass().getSimpleName());
        InAppMessageManager.getInstance().showMessageAndUnlock(message, activityInFront);
    }

    @Override
    public void markMessagePresented(InAppMessage message, @Nullable String jsonPayload) {
        // Tracks once per cycle; the flag is reset only by resetOnNewMessageCycle.
        if (currentCycleIamPresentationWasTracked) return;

        currentCycleIamPresentationWasTracked = true;
        if (currentSessionToken == null) {
            L.Trace("IAMA: IAM presentation finished while app was in BACKGROUND (will blacklist): %s", message);
        }
        else {
            L.Trace("IAMA: IAM was presented (will blacklist): %s", message);
        }

        // Marked shown and removed from the unseen list, then archived with justExpired true.
        legacyInAppMsgList.markMessageShown(message);
        removeUnseenMessageById(message.getId());
        archiveProperties(true);

        // the payload is only tracked when it is present and not empty
        boolean hasMessagePayload = jsonPayload != null && !jsonPayload.isEmpty();
        // A null or empty payload is tracked as null rather than as a map.
        Stage.stage().tracker().trackInAppMessageWasPresented(message, hasMessagePayload ? JSONUtils.toMap(jsonPayload) : null);
    }

    /**
     * The message leaves the unseen list only during a session, so a failure in background leaves
     * it eligible to trigger again. onScreen is cleared only when the ids match.
     */
    @Override
    public void notifyAboutFailureToPresent(InAppMessageProtocol message) {
        if (currentSessionToken == null) {
            L.Trace("IAMA: Failed to present IAM while app is in BACKGROUND: %s", message);
        }
        else {
            L.Warn("IAMA: Failed to present IAM (Won't try again this session): %s", message);
            removeUnseenMessageById(message.getId());
        }

        if (onScreen != null && onScreen.message.getId().equals(message.getId())) {
            onScreen = null;
        }
        else {
            L.Trace("IAMA: Out of bounds IAM FailureToPresent occurred: %s", message);
        }
    }

    /**
     * Only a dismissal of the displayed message, matched by id, clears onScreen, and only a
     * non-empty buttonId is tracked.
     */
    @Override
    public void markMessageDismissed(InAppMessageProtocol message, @Nullable String buttonId) {
        if (currentSessionToken == null) {
            L.Trace("IAMA: IAM was dismissed while app was in background: %s", message);
        }
        else {
            String dismissGesture = buttonId == null ? "NULL" : buttonId;
            L.Debug("IAMA: IAM was dismissed: %s with buttonId: '%s'", message, dismissGesture);
        }

        if (onScreen == null) {
            L.Trace("IAMA: Out of bounds IAM Dismiss occurred (no IAM): " + message);
        }
        else if (!onScreen.message.getId().equals(message.getId())) {
            L.Trace("IAMA: Out of bounds IAM Dismiss occurred (other IAM): " + message);
        }
        else {
            // IAM is closed.
            onScreen = null;
            if (buttonId == null || buttonId.isEmpty()) {
                L.Debug("IAMA: In-App Message was dismissed with no user interaction. Closed automatically or 'button_id' = empty.");
            }
            else {
                Stage.stage().tracker().trackInAppMessageWasDismissed(message, buttonId);
            }
        }
    }

    private void setArchivePropertiesEnabled(boolean value) {
        legacyInAppMsgList.setArchivePropertiesEnabled(value);
    }

    private void unarchiveProperties() {
        legacyInAppMsgList.unarchiveProperties(application);
    }

    private void archiveProperties(boolean justExpired) {
        legacyInAppMsgList.archiveProperties(justExpired, application);
    }

    private void refreshUnseenMessages(JSONArray rawMessages) {
        legacyInAppMsgList.refreshUnseenMessages(rawMessages, application);
    }

    private void removeUnseenMessageById(String messageId) {
        legacyInAppMsgList.removeUnseenMessageById(messageId);
    }

    /**
     * Like the initial path, but restarts the manager's background download with clones of the
     * refreshed unseen list.
     */
    private void resetupMessageList(JSONArray rawMessageList) {
        legacyInAppMsgList.refreshUnseenMessages(rawMessageList, application);

        List<InAppMessage> clonedUnseenMessages = legacyInAppMsgList.getClonedUnseenMessages();

        InAppMessageManager.getInstance().restartBackgroundDownload(clonedUnseenMessages);
    }

    private void clear() {
        legacyInAppMsgList.clear();
    }

    /**
     * Used when no custom delegate is given: it loads no blacklist, saves nothing, caches nothing
     * and uses a grace delay of 250.
     */
    public static class ActorInAppMsgDefaultDelegate implements ActorInAppMsgDelegateInterface {

        @Override
        @Nullable
        public HashMap<String, Date> loadBlacklistForUser(String userIdentifier) {
            return null;
        }

        @Override
        public boolean saveBlacklist(@Nullable Map<String, Date> originalIndex, String userIdentifier) {
            return false;
        }

        @Override
        public void precacheMessageContent(List<URL> imageUrls) {
        }

        @Override
        public void cleanMessageContentCacheWithExceptionOf(Set<String> imageUrlsStringsToStay) {
        }

        @Override
        public long gracePeriodToNotTouchNewAppearingActivities() {
            return 250;
        }
    }

}
