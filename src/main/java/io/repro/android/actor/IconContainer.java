/*
 * One icon campaign and where it stands: its panel, the events that show and hide it, whether it
 * should be visible, its presentation state, and the fragment and activity it is shown on.
 */
package io.repro.android.actor;

import android.app.Activity;

import androidx.annotation.Nullable;

import io.repro.android.actorkit.foundation.AbstractActor;
import io.repro.android.message.IconFragment;
import io.repro.android.message.model.IconPanel;
import io.repro.android.message.trigger.EventProtocol;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mutable record of one icon: the id, panel and both event-name sets are fixed by the constructor,
 * while state, visibility, activity, fragment and timeout callback change through setters and
 * evaluateVisibilityStateAgainstEvent.
 */
public class IconContainer {
    /**
     * The container only stores these values and allows any change, so the order of transitions is
     * kept by whoever calls setState; a new container starts at Idle.
     */
    public enum PresentationState {
        Idle,
        Preparing,
        Waiting,
        Presenting,
        Dismissing
    }

    private final String iconId;
    private final IconPanel panel;
    /**
     * Event names that turn the icon visible; empty when the JSON has no show_on array.
     */
    private final Set<String> showOn;
    /**
     * Event names that turn the icon invisible; empty when the JSON has no hide_on array.
     */
    private final Set<String> hideOn;
    private PresentationState state = PresentationState.Idle;
    private boolean visibleOnScreen = false;
    @Nullable private Activity activity;
    @Nullable private IconFragment fragment;
    /**
     * Kept so cancelTimeoutCallback can abort it; it is not cleared after aborting.
     */
    @Nullable private AbstractActor.Callback<Object> timeoutCallback;
    /**
     * Read only by toString; stays 0 until set.
     */
    private long auxiliaryContentDownloadStartTime;

    /**
     * With largeDisplay the panel's large_image_url is used where it is given.
     */
    public IconContainer(JSONObject json, boolean largeDisplay) throws JSONException {
        // getString throws when "id" is absent, so the constructor fails instead of building an
        // icon without an id.
        iconId = json.getString("id");
        JSONObject panelJson = json.getJSONObject("panel");
        // When largeDisplay is false or large_image_url is absent, image_url is required, and its
        // absence throws.
        String imageUrl = largeDisplay && panelJson.has("large_image_url")
                ? panelJson.getString("large_image_url")
                : panelJson.getString("image_url");
        panel = new IconPanel(iconId, imageUrl, panelJson);
        showOn = eventNames(json.optJSONArray("show_on"));
        hideOn = eventNames(json.optJSONArray("hide_on"));
    }

    private static Set<String> eventNames(@Nullable JSONArray names) throws JSONException {
        Set<String> set = new HashSet<>();
        // The null check sits in the loop condition, so a missing array yields an empty set
        // instead of an exception.
        for (int i = 0; names != null && i < names.length(); i++) {
            set.add(names.getString(i));
        }
        return set;
    }

    public PresentationState getState() {
        return state;
    }

    public void setState(PresentationState state) {
        this.state = state;
    }

    public String stateAsString() {
        return state.name();
    }

    public String getIconId() {
        return iconId;
    }

    public IconPanel getPanel() {
        return panel;
    }

    @Nullable
    public Activity getActivity() {
        return activity;
    }

    public void setActivity(@Nullable Activity activity) {
        this.activity = activity;
    }

    @Nullable
    public IconFragment getFragment() {
        return fragment;
    }

    public void setFragment(@Nullable IconFragment fragment) {
        this.fragment = fragment;
    }

    public boolean isVisibleOnScreen() {
        return visibleOnScreen;
    }

    /**
     * Changes visibility without an event; it stays false until a show_on event arrives.
     */
    public void forceVisibilityToInvisible() {
        visibleOnScreen = false;
    }

    /**
     * A show_on event makes the icon visible, a hide_on event invisible; true only when that
     * changed its visibility.
     */
    public boolean evaluateVisibilityStateAgainstEvent(EventProtocol event) {
        boolean wasVisible = visibleOnScreen;
        // show_on is checked first, so an event named in both lists makes the icon visible.
        // Example: with wasVisible false, a show_on event sets true and returns true; an event in
        // neither list leaves the value and returns false.
        if (showOn.contains(event.getName())) {
            visibleOnScreen = true;
        } else if (hideOn.contains(event.getName())) {
            visibleOnScreen = false;
        }
        return wasVisible != visibleOnScreen;
    }

    public void setTimeoutCallback(AbstractActor.Callback<Object> timeoutCallback) {
        this.timeoutCallback = timeoutCallback;
    }

    @Nullable
    public AbstractActor.Callback<Object> getTimeoutCallback() {
        return timeoutCallback;
    }

    public void cancelTimeoutCallback() {
        if (timeoutCallback != null) {
            // abort only marks the callback done; a delayed run that is already posted still fires
            // but skips the handler.
            timeoutCallback.abort();
        }
    }

    public void setAuxiliaryContentDownloadStartTime(long startTimeMs) {
        auxiliaryContentDownloadStartTime = startTimeMs;
    }

    @Override
    public String toString() {
        return "IconContainer{id: '" + iconId + "', state: " + state + ", visible: " + visibleOnScreen
                + ", download started at: " + auxiliaryContentDownloadStartTime + "}";
    }
}
