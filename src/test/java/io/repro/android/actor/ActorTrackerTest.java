/*
 * Drives the tracker from Stage through its event life cycle against the local server. Events
 * tracked after a session start wait in memory until sessionDidConfigure. They are then written to
 * per-session recovery files, uploaded together as one chunk, and their files are removed.
 * Separate tests cover the deep-link flag of TrackerConfiguration, invalid events rejected with a
 * logged reason, a failed upload that keeps its recovery files, recovery metadata writes and
 * giving recovery up, and the effects of ending a session, of deleting with blocking, and of
 * unblocking.
 */
package io.repro.android.actor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.repro.android.ReproTestSupport;
import io.repro.android.StandardEventBundler;
import io.repro.android.Static;
import io.repro.android.actor.util.Configuration;
import io.repro.android.actor.util.RecoveryMetadata;
import io.repro.android.actor.util.SessionToken;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ActorTrackerTest {
    @Rule
    public ReproTestSupport repro = new ReproTestSupport();

    private final ActorTrackerInterface tracker = Stage.stage().tracker();

    /**
     * Each session gets a subfolder of this directory that holds its recovery files.
     */
    private File recoveryRoot() {
        return Static.directorySessionRecovery(repro.application);
    }

    private List<File> recoveryFiles() {
        List<File> files = new ArrayList<>();
        File[] sessions = recoveryRoot().listFiles();
        // listFiles returns null when the directory does not exist, which counts here as no
        // sessions.
        for (File session : sessions == null ? new File[0] : sessions) {
            files.addAll(Arrays.asList(session.listFiles()));
        }
        return files;
    }

    /**
     * Matches a substring of each message under the "Repro" tag, so assertions can name just the
     * start of a longer message.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Repro")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void eventsWaitUntilConfiguredThenReplayAndUploadAtOnce() throws Exception {
        tracker.trackSessionStart(new SessionToken(false));
        // The name "  purchase " is uploaded trimmed, as "purchase".
        tracker.trackCustomEvent("  purchase ", Collections.<String, Object>singletonMap("price", 3));
        // Tracked before configuration, this deep link is dropped when the replay uses
        // TrackerConfiguration(false).
        tracker.trackReceivedDeeplinkUrlEvent("opened_from_link", null);
        tracker.trackPushNotificationWithId("push-1");
        // The explicit Date(1000) becomes the uploaded event's time of 1000 and is checked at
        // index 3.
        tracker.trackPushNotificationWithId("push-2", new Date(1000));
        tracker.trackStandardEvent(new StandardEventBundler.StandardEventBundle("Purchase", null, null));
        tracker.trackInternalEventSetUserProfileForKey("age", "int", 30);
        tracker.trackInternalEventSetIfAbsentUserProfileForKey("city", "string", "Kyoto");
        tracker.trackInternalEventIncrementUserProfileForKey("points", "int", 5, 15);
        tracker.trackInternalEventDecrementUserProfileForKey("points", "int", 2, 13);
        tracker.trackInternalEventDeleteUserProfileForKey("city");
        tracker.trackInternalSubscribeEmailChannel(42);
        tracker.trackInternalUnsubscribeEmailChannel(42);
        tracker.trackInternalEventLinkLineId("line-user", "line-channel");
        tracker.trackInternalEventUnlinkLineId("line-user", "line-channel");
        tracker.trackInternalEventFirstLaunch();
        tracker.trackInternalEventGetRemoteConfigWithProperties(null);
        // Before configuration nothing reaches the server and nothing is on disk; the events exist
        // only in memory.
        assertTrue(repro.chunks().isEmpty());
        // buffered events are on disk only after the replay
        assertEquals(0, recoveryFiles().size());

        // Configuring replays the buffer: the 16 accepted events arrive in one chunk, in the order
        // they were tracked.
        tracker.sessionDidConfigure(new Configuration.TrackerConfiguration(false));
        List<JSONObject> chunks = repro.chunks();
        assertEquals(1, chunks.size());
        JSONArray events = chunks.get(0).getJSONArray("events");
        List<String> names = repro.uploadedEventNames();
        // the pre-configuration deep link is filtered out
        assertEquals(Arrays.asList("___session_start", "purchase", "___opened_push_notification",
                "___opened_push_notification", "Purchase", "___update_user_profile", "___update_user_profile",
                "___update_user_profile", "___update_user_profile", "___update_user_profile",
                "___subscribe_email_channel", "___unsubscribe_email_channel", "___link_line_id",
                "___unlink_line_id", "___first_launch", "___remote_config_activated"), names);
        // Indexes follow the list above: 3 is push-2, 6 is the set-if-absent for city, 8 is the
        // decrement and 11 is the unsubscribe.
        assertEquals(1000, events.getJSONObject(3).getLong("time"));
        assertEquals("push-2", events.getJSONObject(3).getJSONObject("properties").getString("repro"));
        assertEquals("set_if_absent", events.getJSONObject(6).getJSONObject("properties").getString("update_command"));
        // The decrement carries the value computed on the client, 13, rather than the step of 2.
        assertEquals(13, events.getJSONObject(8).getJSONObject("properties").getInt("client_computed_value"));
        // The channel id was passed as the int 42 but is uploaded as the string "42".
        assertEquals("42", events.getJSONObject(11).getJSONObject("properties").getString("channel_id"));
        assertFalse(chunks.get(0).getString("device_id").isEmpty());
        assertTrue(logged("Tracked (PreConfig)"));
        // uploaded: their recovery files went
        assertEquals(0, recoveryFiles().size());

        // Once configured, a new event is uploaded at once as its own chunk, the second one here.
        tracker.trackCustomEvent("after_configure", null);
        assertEquals(2, repro.chunks().size());
        assertEquals("after_configure", repro.chunks().get(1).getJSONArray("events").getJSONObject(0).getString("name"));
    }

    @Test
    public void deepLinkEventIsReplayedWhenTheConfigurationAllowsIt() throws Exception {
        tracker.trackSessionStart(new SessionToken(false));
        tracker.trackReceivedDeeplinkUrlEvent("opened_from_link", null);
        // With true, the buffered deep link survives the replay and is uploaded under the name it
        // was given.
        tracker.sessionDidConfigure(new Configuration.TrackerConfiguration(true));
        assertEquals(Arrays.asList("___session_start", "opened_from_link"), repro.uploadedEventNames());
    }

    @Test
    public void invalidEventsAreDroppedWithTheirReason() throws Exception {
        tracker.trackSessionStart(new SessionToken(false));
        tracker.sessionDidConfigure(new Configuration.TrackerConfiguration(true));
        // The events rejected here have a name starting with "___", a list property value, a name
        // that is only spaces, an empty standard event name and an empty property key. None of
        // them is uploaded, and four of the reasons are checked in the log.
        tracker.trackCustomEvent("___internal", null);
        tracker.trackCustomEvent("bad_value", Collections.<String, Object>singletonMap("list", Arrays.asList(1, 2)));
        tracker.trackCustomEvent("   ", null);
        tracker.trackStandardEvent(new StandardEventBundler.StandardEventBundle("", null, null));
        tracker.trackReceivedDeeplinkUrlEvent("link", Collections.<String, Object>singletonMap("", "x"));
        assertEquals(Collections.singletonList("___session_start"), repro.uploadedEventNames());
        assertTrue(logged("Didn't track custom event '___internal'"));
        assertTrue(logged("Didn't track custom event 'bad_value'. Reason: Event property 'list' has an unsupported value type"));
        assertTrue(logged("Didn't track standard event"));
        assertTrue(logged("Didn't track deeplink event 'link'"));
    }

    @Test
    public void failedUploadLeavesTheRecoveryFiles() throws Exception {
        tracker.trackSessionStart(new SessionToken(false));
        // Points uploads at port 1 on the loopback address, where nothing is expected to listen,
        // so each chunk upload fails.
        Static.setApiBaseUrl("http://127.0.0.1:1");
        tracker.sessionDidConfigure(new Configuration.TrackerConfiguration(false));
        tracker.trackCustomEvent("offline", null);
        ReproTestSupport.settle();
        // After the failures, two recovery files remain on disk.
        assertEquals(2, recoveryFiles().size());
        assertTrue(logged("Chunk upload of 1 events failed"));
    }

    @Test
    public void sessionRecoveryFilesAndGivingUp() throws Exception {
        tracker.trackSessionStart(new SessionToken(false));
        File[] sessions = recoveryRoot().listFiles();
        assertEquals(1, sessions.length);
        File session = sessions[0];
        assertTrue(session.getName().startsWith("session_"));

        // The server clock offset of 1500 and the compression flag go to the metadata file, and
        // are read back below through RecoveryMetadata.
        tracker.prepareSessionRecoveryMetadataWith(1500, true);
        // The chunk context is stored in a separate context file in the same session folder.
        tracker.setRecoveryChunkContext(new JSONObject().put("app_version", "1.2"));
        RecoveryMetadata metadata = new RecoveryMetadata(new JSONObject(new String(Files.readAllBytes(
                new File(session, Static.fileName_RecoveryMetadata()).toPath()))));
        assertEquals(1500, metadata.getServerClockOffset());
        assertTrue(metadata.shouldCompressRecoveredChunk());
        assertTrue(new File(session, Static.fileName_RecoveryContext()).exists());

        // a failed write gives recovery up, tracking goes on
        File metadataFile = new File(session, Static.fileName_RecoveryMetadata());
        metadataFile.delete();
        // A directory in the metadata file's place makes the next metadata write fail. The tracker
        // then deletes the whole session folder but keeps tracking and uploading without recovery
        // files.
        assertTrue(metadataFile.mkdir());
        tracker.prepareSessionRecoveryMetadataWith(0, false);
        assertFalse(session.exists());
        tracker.sessionDidConfigure(new Configuration.TrackerConfiguration(false));
        tracker.trackCustomEvent("still_tracked", null);
        assertEquals(Arrays.asList("___session_start", "still_tracked"), repro.uploadedEventNames());
        assertEquals(0, recoveryFiles().size());
    }

    @Test
    public void sessionEndEndsTheCycleAndLaterEventsWaitAgain() throws Exception {
        tracker.trackSessionStart(new SessionToken(false));
        tracker.sessionDidConfigure(new Configuration.TrackerConfiguration(false));
        // The session end is uploaded at once because the session is configured; the event after
        // it waits for the next configuration.
        tracker.trackSessionEnd();
        tracker.trackCustomEvent("between_sessions", null);
        assertEquals(Arrays.asList("___session_start", "___session_end"), repro.uploadedEventNames());
        tracker.sessionDidConfigure(new Configuration.TrackerConfiguration(false));
        // The second configuration replays the waiting event as the third upload.
        assertEquals("between_sessions", repro.uploadedEventNames().get(2));
    }

    @Test
    public void deleteBlocksEverythingUntilUnblocked() throws Exception {
        tracker.trackSessionStart(new SessionToken(false));
        File session = recoveryRoot().listFiles()[0];
        // With true, the session folder is deleted and tracking is blocked. Neither the buffered
        // session start nor the events tracked before or after configuring are ever uploaded.
        tracker.deleteRecoveryDataAndBlockIncomingEvents(true);
        assertFalse(session.exists());
        tracker.trackCustomEvent("blocked", null);
        tracker.sessionDidConfigure(new Configuration.TrackerConfiguration(false));
        tracker.trackCustomEvent("blocked_too", null);
        assertEquals(Collections.emptyList(), repro.uploadedEventNames());

        tracker.unblockTracking();
        // After unblocking, the delete with false clears again without blocking; only the event
        // tracked after it is uploaded, and nothing from before the block comes back.
        tracker.deleteRecoveryDataAndBlockIncomingEvents(false);
        tracker.trackCustomEvent("buffered", null);
        tracker.sessionDidConfigure(new Configuration.TrackerConfiguration(false));
        assertEquals(Collections.singletonList("buffered"), repro.uploadedEventNames());
    }
}
