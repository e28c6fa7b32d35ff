/*
 * One message of the in-app message list, built from its JSON object: id, kind (banner or
 * overlay), priority, trigger, panels, markup URL, buttons, payload and metadata. Two messages are
 * equal when their ids are.
 */
package io.repro.android.message.model;

import androidx.annotation.Nullable;

import io.repro.android.actor.util.InAppMessageProtocol;
import io.repro.android.message.trigger.EventProtocol;
import io.repro.android.message.trigger.OccurrenceTriggerCounter;
import io.repro.android.message.trigger.TriggerProtocol;
import io.repro.android.util.JSONUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppMessage implements InAppMessageProtocol {
    public enum Kind {
        BANNER,
        OVERLAY
    }

    public static class Button {
        public final String id;
        @Nullable public final String label;
        @Nullable public final String ctaEvent;
        @Nullable public final String url;

        Button(JSONObject json) throws JSONException {
            // The id is required: a missing id throws JSONException and fails the whole message.
            // The label, cta_event and url are optional and are null when absent or JSON null.
            id = json.getString("id");
            label = json.isNull("label") ? null : json.optString("label");
            ctaEvent = json.isNull("cta_event") ? null : json.optString("cta_event");
            url = json.isNull("url") ? null : json.optString("url");
        }
    }

    /**
     * Fires when the event's name is the trigger's event and, where an occurrence is given, the
     * event's occurrence equals it; at most once a session for each message.
     */
    private class Trigger implements TriggerProtocol {
        private final String eventName;
        private final int occurrence;

        Trigger(JSONObject json) throws JSONException {
            eventName = json.getString("event");
            // An absent occurrence becomes 0, which lets any occurrence match. With occurrence 3,
            // the trigger fires only when metadata.occurrence is 3.
            occurrence = json.optInt("occurrence", 0);
        }

        @Override
        public boolean getsTriggeredBy(EventProtocol event, Metadata metadata) {
            // Returning true also records the firing, so once a message has fired, every later
            // call returns false until OccurrenceTriggerCounter.reset. The count is keyed by the
            // outer message's id, so copies of a message share it.
            if (!eventName.equals(event.getName())
                    || (occurrence > 0 && metadata.occurrence != occurrence)
                    || OccurrenceTriggerCounter.firingsOf(id) > 0) {
                return false;
            }
            OccurrenceTriggerCounter.countFiring(id);
            return true;
        }

        @Override
        public String toString() {
            return "Trigger{event: '" + eventName + "', occurrence: " + occurrence + "}";
        }
    }

    /**
     * The parsed JSON is kept so that copy can rebuild from it, and so that the markup URL,
     * metadata and payload are read from it on each call.
     */
    private final JSONObject json;
    private final String id;
    private final Kind kind;
    private final int priority;
    private final Trigger trigger;
    private final List<Panel> panels = new ArrayList<>();
    private final List<Button> buttons = new ArrayList<>();
    @Nullable private EventProtocol eventThatTriggeredThisMessage;

    public InAppMessage(JSONObject json) throws JSONException {
        this.json = json;
        id = json.getString("id");
        try {
            // The kind is matched case-insensitively, so "overlay" becomes OVERLAY. An unknown
            // name is turned into a JSONException, and a missing kind or trigger also throws one.
            kind = Kind.valueOf(json.getString("kind").toUpperCase(java.util.Locale.US));
        } catch (IllegalArgumentException e) {
            throw new JSONException("Unknown message kind: " + json.getString("kind"));
        }
        priority = json.optInt("priority", 0);
        trigger = new Trigger(json.getJSONObject("trigger"));
        JSONArray panelArray = json.optJSONArray("panels");
        for (int i = 0; panelArray != null && i < panelArray.length(); i++) {
            // Every panel needs an image_url, and each panel starts with status NONE. A missing
            // panels or buttons array leaves that list empty.
            panels.add(new Panel(panelArray.getJSONObject(i).getString("image_url")));
        }
        JSONArray buttonArray = json.optJSONArray("buttons");
        for (int i = 0; buttonArray != null && i < buttonArray.length(); i++) {
            buttons.add(new Button(buttonArray.getJSONObject(i)));
        }
    }

    /**
     * A copy with panels of its own, for the cloned lists that background downloads work on.
     */
    public InAppMessage copy() {
        try {
            // Re-parsing the same JSON gives new Panel objects with status NONE, so downloads on
            // the copy set statuses without touching this message. The JSONObject itself is
            // shared.
            return new InAppMessage(json);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Map<String, Object> getMetadata() {
        // The metadata object becomes a map through its JSON text, so each call makes a new map.
        // Without metadata, an empty immutable map is returned.
        JSONObject metadata = json.optJSONObject("metadata");
        return metadata == null ? Collections.<String, Object>emptyMap() : JSONUtils.toMap(metadata.toString());
    }

    public TriggerProtocol getTrigger() {
        return trigger;
    }

    public int getPriority() {
        return priority;
    }

    public Kind getKind() {
        return kind;
    }

    @Nullable
    public Panel getPanel() {
        // Only the first panel counts as the message's panel; the result is null when there are
        // none.
        return panels.isEmpty() ? null : panels.get(0);
    }

    public List<Panel> getPanels() {
        return panels;
    }

    @Nullable
    public String getMarkupUrl() {
        return json.isNull("markup_url") ? null : json.optString("markup_url");
    }

    public List<Button> getButtons() {
        return buttons;
    }

    /**
     * The payload object's JSON text, or null when the message has none.
     */
    @Nullable
    public String getPayload() {
        JSONObject payload = json.optJSONObject("payload");
        return payload == null ? null : payload.toString();
    }

    public boolean hasAllPanelsWithImageStatusFailed() {
        for (Panel panel : panels) {
            if (panel.getImageStatus() != Panel.ImageStatus.FAILED) {
                return false;
            }
        }
        // This line is reached only when no panel has a status other than FAILED. A message with
        // no panels is not reported as all failed.
        return !panels.isEmpty();
    }

    public boolean hasAnyPanelWithImageStatusOK() {
        for (Panel panel : panels) {
            if (panel.getImageStatus() == Panel.ImageStatus.OK) {
                return true;
            }
        }
        return false;
    }

    public void setEventThatTriggeredThisMessage(EventProtocol event) {
        eventThatTriggeredThisMessage = event;
    }

    @Override
    public boolean equals(Object other) {
        // Equality and hash use only the id, so two messages with the same id but different
        // content count as one in sets and in list lookups.
        return other instanceof InAppMessage && id.equals(((InAppMessage) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "InAppMessage{id: '" + id + "', kind: " + kind + ", priority: " + priority + "}";
    }
}
