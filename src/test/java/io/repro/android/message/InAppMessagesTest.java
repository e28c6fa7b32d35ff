/*
 * Robolectric tests of in-app message campaigns: a list of messages is served as
 * message_list.json, a session is started and configured so the in-app actor loads it, then
 * tracked events trigger messages whose views are searched under the activity content view.
 * Assertions check the uploaded presented, tapped and dismissed events, the archive in shared
 * preferences, priority and occurrence rules, which lists are ignored, and how a shown message
 * follows the front activity. Most tests call startSession after resuming an activity; the ones
 * that change that order check waiting for an activity or events held before loading.
 */
package io.repro.android.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import io.repro.android.ReproTestSupport;
import io.repro.android.actor.ActorInAppMsgInterface;
import io.repro.android.actor.ActorTrackerInterface;
import io.repro.android.actor.Stage;
import io.repro.android.actor.util.Configuration;
import io.repro.android.actor.util.SessionToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InAppMessagesTest {
    /**
     * A trigger name these tests expect to fire once campaigns load and an activity is available,
     * with no event tracked by the test.
     */
    private static final String BOOT_EVENT = "___show_in_app_message_after_configure";

    @Rule
    public ReproTestSupport repro = new ReproTestSupport();

    private final ActorTrackerInterface tracker = Stage.stage().tracker();
    private final ActorInAppMsgInterface inAppMsg = Stage.stage().inAppMsg();
    /**
     * Token of the current session; lists sent with another token are expected to be ignored.
     */
    private SessionToken token;

    @Before
    public void serveImages() throws Exception {
        repro.serveImage("banner.png");
        repro.serve("overlay.html", "<html><body>Sale</body></html>");
    }

    /**
     * The metadata campaign value c-id is how tests tell which message was presented; the payload
     * is expected to come back as the presented event's properties.
     */
    private JSONObject banner(String id, String event, int priority) throws Exception {
        return new JSONObject()
                .put("id", id).put("kind", "banner").put("priority", priority)
                .put("trigger", new JSONObject().put("event", event))
                .put("panels", new JSONArray().put(new JSONObject().put("image_url", repro.url("banner.png"))))
                .put("buttons", new JSONArray().put(new JSONObject().put("id", "ok").put("label", "Open")
                        .put("cta_event", "tapped_ok").put("url", "https://shop.example.test/sale")))
                .put("payload", new JSONObject().put("coupon", "SPRING"))
                .put("metadata", new JSONObject().put("campaign", "c-" + id));
    }

    /**
     * Serving again replaces the file, so a later fetch gets the new list.
     */
    private void serveList(JSONObject... messages) throws Exception {
        repro.serve("message_list.json", new JSONArray(Arrays.asList(messages)).toString());
    }

    /**
     * Positional arguments are 60_000, the API token, false, refetchable and deepLinks;
     * refetchableListIsFetchedAgainPeriodically idles the same 60_000 ms to see a second fetch.
     */
    private Configuration.InAppMsgActorConfiguration config(boolean refetchable, boolean deepLinks) {
        return new Configuration.InAppMsgActorConfiguration(60_000, "api-token", false, refetchable, deepLinks);
    }

    /**
     * Order matters: the tracker starts the session, the in-app actor gets the same token, the
     * tracker is configured with the deep-link flag taken from the configuration, and only then do
     * campaigns load. The final settle lets the list download and any boot message run.
     */
    private void startSession(Configuration.InAppMsgActorConfiguration configuration) {
        token = new SessionToken(false);
        tracker.trackSessionStart(token);
        inAppMsg.notifyAboutSessionStartWithToken(token);
        tracker.sessionDidConfigure(new Configuration.TrackerConfiguration(configuration.getEnableTrackingOfPreConfigurationDeeplinkEvents()));
        inAppMsg.startLoadingCampaignsWith(configuration);
        ReproTestSupport.settle();
    }

    /**
     * Unlike the icon tests' helper this one only idles and does not settle.
     */
    private static Activity resumedActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReproTestSupport.idleFor(250);
        return activity;
    }

    /**
     * Depth first and including root itself; isInstance means subclasses of type also match.
     */
    private static List<View> views(View root, Class<?> type) {
        List<View> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    private static List<View> shown(Activity activity, Class<?> type) {
        return views(activity.findViewById(android.R.id.content), type);
    }

    /**
     * Returns the first event with that name in upload order across all chunks, or null if none
     * was uploaded.
     */
    private JSONObject uploaded(String name) throws Exception {
        for (JSONObject chunk : repro.chunks()) {
            JSONArray events = chunk.getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                if (events.getJSONObject(i).getString("name").equals(name)) {
                    return events.getJSONObject(i);
                }
            }
        }
        return null;
    }

    private int count(String name) throws Exception {
        int count = 0;
        for (String uploaded : repro.uploadedEventNames()) {
            count += uploaded.equals(name) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void triggeredBannerIsShownTrackedArchivedAndDismissedByItsButton() throws Exception {
        serveList(banner("m1", "purchase", 1));
        Activity activity = resumedActivity();
        startSession(config(false, false));

        // The purchase event is expected to show the banner image, upload a presented event
        // carrying the payload as properties and the metadata, and add m1 to the archived shown
        // list.
        ReproTestSupport.track("purchase");
        assertEquals(1, shown(activity, ImageView.class).size());
        Button button = (Button) shown(activity, Button.class).get(0);
        assertEquals("Open", button.getText().toString());
        JSONObject presented = uploaded("___in_app_message_presented");
        assertEquals("SPRING", presented.getJSONObject("properties").getString("coupon"));
        assertEquals("c-m1", presented.getJSONObject("metadata").getString("campaign"));
        assertTrue(activity.getSharedPreferences("io.repro.in_app_messages", Context.MODE_PRIVATE)
                .getString("shown", "").contains("m1"));

        // The click is expected to remove the banner, track the button's cta_event with
        // in_app_message_id, track a dismissal naming the clicked button and start an activity for
        // the button URL.
        button.performClick();
        ReproTestSupport.settle();
        assertEquals(0, shown(activity, Button.class).size());
        assertEquals("m1", uploaded("tapped_ok").getJSONObject("properties").getString("in_app_message_id"));
        assertEquals("ok", uploaded("___in_app_message_dismissed").getJSONObject("properties").getString("clicked_button_id"));
        Intent opened = shadowOf(repro.application).getNextStartedActivity();
        assertEquals("https://shop.example.test/sale", opened.getDataString());

        // shown once: the same event does not bring it back, in this session or the next (whose list
        // the still-configured actor ignores)
        tracker.trackCustomEvent("purchase", null);
        startSession(config(false, false));
        ReproTestSupport.track("purchase");
        assertEquals(0, shown(activity, Button.class).size());
        assertEquals(1, count("___in_app_message_presented"));
    }

    @Test
    public void overlayShowsItsMarkupAndButtonsWithoutLabelShowTheirId() throws Exception {
        JSONObject overlay = new JSONObject().put("id", "o1").put("kind", "overlay")
                .put("trigger", new JSONObject().put("event", "open_cart"))
                .put("markup_url", repro.url("overlay.html"))
                .put("buttons", new JSONArray().put(new JSONObject().put("id", "close").put("label", JSONObject.NULL)));
        serveList(overlay);
        Activity activity = resumedActivity();
        startSession(config(false, false));
        ReproTestSupport.track("open_cart");

        WebView web = (WebView) shown(activity, WebView.class).get(0);
        // The markup is loaded with loadDataWithBaseURL, so its text is read back from the shadow.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Sale"));
        Button close = (Button) shown(activity, Button.class).get(0);
        // A button whose label is JSON null shows its id instead.
        assertEquals("close", close.getText().toString());
        // no payload: presented with no properties
        assertTrue(uploaded("___in_app_message_presented").isNull("properties"));
        close.performClick();
        ReproTestSupport.settle();
        assertEquals("close", uploaded("___in_app_message_dismissed").getJSONObject("properties").getString("clicked_button_id"));
        // The close button has no cta_event, so no event is tracked under its id.
        assertNull(uploaded("close"));
    }

    @Test
    public void highestPriorityWinsAndTiesKeepListOrder() throws Exception {
        // Priorities 2, 5 and 5: first5 wins over low by priority and over second5 by list order,
        // and only one banner is shown.
        serveList(banner("low", "purchase", 2), banner("first5", "purchase", 5), banner("second5", "purchase", 5));
        Activity activity = resumedActivity();
        startSession(config(false, false));
        ReproTestSupport.track("purchase");
        assertEquals("c-first5", uploaded("___in_app_message_presented").getJSONObject("metadata").getString("campaign"));
        assertEquals(1, shown(activity, ImageView.class).size());
    }

    @Test
    public void occurrenceTriggerFiresOnlyOnItsCount() throws Exception {
        // With occurrence set to 2, the first view event shows nothing and the second shows the
        // banner.
        serveList(banner("third", "view", 1).put("trigger", new JSONObject().put("event", "view").put("occurrence", 2)));
        Activity activity = resumedActivity();
        startSession(config(false, false));
        ReproTestSupport.track("view");
        assertEquals(0, shown(activity, ImageView.class).size());
        ReproTestSupport.track("view");
        assertEquals(1, shown(activity, ImageView.class).size());
    }

    @Test
    public void bannerWhoseImageCantBeHadIsDropped() throws Exception {
        // The broken banner has the highest priority, so it is picked first and its image download
        // fails.
        JSONObject broken = banner("broken", "purchase", 9);
        broken.getJSONArray("panels").getJSONObject(0).put("image_url", repro.url("missing.png"));
        serveList(broken, banner("fine", "purchase", 1));
        Activity activity = resumedActivity();
        startSession(config(false, false));
        ReproTestSupport.track("purchase");
        assertEquals(0, shown(activity, ImageView.class).size());
        // the broken one left the unseen list; the next event can only find the other (already
        // fired this session), so nothing shows
        ReproTestSupport.track("purchase");
        assertEquals(0, shown(activity, ImageView.class).size());
        assertEquals(0, count("___in_app_message_presented"));
    }

    @Test
    public void messageWaitsForAnActivityAndBootEventTriggersAtOnce() throws Exception {
        serveList(banner("welcome", BOOT_EVENT, 1));
        // No activity exists yet, so nothing is presented until one resumes and work settles.
        startSession(config(false, false));
        assertEquals(0, count("___in_app_message_presented"));
        Activity activity = resumedActivity();
        ReproTestSupport.settle();
        assertEquals(1, shown(activity, ImageView.class).size());
        assertEquals(1, count("___in_app_message_presented"));
    }

    @Test
    public void storedDeepLinkReplacesTheBootEventWhenAllowed() throws Exception {
        serveList(banner("promo", "promo_link", 1), banner("welcome", BOOT_EVENT, 1));
        Activity activity = resumedActivity();
        // Written out in full so a deep link event can be tracked after configuration and before
        // campaigns load; with the tracker flag and deepLinks both true, promo is shown instead of
        // welcome.
        token = new SessionToken(false);
        tracker.trackSessionStart(token);
        inAppMsg.notifyAboutSessionStartWithToken(token);
        tracker.sessionDidConfigure(new Configuration.TrackerConfiguration(true));
        tracker.trackReceivedDeeplinkUrlEvent("promo_link", null);
        inAppMsg.startLoadingCampaignsWith(config(false, true));
        ReproTestSupport.settle();
        assertEquals("c-promo", uploaded("___in_app_message_presented").getJSONObject("metadata").getString("campaign"));
        assertEquals(1, shown(activity, ImageView.class).size());
    }

    @Test
    public void listsForAnotherSessionOrASecondInitialListAreIgnored() throws Exception {
        serveList(banner("m1", "purchase", 1));
        Activity activity = resumedActivity();
        startSession(config(false, false));
        // A second initial list for the same token and a followup for a different token are both
        // expected to be ignored, so the other event finds nothing.
        inAppMsg.receivedFirstInitialMessageList(config(false, false),
                new JSONArray().put(banner("second", "other", 1)), token);
        inAppMsg.receivedPeriodicFollowupMessageList(new JSONArray().put(banner("stale", "other", 1)), new SessionToken(false));
        ReproTestSupport.track("other");
        assertEquals(0, shown(activity, ImageView.class).size());
    }

    @Test
    public void refetchableListIsFetchedAgainPeriodically() throws Exception {
        serveList(banner("m1", "purchase", 1));
        Activity activity = resumedActivity();
        startSession(config(true, false));
        // After 60 000 ms the refetched list is expected to replace the first, so purchase no
        // longer shows m1 and later shows m2.
        serveList(banner("m2", "later", 1));
        ReproTestSupport.idleFor(60_000);
        ReproTestSupport.settle();
        ReproTestSupport.track("purchase");
        assertEquals(0, shown(activity, ImageView.class).size());
        ReproTestSupport.track("later");
        assertEquals(1, shown(activity, ImageView.class).size());
    }

    @Test
    public void failureToPresentRemovesTheMessageForTheSession() throws Exception {
        JSONObject overlay = new JSONObject().put("id", "o1").put("kind", "overlay")
                .put("trigger", new JSONObject().put("event", "open_cart"))
                .put("markup_url", repro.url("no_markup.html"));
        // no_markup.html is not served, so the overlay cannot be presented.
        serveList(overlay, banner("after", "purchase", 1));
        Activity activity = resumedActivity();
        startSession(config(false, false));
        ReproTestSupport.track("open_cart");
        assertEquals(0, shown(activity, WebView.class).size());
        // no longer on screen: another message can show
        ReproTestSupport.track("purchase");
        assertEquals(1, shown(activity, ImageView.class).size());
    }

    @Test
    public void shownMessageMovesToTheNewFrontActivityAfterTheGracePeriod() throws Exception {
        serveList(banner("m1", "purchase", 1));
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        ReproTestSupport.idleFor(250);
        startSession(config(false, false));
        ReproTestSupport.track("purchase");
        assertEquals(1, shown(first.get(), Button.class).size());

        // Two activities resume after the pause; 100 ms later the banner is still on the first,
        // and after 250 ms more only the newest has it.
        first.pause();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<Activity> third = Robolectric.buildActivity(Activity.class).setup();
        ReproTestSupport.idleFor(100);
        assertEquals(1, shown(first.get(), Button.class).size());
        ReproTestSupport.idleFor(250);
        ReproTestSupport.settle();
        // debounced: only the newest activity takes it
        assertEquals(0, shown(first.get(), Button.class).size());
        assertEquals(0, shown(second.get(), Button.class).size());
        assertEquals(1, shown(third.get(), Button.class).size());

        // the controller was registered again for the new activity, so it moves once more
        third.pause();
        ActivityController<Activity> fourth = Robolectric.buildActivity(Activity.class).setup();
        ReproTestSupport.idleFor(250);
        ReproTestSupport.settle();
        assertEquals(0, shown(third.get(), Button.class).size());
        // The click on the fourth activity still dismisses normally and uploads the dismissed
        // event.
        shown(fourth.get(), Button.class).get(0).performClick();
        ReproTestSupport.settle();
        assertNotNull(uploaded("___in_app_message_dismissed"));
        assertEquals(0, shown(fourth.get(), Button.class).size());
    }

    @Test
    public void messageMovesLateWhenItsControllerRegistersAfterTheNewActivity() throws Exception {
        serveList(banner("m1", "purchase", 1));
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        ReproTestSupport.idleFor(250);
        startSession(config(false, false));
        CountDownLatch release = new CountDownLatch(1);
        // The purchase is tracked while the background queue is held, and the activity change
        // happens before release; the banner is expected only on the second activity.
        ReproTestSupport.blockBackgroundQueueUntil(release);
        tracker.trackCustomEvent("purchase", null);
        first.pause();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        ReproTestSupport.idleFor(250);
        release.countDown();
        ReproTestSupport.settle();
        assertEquals(0, shown(first.get(), Button.class).size());
        assertEquals(1, shown(second.get(), Button.class).size());
    }

    @Test
    public void doNotPresentOverrideHoldsTheBootEventUntilReenabledOnce() throws Exception {
        serveList(banner("welcome", BOOT_EVENT, 1));
        Activity activity = resumedActivity();
        // The override is set before the session, so the boot message is held until the first
        // foreground enable, and a second enable does not present it again.
        inAppMsg.setCustomerDoNotPresentOverride();
        startSession(config(false, false));
        assertEquals(0, shown(activity, ImageView.class).size());
        inAppMsg.enableInAppMessagesOnForegroundTransition();
        ReproTestSupport.settle();
        assertEquals(1, shown(activity, ImageView.class).size());
        inAppMsg.enableInAppMessagesOnForegroundTransition();
        ReproTestSupport.settle();
        assertEquals(1, count("___in_app_message_presented"));
    }

    @Test
    public void resetTriggersAndDisableStopsTriggering() throws Exception {
        serveList(banner("m1", "purchase", 1));
        Activity activity = resumedActivity();
        startSession(config(true, false));
        // After reset and disable, neither a tracked event, a followup list for the current token
        // nor a 60 000 ms refetch leads to any presented message.
        inAppMsg.resetTriggersAndDisable();
        tracker.trackCustomEvent("purchase", null);
        inAppMsg.receivedPeriodicFollowupMessageList(new JSONArray().put(banner("late", "purchase", 1)), token);
        ReproTestSupport.idleFor(60_000);
        ReproTestSupport.settle();
        ReproTestSupport.track("purchase");
        assertEquals(0, shown(activity, ImageView.class).size());
        assertFalse(repro.uploadedEventNames().contains("___in_app_message_presented"));
    }
}
