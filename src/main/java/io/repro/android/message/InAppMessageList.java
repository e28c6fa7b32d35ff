/*
 * The messages of the current list that were not shown yet, and the ids of those shown with the
 * time they were shown. The shown ids are archived in the app's private preferences while
 * archiving is enabled, so a message shown once stays out of later lists.
 */
package io.repro.android.message;

import android.content.Context;
import android.content.SharedPreferences;

import io.repro.android.L;
import io.repro.android.message.model.InAppMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppMessageList {
    private static final String PREFERENCES = "io.repro.in_app_messages";
    private static final String KEY_SHOWN = "shown";

    private List<InAppMessage> unseenMessages = new ArrayList<>();
    private final Map<String, Long> shownMessages = new HashMap<>();
    private boolean archivePropertiesEnabled = false;

    public List<InAppMessage> getAvailableMessages() {
        return new ArrayList<>(unseenMessages);
    }

    /**
     * Replaces the unseen messages with those of the list that were not shown; an element that
     * can't be read is skipped.
     */
    public void refreshUnseenMessages(JSONArray rawMessages, Context context) {
        List<InAppMessage> messages = new ArrayList<>();
        for (int i = 0; i < rawMessages.length(); i++) {
            try {
                InAppMessage message = new InAppMessage(rawMessages.getJSONObject(i));
                if (!shownMessages.containsKey(message.getId())) {
                    messages.add(message);
                }
            } catch (JSONException e) {
                L.Error("Skipping in-app message that can't be read: %s", e);
            }
        }
        unseenMessages = messages;
    }

    public void markMessageShown(InAppMessage message) {
        shownMessages.put(message.getId(), System.currentTimeMillis());
    }

    public void removeUnseenMessageById(String messageId) {
        for (Iterator<InAppMessage> it = unseenMessages.iterator(); it.hasNext(); ) {
            if (it.next().getId().equals(messageId)) {
                it.remove();
            }
        }
    }

    public List<InAppMessage> getClonedUnseenMessages() {
        List<InAppMessage> clones = new ArrayList<>();
        for (InAppMessage message : unseenMessages) {
            clones.add(message.copy());
        }
        return clones;
    }

    public void clear() {
        unseenMessages = new ArrayList<>();
        shownMessages.clear();
    }

    public void setArchivePropertiesEnabled(boolean enabled) {
        archivePropertiesEnabled = enabled;
    }

    public void unarchiveProperties(Context context) {
        String archived = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_SHOWN, "{}");
        try {
            JSONObject shown = new JSONObject(archived);
            for (Iterator<String> ids = shown.keys(); ids.hasNext(); ) {
                String id = ids.next();
                shownMessages.put(id, shown.getLong(id));
            }
        } catch (JSONException e) {
            L.Error("Can't read the archived in-app message properties: %s", e);
        }
    }

    /**
     * Writes only while enabled: at once when justExpired, else in the background.
     */
    public void archiveProperties(boolean justExpired, Context context) {
        if (!archivePropertiesEnabled) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_SHOWN, new JSONObject(shownMessages).toString());
        if (justExpired) {
            editor.commit();
        } else {
            editor.apply();
        }
    }
}
