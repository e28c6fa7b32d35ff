/*
 * Decides when campaign icons appear on screen and moves each one through a state machine: Idle,
 * Preparing, Waiting, Presenting, Dismissing, then back to Idle. Campaigns arrive as a Base64 JSON
 * array, and events decide whether each icon is visible. presentIcon fetches the image within a
 * 3000 ms limit and adds an IconFragment to the front activity; the result then comes back through
 * Stage, which marks the icon Presenting. Touches on the fragment record blacklist entries, fire
 * the CTA event and URL, and dismiss the icon. Storage, downloads and URL opening all go through a
 * replaceable delegate, and debut must run first because it creates the shared lists and maps.
 */
package io.repro.android.actor;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Pair;

import androidx.annotation.Nullable;

import io.repro.android.L;
import io.repro.android.Repro;
import io.repro.android.UniversalLinkVolatileStorage;
import io.repro.android.actor.util.UserAnnotation;
import io.repro.android.actorkit.foundation.AbstractActor;
import io.repro.android.message.IconFragment;
import io.repro.android.message.data.ImageStore;
import io.repro.android.message.model.IconPanel;
import io.repro.android.message.trigger.EventProtocol;
import io.repro.android.util.ImageUtils;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Keeps the session's icon list, queued events and blacklists; the state of each IconContainer is
 * moved forward only by the methods below.
 */
public class ActorIconPresenter
        extends AbstractActor
        implements ActorIconPresenterInterface {
    /**
     * Longest time an icon image download may take before the icon is given up for the session, in
     * milliseconds.
     */
    private final static long ICON_IMG_DOWNLOAD_DEFAULT_TIMEOUT_MS = 3000;

    /**
     * Weak so a destroyed activity is not retained; it holds nothing until the first
     * activityInFrontHasChanged call.
     */
    private WeakReference<Activity> activityInFront;
    private Application application;
    private ActorIconPresenterDelegateInterface delegate;
    /**
     * Icons of the current campaign set; membership in this list is how late callbacks tell
     * whether an icon is still live.
     */
    private List<IconContainer> sessionIcons;
    private String currentUserAnnotation;
    /**
     * Non-null only between startCollectingEvents and the next campaign load; while set, events
     * are queued here instead of evaluated.
     */
    private List<EventProtocol> preconfigEvents;
    /**
     * Ids blocked for the rest of this session after a blacklist-flagged touch; cleared at the end
     * of each campaign load.
     */
    private Set<String> sessionOnceList;
    /**
     * Maps each id to the time it was blacklisted for good for the current user; presentIcon
     * refuses any id found here.
     */
    private Map<String, Date> presentedBlacklist;

    /**
     * Continues a presentation only while the icon is still Preparing. With no live front activity
     * it parks the icon as Waiting so activityInFrontHasChanged can resume it. Otherwise it adds a
     * new IconFragment on the UI thread and always reports the outcome through
     * overlayWindowHasBeenInitializedFor, passing a null fragment on failure.
     */
    private void actualImmediatePresent(final IconContainer icon) {
        if (icon.getState() != IconContainer.PresentationState.Preparing) {
            L.Debug("ICON changed state while preparing for present (already dismissed?), was: %s : %s", icon.stateAsString(), icon);
            return;
        }

        // The reference is weak, so the activity may already be collected; take one strong
        // reference and use it for the whole UI task.
        final Activity strongActivity = activityInFront.get();

        if (strongActivity == null) {
            icon.setState(IconContainer.PresentationState.Waiting);
            return;
        }

        final IconPanel panel = icon.getPanel();
        final String iid = icon.getIconId();

        strongActivity.runOnUiThread(new Runnable() {

            // Looks for an IconFragment with this icon's id among the manager's fragments; a match
            // is only logged, and the new fragment is added anyway.
            private IconFragment fragmentAlreadyExistInFragmentManager(FragmentManager fragmentManager) {
                List<Fragment> fragments = fragmentManager.getFragments();
                for (Fragment fragment : fragments) {
                    if (fragment instanceof IconFragment) {
                        IconFragment iconFragment = (IconFragment) fragment;
                        if (icon.getIconId().equals(iconFragment.iconId())) {
                            return iconFragment;
                        }
                    }
                }
                return null;
            }

            @Override
            public void run() {
                FragmentManager fragmentManager = strongActivity.getFragmentManager();
                // A missing manager is reported as a failed setup, which leads to the icon being
                // dropped for the session.
                if (fragmentManager == null) {
                    Stage.stage().iconPresenter().overlayWindowHasBeenInitializedFor(
                            iid,
                            null,
                            strongActivity
                    );
                    return;
                }
                IconFragment fragmentAlreadyExists = fragmentAlreadyExistInFragmentManager(fragmentManager);
                if (fragmentAlreadyExists != null) {
                  L.Debug("ICON IconFragment already exists. Trouble incoming for icon: " + icon.getIconId());
                }

                L.Trace("Attempting to show icon message: %s", iid);
                IconFragment iconFragment = IconFragment.newInstance(panel);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // android.R.id.content is the activity's root content view, so the fragment is
                // laid over the current screen.
                fragmentTransaction.add(android.R.id.content, iconFragment);
                // commit throws IllegalStateException once the activity has saved its state; that
                // case is reported as a failed setup instead of crashing the UI thread.
                try {
                    fragmentTransaction.commit();
                } catch (IllegalStateException e) {
                    L.Warn("ICON IllegalStateException", e);
                    Stage.stage().iconPresenter().overlayWindowHasBeenInitializedFor(
                            iid,
                            null,
                            strongActivity
                    );
                    return;
                }
                // Hands the new fragment and activity to overlayWindowHasBeenInitializedFor, which
                // marks the icon Presenting if it is still Preparing.
                Stage.stage().iconPresenter().overlayWindowHasBeenInitializedFor(
                        iid,
                        iconFragment,
                        strongActivity
                );
            }
        });
    }

    /**
     * Any response other than the two buttons yields "Undefined".
     */
    private String dismissalStatusToString(DismissalResponse dismissalResponse) {
        switch (dismissalResponse) {
            case PRIMARY_BUTTON:
                return "Primary_Button";
            case DISMISS_BUTTON:
                return "Dismiss_Button";
            default:
                return "Undefined";
        }
    }

    /**
     * Detaches the fragment and activity from the icon at once, so later calls see it as off
     * screen even though the teardown runs later on the UI thread; nothing is torn down if either
     * was never set.
     */
    private void forceRemoveFromScreenIfVisibleWithAnimation(final IconContainer icon, final boolean withAnimation) {
        final Activity activity = icon.getActivity();
        final IconFragment fragment = icon.getFragment();
        icon.setFragment(null);
        icon.setActivity(null);

        if (activity == null || fragment == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fragment.tearDownWithAnimation(withAnimation);
            }
        });
    }

    /**
     * Linear search by id; returns the first match, or null once the icon has been dropped from
     * the session.
     */
    private IconContainer getIconForIconId(String iconId) {
        for (IconContainer icon : sessionIcons) {
            if (icon.getIconId().equals(iconId)) {
                return icon;
            }
        }
        return null;
    }

    /**
     * Removing the icon from sessionIcons makes later callbacks for it be ignored; its fragment
     * goes without animation, and the icon only returns with the next campaign load.
     */
    private void hardRemoveFromScreenAndSessionIcons(IconContainer icon) {
        L.Trace("ICON Will give up on presenting for this session: %s", icon);
        sessionIcons.remove(icon);
        forceRemoveFromScreenIfVisibleWithAnimation(icon, false);
    }

    /**
     * Each array element becomes one IconContainer built with the large-display flag. A bad
     * element is skipped, while bad Base64 or a non-array payload yields an empty list, so callers
     * never get null.
     */
    private List<IconContainer> parseIconCampaignRawString(String rawBetaIconCampaigns) {
        ArrayList<IconContainer> campaigns = new ArrayList<IconContainer>();

        try {
            byte[] decodedJsonData = Base64.decode(rawBetaIconCampaigns, Base64.DEFAULT);
            JSONArray jsonData = new JSONArray(new String(decodedJsonData, StandardCharsets.UTF_8));
            for (int itr = 0; itr < jsonData.length(); itr++) {
                try {
                    campaigns.add(
                            new IconContainer(jsonData.getJSONObject(itr), ImageUtils.isLargeDisplay(application))
                    );
                } catch (JSONException e) {
                    L.Error("Skipping beta icon campaign: failed to create ICON: %s", e);
                }
            }
        } catch (Exception e) {
            L.Error("Failed to parse beta icon campaigns: %s", e);
        }

        return campaigns;
    }

    /**
     * Ignores late callbacks for icons no longer in the session; a failure only matters while the
     * icon is still Preparing.
     */
    private void receivedHighPriorityDownloadErrorFor(IconContainer icon, Throwable error) {
        if (!sessionIcons.contains(icon)) {
            L.Trace("Out of bounds ICON cache download failure detected. Ignoring.");
            return;
        }

        if (icon.getState() == IconContainer.PresentationState.Preparing) {
            L.Debug("ICON download failed for %s: %s", icon, error);
            hardRemoveFromScreenAndSessionIcons(icon);
        }
    }

    /**
     * Success path of the image download: presentation continues only if the icon is still in the
     * session and still Preparing, so not already dropped by the 3000 ms timeout.
     */
    private void receivedHighPriorityDownloadResponseFor(IconContainer icon, Object result) {
        if (!sessionIcons.contains(icon)) {
            L.Trace("Out of bounds ICON cache download task detected. Ignoring.");
            return;
        }

        if (icon.getState() != IconContainer.PresentationState.Preparing) {
            L.Trace("ICON download finished out of bounds. Ignoring.");
            return;
        }

        actualImmediatePresent(icon);
    }

    /**
     * Tears down a fragment that has no usable icon entry, using the fragment's own activity; a
     * detached fragment is left alone.
     */
    private void secureFragmentTearDownForExceptionalCase(final IconFragment fragment) {
        Activity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fragment.tearDownWithAnimation(false);
            }
        });
    }

    /**
     * Runs when the 3000 ms timer fires; if the icon is still Preparing, the image was too slow
     * and the icon is given up for the session.
     */
    private void timerEventForAuxContentDownloadLimitTick(IconContainer icon) {
        if (!sessionIcons.contains(icon)) {
            L.Trace("Received out of bounds ICON presentation timer. Ignoring.");
            return;
        }

        if (icon.getState() == IconContainer.PresentationState.Preparing) {
            L.Warn("ICON image download timeout reached: %s", icon);
            hardRemoveFromScreenAndSessionIcons(icon);
        }
    }

    /**
     * An unchanged activity is a no-op. Otherwise every visible icon that was Waiting is
     * restarted, and every visible icon already Presenting is torn down without animation and
     * presented again in the new activity.
     */
    @Override
    public void activityInFrontHasChanged(Activity timelyActivity) {
        // timelyActivity must be non-null, since equals is called on it.
        if (timelyActivity.equals(activityInFront.get())) {
            return;
        }

        activityInFront = new WeakReference<Activity>(timelyActivity);

        for (IconContainer icon : sessionIcons) {
            if (!icon.isVisibleOnScreen()) {
                continue;
            }

            if (icon.getState() == IconContainer.PresentationState.Waiting) {
                icon.setState(IconContainer.PresentationState.Preparing);
                actualImmediatePresent(icon);
            }

            // The block above leaves an icon Preparing or Waiting, so this block only catches
            // icons that entered the loop as Presenting.
            if (icon.getState() == IconContainer.PresentationState.Presenting) {
                forceRemoveFromScreenIfVisibleWithAnimation(icon, false);
                icon.setState(IconContainer.PresentationState.Preparing);
                actualImmediatePresent(icon);
            }
        }

    }

    /**
     * The default delegate cancels ImageStore's precaching tasks.
     */
    @Override
    public void cancelAllCacheDownloadTasks() {
        delegate.cancelAllAuxiliaryDownloadTasks(application);
    }

    /**
     * Resets all state; a null delegate selects the default one backed by SharedPreferences and
     * ImageStore. The annotation starts unset, so the first userAnnotationChangedTo reads storage
     * even for the empty annotation.
     */
    @Override
    public void debut(ActorIconPresenterDelegateInterface delegateInjectionSurrogate) {
        delegate = (delegateInjectionSurrogate == null)
                ? new ActorIconPresenterDefaultDelegate()
                : delegateInjectionSurrogate;
        sessionIcons = new ArrayList<IconContainer>();
        preconfigEvents = null;
        currentUserAnnotation = null;
        presentedBlacklist = new HashMap<String, Date>();
        sessionOnceList = new HashSet<String>();
        activityInFront = new WeakReference<Activity>(null);
    }

    /**
     * Accepts an icon in any state and removes its fragment with animation. It then forces the
     * icon invisible and returns it to Idle, so a later event can present it again unless the
     * blacklist or the session-once list blocks it.
     */
    @Override
    public void dismissIcon(IconContainer icon) {
        switch (icon.getState()) {
            case Presenting:
                L.Trace("Will hide Icon which was presenting: %s", icon);
                break;
            case Preparing:
                L.Trace("Will remove Icon before presenting: %s", icon);
                break;
            case Dismissing:
                L.Trace("Will remove Icon after presenting: %s", icon);
                break;
            default:
                L.Warn("Caught Icon in strange state: %s : %s", icon.stateAsString(), icon);
                break;
        }

        forceRemoveFromScreenIfVisibleWithAnimation(icon, true);

        icon.forceVisibilityToInvisible();
        icon.setState(IconContainer.PresentationState.Idle);
    }

    /**
     * Handles a button touch from an IconFragment, and only a Presenting icon acts on it. Repeated
     * taps while Dismissing are dropped, and any other state tears the fragment down and drops the
     * icon.
     */
    @Override
    public void inAppMessageUiResponseReceived(DismissalResponse dismissalResponse, String iconId, IconFragment fragment) {
        IconContainer icon = getIconForIconId(iconId);
        // The icon may have been dropped by a reload or a hard removal while its fragment stayed
        // on screen.
        if (icon == null) {
            L.Trace("ICON was removed from session list. Should also be removed from screen.");
            secureFragmentTearDownForExceptionalCase(fragment);
            return;
        }

        L.Debug("ICON received touch event '%s' for icon: %s", dismissalResponse, icon);

        if (icon.getState() != IconContainer.PresentationState.Presenting) {
            if (icon.getState() == IconContainer.PresentationState.Dismissing) {
                L.Trace("Received multiple ICON Tab events. Tracking only the first. Icon in state: %s", icon.stateAsString());
            } else {
                L.Error("Received ICON tab in impossible state. Hard remove Icon in state: %s for icon %s", icon.stateAsString(), icon);
                secureFragmentTearDownForExceptionalCase(fragment);
                hardRemoveFromScreenAndSessionIcons(icon);
            }
            return;
        }

        IconPanel panel = icon.getPanel();

        // Both flags block the icon for the rest of the session. The forever flag also stores the
        // current time in memory and through the delegate under the current user, so the id stays
        // blocked whenever that user's blacklist is loaded.
        if (panel.shouldBlacklistForSession() || panel.shouldBlacklistForever()) {
            sessionOnceList.add(icon.getIconId());
            if (panel.shouldBlacklistForever()) {
                Date now = new Date();
                presentedBlacklist.put(icon.getIconId(), now);
                delegate.addBlacklistEntry(application, currentUserAnnotation, icon.getIconId(), now);
            }
        }

        // Only the primary button fires the CTA event, with icon_message_id set to the icon id,
        // and opens the CTA URL; each step is skipped when its value is null or empty.
        if (dismissalResponse == DismissalResponse.PRIMARY_BUTTON) {
            if (panel.getCtaEvent() != null && !panel.getCtaEvent().isEmpty()) {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("icon_message_id", icon.getIconId());
                Stage.stage().tracker().trackCustomEvent(panel.getCtaEvent(), params);
            }

            if (panel.getCtaUrl() != null && !panel.getCtaUrl().isEmpty()) {
                L.Trace("ICON will open ICON CTA-URL: '%s'", panel.getCtaUrl());
                delegate.openURL(application, panel.getCtaUrl());
            }
        }

        // A persistent panel stays on screen after a primary press; a dismiss press or a
        // non-persistent panel goes to Dismissing and then to Idle through dismissIcon.
        if (!panel.isPersistent() || dismissalResponse == DismissalResponse.DISMISS_BUTTON) {
            icon.setState(IconContainer.PresentationState.Dismissing);
            dismissIcon(icon);
        } else {
            L.Debug("ICON won't dismiss with touch since it is persistent and not a dismiss press");
        }
    }

    /**
     * While collecting, events are only queued for replay. Afterwards each event updates every
     * icon, and an icon is presented or dismissed when evaluateVisibilityStateAgainstEvent returns
     * true.
     */
    @Override
    public void informAboutEvent(EventProtocol event) {
        if (preconfigEvents != null) {
            preconfigEvents.add(event);
            return;
        }

        // Iterates a snapshot so that changes to sessionIcons while presenting or dismissing
        // cannot disturb the loop.
        for (IconContainer icon : new ArrayList<IconContainer>(sessionIcons)) {
            if (icon.evaluateVisibilityStateAgainstEvent(event)) {
                if (icon.isVisibleOnScreen()) {
                    presentIcon(icon);
                } else {
                    dismissIcon(icon);
                }
            }
        }
    }

    /**
     * Drops the icon for the session when its UI setup failed; unknown ids are ignored.
     */
    @Override
    public void informAboutFailureToPresent(String iconId) {
        L.Error("ICON Icon UI setup failed for: %s", iconId);
        IconContainer icon = getIconForIconId(iconId);
        if (icon == null) {
            return;
        }
        hardRemoveFromScreenAndSessionIcons(icon);
    }

    /**
     * Loads the blacklist for the annotation read from the user profile; loading campaigns and
     * presenting are refused until this has run.
     */
    @Override
    public void injectApplication(Application application) {
        this.application = application;
        userAnnotationChangedTo(UserAnnotation.getCurrentUserAnnotationWithLoadingFromUserProfile(application));
    }

    /**
     * Replaces the campaign set but keeps icons that are Presenting, skipping any incoming
     * campaign with the same id. For example, with icon A on screen and new campaigns A and B, the
     * list becomes old A then new B. Queued events are then replayed, every image is precached,
     * collecting stops, visible icons are presented, and the session-once list is cleared.
     */
    @Override
    public void loadIconDataSetsFromRawString(String rawBetaIconCampaigns) {
        if (application == null) {
            L.Warn("ICON: Can't load campaigns before application injection.");
            return;
        }

        ArrayList<IconContainer> oldSessionIcons = new ArrayList<IconContainer>(sessionIcons);
        sessionIcons.clear();
        HashSet<String> replaceAbleIconIds = new HashSet<String>();
        for (IconContainer oldIcon : oldSessionIcons) {
            if (oldIcon.getState() == IconContainer.PresentationState.Presenting) {
                sessionIcons.add(oldIcon);
                replaceAbleIconIds.add(oldIcon.getIconId());
            }
        }

        for (IconContainer newIcon : parseIconCampaignRawString(rawBetaIconCampaigns)) {
            if (replaceAbleIconIds.contains(newIcon.getIconId())) {
                L.Debug("Can't replace icon campaign because it is already on screen: %s", newIcon);
                continue;
            }
            sessionIcons.add(newIcon);
        }

        // replay the events collected before the campaigns were loaded
        if (preconfigEvents != null) {
            // Replay only updates visibility state; presenting happens once, in the loop further
            // down.
            for (IconContainer icon : sessionIcons) {
                for (EventProtocol event : preconfigEvents) {
                    icon.evaluateVisibilityStateAgainstEvent(event);
                }
            }
        }

        for (final IconContainer icon : sessionIcons) {
            L.Trace("Preparing icon for presentation: %s", icon);
            delegate.precacheAuxiliaryContentForIcon(application, icon);
        }

        // From here on informAboutEvent evaluates events at once instead of queuing them.
        preconfigEvents = null;

        // Only Idle icons start presenting; kept icons that are Presenting are turned away by
        // presentIcon's state check.
        for (IconContainer icon : new ArrayList<IconContainer>(sessionIcons)) {
            if (icon.isVisibleOnScreen()) {
                presentIcon(icon);
            }
        }

        // Clearing after the presentation pass means session-once ids still blocked that pass, but
        // not later ones.
        sessionOnceList.clear();
    }

    /**
     * Attaches a replacement fragment and activity without changing the icon's state; if the id is
     * no longer in the session, the fragment is torn down on its activity's UI thread.
     */
    @Override
    public void newFragmentForIconWasCreated(final String iconId, final IconFragment fragment, final Activity activity) {
        IconContainer icon = getIconForIconId(iconId);
        if (icon == null) {
            L.Warn("ICON iconId not found for replacing fragment, will tear down");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.tearDownWithAnimation(false);
                }
            });
            return;
        }
        icon.setFragment(fragment);
        icon.setActivity(activity);
    }

    /**
     * Completes actualImmediatePresent. A null fragment, or an icon that left Preparing in the
     * meantime, drops the icon for the session; otherwise the icon is marked Presenting.
     */
    @Override
    public void overlayWindowHasBeenInitializedFor(String iconId, @Nullable IconFragment fragment, Activity activity) {
        IconContainer icon = getIconForIconId(iconId);
        if (icon == null) {
            L.Debug("ICON was removed from session list while UI preparation, giving up.");
            return;
        }

        if (fragment == null) {
            L.Debug("ICON UI fragment initialization failed for icon: %s, will give up this session", iconId);
            hardRemoveFromScreenAndSessionIcons(icon);
            return;
        }

        // Stored before the state check so that the hard removal below also tears down this new
        // fragment.
        icon.setActivity(activity);
        icon.setFragment(fragment);

        if (icon.getState() != IconContainer.PresentationState.Preparing) {
            L.Assert("Icon (%s) in preparation had unexpected state change to '%s'. Ignoring.", icon.getIconId(), icon.stateAsString());
            hardRemoveFromScreenAndSessionIcons(icon);
            return;
        }

        icon.setState(IconContainer.PresentationState.Presenting);
        L.Debug("Presenting ICON '%s' on screen...", icon);
    }

    /**
     * Starts only from Idle, and only when neither the blacklist nor the session-once list holds
     * the id. With the image already cached it presents at once. Otherwise an urgent download
     * races a 3000 ms timer; whichever ends first decides, and the other finds the icon no longer
     * Preparing.
     */
    @Override
    public void presentIcon(final IconContainer icon) {
        if (icon.getState() != IconContainer.PresentationState.Idle) {
            L.Trace("Can't present ICON, state: %s : %s", icon.stateAsString(), icon);
            return;
        }

        if (presentedBlacklist.containsKey(icon.getIconId())) {
            L.Debug("Won't show ICON '%s', already shown (blacklisted)", icon.getIconId());
            return;
        }

        if (sessionOnceList.contains(icon.getIconId())) {
            L.Debug("Won't show ICON '%s', already shown (session once)", icon.getIconId());
            return;
        }

        if (application == null) {
            L.Warn("ICON: Can't present icon before application injection.");
            return;
        }

        // Set before any async work so that repeated calls and late callbacks can tell a
        // presentation is already under way.
        icon.setState(IconContainer.PresentationState.Preparing);

        if (icon.getPanel().getIconImageDataFromCache(application) != null) {
            actualImmediatePresent(icon);
            return;
        }

        // Both outcomes cancel the pending timer before acting on the result.
        final Promise promise = makePromise(new PromiseHandler<Object>() {
            @Override
            public void onFailure(CallbackIdentifier callbackIdentifier, Throwable error) {
                icon.cancelTimeoutCallback();
                receivedHighPriorityDownloadErrorFor(icon, error);
            }

            @Override
            public void onSuccess(CallbackIdentifier callbackIdentifier, Object result) {
                icon.cancelTimeoutCallback();
                receivedHighPriorityDownloadResponseFor(icon, result);
            }
        });

        // The timer callback is stored on the icon so the promise handlers can cancel it.
        icon.setTimeoutCallback(makeCallback(new CallbackHandler<Object>() {
            @Override
            public void onExecute(CallbackIdentifier callbackIdentifier, Object result) {
                timerEventForAuxContentDownloadLimitTick(icon);
            }
        }));

        Stage.stage().timer().timedCallAfterDelay(
                ICON_IMG_DOWNLOAD_DEFAULT_TIMEOUT_MS,
                icon.getTimeoutCallback()
        );
        icon.setAuxiliaryContentDownloadStartTime(System.currentTimeMillis());

        delegate.downloadAuxiliaryContentForIcon(application, icon, new AuxiliaryIconContentDownloadCallback() {
            @Override
            public void completed(@Nullable Object result) {
                // A null result from the delegate, such as a missing ImageStore or image, becomes
                // a rejection, and the icon is dropped.
                if (result == null) {
                    promise.rejectWithError(new IllegalStateException("Caching download failed"));
                    return;
                }
                promise.fulfill(result);
            }
        });
    }

    /**
     * Events are queued from here until loadIconDataSetsFromRawString replays them and stops
     * collecting.
     */
    @Override
    public void startCollectingEvents() {
        preconfigEvents = new ArrayList<EventProtocol>();
    }

    /**
     * Null is treated as empty, and storage is read again only when the annotation changes. The
     * delegate's map is copied into a new HashMap, and a null map gives an empty blacklist.
     */
    @Override
    public void userAnnotationChangedTo(String newUserAnnotation) {
        if (newUserAnnotation == null) {
            newUserAnnotation = "";
        }

        if (newUserAnnotation.equals(currentUserAnnotation) && presentedBlacklist != null) {
            L.Trace("ICON blacklist already loaded for user: '%s'", newUserAnnotation);
            return;
        }

        currentUserAnnotation = newUserAnnotation;
        Map<String, Date> rawMap = delegate.loadBlacklistForUser(application, currentUserAnnotation);
        presentedBlacklist = (rawMap == null) ? new HashMap<String, Date>() : new HashMap<String, Date>(rawMap);
        L.Trace("Loaded ICON blacklist for user '%s' with %d entries", currentUserAnnotation, presentedBlacklist.size());
    }

    /**
     * Receives the downloaded image, or null when it could not be obtained; the default delegate
     * calls it from its background queue.
     */
    public interface AuxiliaryIconContentDownloadCallback {
        void completed(@Nullable Object result);
    }

    /**
     * Keeps the blacklist in one private SharedPreferences file per user, gets images from
     * ImageStore, and opens URLs on the main thread.
     */
    public static class ActorIconPresenterDefaultDelegate implements ActorIconPresenterDelegateInterface {

        /**
         * Start of each per-user preferences file name; the rest is the SHA-1 of the user
         * annotation in hex.
         */
        public static final String SHARED_PREFERENCE_ICON_PREFIX = "io.repro.icon.";

        /**
         * Returns null when there is no application or opening fails; callers then skip storage.
         */
        @Nullable
        private SharedPreferences blacklistPreferences(Application application, String currentUserAnnotation) {
            if (application == null) {
                L.Warn("ICON: Can't access the blacklist before application injection.");
                return null;
            }

            SharedPreferences ret = null;
            try {
                String hashKey = SHARED_PREFERENCE_ICON_PREFIX + userAnnotationToSha1(currentUserAnnotation);
                ret = application.getSharedPreferences(hashKey, Context.MODE_PRIVATE);
            } catch (Exception e) {
                L.Warn("ICON: Failed to open the blacklist storage for user '%s'", currentUserAnnotation);
            }
            return ret;
        }

        /**
         * Writes two uppercase hex digits per byte; Formatter treats a negative byte as unsigned,
         * so bytes {0x0A, -1} give "0AFF" and a 20-byte SHA-1 gives 40 characters.
         */
        private String byteToHexString(byte[] bytes) {
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format(Locale.US, "%02X", b));
            }
            return sb.toString();
        }

        /**
         * If SHA-1 is unavailable, every user shares the "default" suffix and therefore one
         * blacklist file.
         */
        private String userAnnotationToSha1(String currentUserAnnotation) {
            String ret = "default";
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                byte[] rawDigest = md.digest(currentUserAnnotation.getBytes(StandardCharsets.UTF_8));
                ret = byteToHexString(rawDigest);
            } catch (NoSuchAlgorithmException e) {
                L.Warn("Failed to hash user ID. Will use \"default\"");
            }
            return ret;
        }

        @Override
        public void addBlacklistEntry(Application application, String currentUserAnnotation, String iconId, Date timestamp) {
            SharedPreferences prefs = blacklistPreferences(application, currentUserAnnotation);
            if (prefs == null) {
                return;
            }
            SharedPreferences.Editor ed = prefs.edit();
            // The key is the icon id and the value the time in epoch milliseconds; apply writes
            // asynchronously, and a repeated id overwrites the older time.
            ed.putLong(iconId, timestamp.getTime());
            ed.apply();
            L.Trace("Saved ICON blacklist entry '%s' for user '%s'", iconId, currentUserAnnotation);
        }

        @Override
        public void cancelAllAuxiliaryDownloadTasks(Application application) {
            if (application == null) {
                return;
            }
            ImageStore bitmapCache = ImageStore.getInstance(application);
            if (bitmapCache == null) {
                return;
            }
            bitmapCache.cancelPrecachingTasks();
        }

        /**
         * On commonBackgroundQueue, fetches the panel image urgently, then reads it back from the
         * store and passes the bitmap, or null, to the callback.
         */
        @Override
        public void downloadAuxiliaryContentForIcon(final Application application, final IconContainer icon, final AuxiliaryIconContentDownloadCallback callback) {
            commonBackgroundQueue.execute(new Runnable() {
                @Override
                public void run() {
                    ImageStore bitmapCache = ImageStore.getInstance(application);
                    if (bitmapCache == null) {
                        callback.completed(null);
                        return;
                    }
                    bitmapCache.fetchPanelImageUrgent(icon.getPanel());
                    Pair<String, Bitmap> imageData = bitmapCache.getPanelImage(icon.getPanel());
                    callback.completed((imageData == null) ? null : imageData.second);
                }
            });
        }

        /**
         * Turns each stored long back into a Date; values of other types are skipped, so a partly
         * bad file still loads.
         */
        @Override
        @Nullable
        public Map<String, Date> loadBlacklistForUser(Application application, String currentUserAnnotation) {
            SharedPreferences prefs = blacklistPreferences(application, currentUserAnnotation);
            if (prefs == null) {
                return null;
            }

            Map<String, Date> ret = new HashMap<String, Date>();
            for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                Object o = entry.getValue();
                if (!(o instanceof Long)) {
                    L.Warn("Ignoring malformed ICON blacklist entry: %s", entry.getKey());
                    continue;
                }
                ret.put(entry.getKey(), new Date((Long) o));
            }

            return ret;
        }

        /**
         * Drops URLs that cannot be parsed and does the rest on the main looper. URLs that match
         * the universal link pattern go only to the registered open-URL callback, and are dropped
         * if none is set; all others start an ACTION_VIEW activity.
         */
        @Override
        public void openURL(final Application application, final String url) {
            final Uri uri;
            try {
                uri = Uri.parse(url);
            } catch (IllegalArgumentException e) {
                L.Warn("Can't parse ICON URL: %s", url);
                return;
            }

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (UniversalLinkVolatileStorage.getInstance().isMatchUniversalLinkUrlPattern(url)) {
                        Repro.OpenUrlCallback callback = UniversalLinkVolatileStorage.getInstance().getOpenUrlCallback();
                        if (callback != null) {
                            callback.onOpened(uri);
                        }
                        return;
                    }

                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from
                        // the application context, not from an activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        application.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        L.Error("Icon Open failed", e);
                    }
                }
            });
        }

        /**
         * Exempts the image URL from file cache shrinking, then uses the delayed, non-urgent fetch
         * in the background and logs the image size or the failure.
         */
        @Override
        public void precacheAuxiliaryContentForIcon(final Application application, final IconContainer icon) {
            if (application == null) {
                L.Warn("ICON: Can't precache auxiliary content before application injection.");
                return;
            }

            final ImageStore bitmapCache = ImageStore.getInstance(application);
            // keep the icon image out of the file cache shrinking
            bitmapCache.addShrinkFileCacheException(icon.getPanel().getImageUrl());
            commonBackgroundQueue.execute(new Runnable() {
                @Override
                public void run() {
                    bitmapCache.fetchPanelImageDelayed(icon.getPanel());
                    Pair<String, Bitmap> imageData = bitmapCache.getPanelImage(icon.getPanel());
                    if (imageData == null) {
                        L.Warn("ICON: Failed to precache icon image data for: %s", icon.getIconId());
                        return;
                    }
                    L.Trace("ICON: Precached icon image data. ICON: %s, Size: %d x %d",
                            icon.getIconId(),
                            imageData.second.getWidth(),
                            imageData.second.getHeight()
                    );
                }
            });
        }
    }

    /**
     * Carries every side effect of the presenter, so that debut can accept a substitute
     * implementation.
     */
    public interface ActorIconPresenterDelegateInterface {
        void addBlacklistEntry(Application application, String currentUserAnnotation, String iconId, Date timestamp);
        void cancelAllAuxiliaryDownloadTasks(Application application);
        void downloadAuxiliaryContentForIcon(Application application, IconContainer icon, AuxiliaryIconContentDownloadCallback callback);
        @Nullable
        Map<String, Date> loadBlacklistForUser(Application application, String currentUserAnnotation);
        void openURL(Application application, String url);
        void precacheAuxiliaryContentForIcon(Application application, IconContainer icon);
    }
}
