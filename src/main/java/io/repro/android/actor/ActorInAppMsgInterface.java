/*
 * Declares the in-app message actor's calls. They cover setup through injectApplication and debut,
 * session start and campaign loading, and message lists as JSON arrays tagged with their session
 * token. They also cover events and activity or keyboard changes, plus reports that a message was
 * presented, dismissed or failed to present. InAppMessageExample calls
 * notifyAboutSessionStartWithToken with the tracker's token before startLoadingCampaignsWith.
 */
package io.repro.android.actor;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.Nullable;

import io.repro.android.actor.util.Configuration;
import io.repro.android.actor.util.InAppMessageProtocol;
import io.repro.android.actor.util.SessionToken;
import io.repro.android.message.CTAController;
import io.repro.android.message.model.InAppMessage;
import io.repro.android.message.trigger.EventProtocol;

import org.json.JSONArray;

/**
 * The in-app message actor as the stage hands it out.
 */
public interface ActorInAppMsgInterface {
    void debut(ActorInAppMsg.ActorInAppMsgDelegateInterface delegate);
    void injectApplication(Application application);
    void activityInFrontChangedTo(@Nullable Activity activity);
    void registerLatestIamCtaController(CTAController controller, Activity activity, InAppMessage message);
    void setCustomerDoNotPresentOverride();
    void enableInAppMessagesOnForegroundTransition();
    void notifyAboutSessionStartWithToken(SessionToken token);
    void resetTriggersAndDisable();
    void startLoadingCampaignsWith(Configuration.InAppMsgActorConfiguration configuration);
    /**
     * Only the first list comes with the configuration; later periodic lists pass just the array
     * and token, the same pair MessageListFetcher.Callback delivers.
     */
    void receivedFirstInitialMessageList(Configuration.InAppMsgActorConfiguration configuration, JSONArray rawMessageList, SessionToken forSessionToken);
    void receivedPeriodicFollowupMessageList(JSONArray rawMessageList, SessionToken forSessionToken);
    void updateIsShowingSystemKeyboardState(boolean isShowingKeyboard);
    void userAnnotationChangedTo(String annotation);
    void informAboutEvent(EventProtocol event);
    void messageIsReadyToPresent(InAppMessage message);
    void markMessagePresented(InAppMessage message, @Nullable String jsonPayload);
    void notifyAboutFailureToPresent(InAppMessageProtocol message);
    void markMessageDismissed(InAppMessageProtocol message, @Nullable String buttonId);
}
