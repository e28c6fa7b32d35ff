/*
 * Tests InAppMessageList: which raw entries become available messages, how shown ids are archived
 * under key shown in the io.repro.in_app_messages preferences and kept out of later lists, and
 * that cloned unseen messages are equal to the originals but distinct objects.
 */
package io.repro.android.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import io.repro.android.message.model.InAppMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InAppMessageListTest {
    /**
     * Three entries sharing one trigger, with kinds banner, popup and overlay; the test expects
     * two available messages, so the popup entry is dropped.
     */
    private static JSONArray rawList() throws Exception {
        JSONObject trigger = new JSONObject().put("event", "e");
        return new JSONArray()
                .put(new JSONObject().put("id", "a").put("kind", "banner").put("trigger", trigger))
                .put(new JSONObject().put("id", "bad").put("kind", "popup").put("trigger", trigger))
                .put(new JSONObject().put("id", "b").put("kind", "overlay").put("trigger", trigger));
    }

    @Test
    public void shownMessagesAreArchivedOnlyWhileEnabledAndStayOutOfLaterLists() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        InAppMessageList list = new InAppMessageList();
        list.refreshUnseenMessages(rawList(), context);
        assertEquals(2, list.getAvailableMessages().size());

        InAppMessage shown = list.getAvailableMessages().get(0);
        list.markMessageShown(shown);
        // Archiving before setArchivePropertiesEnabled(true) writes nothing, which the contains
        // check confirms; only the second call, after enabling, stores the shown id.
        list.archiveProperties(true, context);
        assertFalse(context.getSharedPreferences("io.repro.in_app_messages", Context.MODE_PRIVATE).contains("shown"));
        list.setArchivePropertiesEnabled(true);
        list.archiveProperties(false, context);

        // A new list restores the archive before refreshing, so the shown message a is left out
        // and only b remains.
        InAppMessageList later = new InAppMessageList();
        later.unarchiveProperties(context);
        later.refreshUnseenMessages(rawList(), context);
        assertEquals(1, later.getAvailableMessages().size());
        assertEquals("b", later.getAvailableMessages().get(0).getId());

        InAppMessage clone = later.getClonedUnseenMessages().get(0);
        // The clone must be equal to the available message and still a different object.
        assertTrue(clone.equals(later.getAvailableMessages().get(0)) && clone != later.getAvailableMessages().get(0));
        later.removeUnseenMessageById("b");
        assertTrue(later.getAvailableMessages().isEmpty());
    }
}
