/*
 * Declares the icon presenter actor's calls. They cover wiring (injectApplication, debut with a
 * delegate) and inputs it is told about: events, the front activity, user annotation changes and
 * raw campaign strings. They also cover icon fragment lifecycle reports and presenting or
 * dismissing an IconContainer. IconCampaignExample calls startCollectingEvents, then
 * loadIconDataSetsFromRawString with a Base64 JSON array of campaigns.
 */
package io.repro.android.actor;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.Nullable;

import io.repro.android.message.IconFragment;
import io.repro.android.message.trigger.EventProtocol;

/**
 * The icon presenter actor as the stage hands it out.
 */
public interface ActorIconPresenterInterface {
    void activityInFrontHasChanged(Activity timelyActivity);
    void cancelAllCacheDownloadTasks();
    void debut(ActorIconPresenter.ActorIconPresenterDelegateInterface delegateInjectionSurrogate);
    void dismissIcon(IconContainer icon);
    void inAppMessageUiResponseReceived(DismissalResponse dismissalResponse, String iconId, IconFragment fragment);
    void informAboutEvent(EventProtocol event);
    void informAboutFailureToPresent(String iconId);
    void injectApplication(Application application);
    void loadIconDataSetsFromRawString(String rawBetaIconCampaigns);
    void newFragmentForIconWasCreated(String iconId, IconFragment fragment, Activity activity);
    void overlayWindowHasBeenInitializedFor(String iconId, @Nullable IconFragment fragment, Activity activity);
    void presentIcon(IconContainer icon);
    void startCollectingEvents();
    void userAnnotationChangedTo(String newUserAnnotation);
}
