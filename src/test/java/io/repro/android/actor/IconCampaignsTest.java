/*
 * Robolectric tests that run icon campaigns end to end: campaigns are built as JSON,
 * Base64-encoded and handed to the icon presenter, then the custom events named in their show_on
 * and hide_on lists are tracked and the test counts the IconFragment instances attached to a
 * resumed Activity. The @Before step serves two images through the ReproTestSupport rule, then
 * starts and configures a tracker session, so tracked events in every test end up in chunks the
 * rule records. Helpers build campaigns, load and settle them, find fragments and their direct
 * child views, and count uploaded event names. Clicking a fragment's ImageView child runs the
 * icon's call to action, and clicking its TextView child dismisses it.
 */
package io.repro.android.actor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.repro.android.ReproTestSupport;
import io.repro.android.UniversalLinkVolatileStorage;
import io.repro.android.actor.util.Configuration;
import io.repro.android.actor.util.SessionToken;
import io.repro.android.actor.util.UserAnnotation;
import io.repro.android.message.IconFragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
public class IconCampaignsTest {
    @Rule
    public ReproTestSupport repro = new ReproTestSupport();

    /**
     * Both fields are read when the test instance is built; load and startTracking call
     * Stage.stage() again instead, so they also reach the stage that
     * foreverBlacklistOfAUserWithoutIdOutlivesARestart builds after clearing the static.
     */
    private final ActorTrackerInterface tracker = Stage.stage().tracker();
    private final ActorIconPresenterInterface icons = Stage.stage().iconPresenter();

    @Before
    public void startTracking() throws Exception {
        // Only these two files are served, so a campaign pointing at any other name, such as
        // missing.png, gets a failed download.
        repro.serveImage("icon.png");
        repro.serveImage("icon2.png");
        // The session is started before it is configured, the same order
        // InAppMessagesTest.startSession uses.
        Stage.stage().tracker().trackSessionStart(new SessionToken(false));
        Stage.stage().tracker().sessionDidConfigure(new Configuration.TrackerConfiguration(false));
    }

    /**
     * The extras are re-parsed from their string form, so adding image_url to the copy leaves the
     * caller's object unchanged. Every campaign built here is shown on open_home and hidden on
     * checkout, which is why the tests track those two names.
     */
    private JSONObject icon(String id, String image, JSONObject panelExtras) throws Exception {
        JSONObject panel = new JSONObject(panelExtras.toString()).put("image_url", repro.url(image));
        return new JSONObject().put("id", id).put("panel", panel)
                .put("show_on", new JSONArray().put("open_home"))
                .put("hide_on", new JSONArray().put("checkout"));
    }

    /**
     * The default campaign uses icon.png and sets a tap event and a plain https URL for the call
     * to action.
     */
    private JSONObject icon(String id) throws Exception {
        return icon(id, "icon.png", new JSONObject().put("cta_event", "icon_tap").put("cta_url", "https://shop.example.test/icon"));
    }

    /**
     * The campaigns are wrapped in one JSON array, UTF-8 encoded and Base64-encoded with NO_WRAP
     * so the string has no line breaks, then the test settles so loading has finished before any
     * assertion.
     */
    private void load(JSONObject... campaigns) {
        String json = new JSONArray(Arrays.asList(campaigns)).toString();
        Stage.stage().iconPresenter().loadIconDataSetsFromRawString(Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        ReproTestSupport.settle();
    }

    /**
     * setup() takes the activity through create, start and resume. The 250 ms idle and the settle
     * let delayed work posted around the resume run before the caller looks for fragments.
     */
    private static ActivityController<Activity> resumed() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        ReproTestSupport.idleFor(250);
        ReproTestSupport.settle();
        return controller;
    }

    /**
     * Fragments are kept in the fragment manager's order, and the tests' get(0) depends on that
     * order.
     */
    private static List<IconFragment> iconFragments(Activity activity) {
        List<IconFragment> found = new ArrayList<>();
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof IconFragment) {
                found.add((IconFragment) fragment);
            }
        }
        return found;
    }

    /**
     * The check is on the exact class, so a subclass of the requested type does not match. Returns
     * null when no direct child matches, and a performClick on that result would throw.
     */
    private static View child(IconFragment fragment, Class<?> type) {
        ViewGroup layout = (ViewGroup) fragment.getView();
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i).getClass() == type) {
                return layout.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Returns 0 when the name was never uploaded.
     */
    private int uploadedCount(String name) throws Exception {
        return Collections.frequency(repro.uploadedEventNames(), name);
    }

    @Test
    public void queuedEventPresentsTheIconAndATapTracksOpensAndDismisses() throws Exception {
        Activity activity = resumed().get();
        // Event collection starts before any campaign exists, so the open_home tracked next has no
        // icon to show yet; the test expects it to present i1 once the load arrives.
        icons.startCollectingEvents();
        ReproTestSupport.track("open_home");
        assertEquals(0, iconFragments(activity).size());
        load(icon("i1"));
        IconFragment fragment = iconFragments(activity).get(0);
        assertEquals("i1", fragment.iconId());

        child(fragment, ImageView.class).performClick();
        ReproTestSupport.settle();
        JSONObject tap = null;
        // Only the first event of each chunk is checked, and a later icon_tap chunk replaces an
        // earlier one, so tap ends up as the last such event.
        for (JSONObject chunk : repro.chunks()) {
            JSONObject event = chunk.getJSONArray("events").getJSONObject(0);
            tap = event.getString("name").equals("icon_tap") ? event : tap;
        }
        assertEquals("i1", tap.getJSONObject("properties").getString("icon_message_id"));
        // The tap is expected to track cta_event with the campaign id as icon_message_id, start an
        // activity for cta_url and remove the fragment.
        assertEquals("https://shop.example.test/icon", shadowOf(repro.application).getNextStartedActivity().getDataString());
        assertEquals(0, iconFragments(activity).size());
        // dismissed back to Idle: the show event presents it again
        ReproTestSupport.track("open_home");
        assertEquals(1, iconFragments(activity).size());
    }

    @Test
    public void badCampaignsGiveNoneOrAreSkipped() throws Exception {
        Activity activity = resumed().get();
        // A string that is not Base64 is expected to give no icons at all.
        icons.loadIconDataSetsFromRawString("%%% not base64 %%%");
        ReproTestSupport.track("open_home");
        assertEquals(0, iconFragments(activity).size());
        // The campaign without a panel is skipped, while the valid one in the same load is still
        // shown.
        load(new JSONObject().put("id", "no_panel"), icon("good"));
        ReproTestSupport.track("open_home");
        assertEquals(Collections.singletonList("good"), Collections.singletonList(iconFragments(activity).get(0).iconId()));
    }

    @Test
    public void reloadKeepsPresentingIconsAndHideEventDismisses() throws Exception {
        Activity activity = resumed().get();
        load(icon("a"));
        ReproTestSupport.track("open_home");
        IconFragment first = iconFragments(activity).get(0);
        // The reload changes a's image and adds b; assertSame expects a's fragment to be kept
        // rather than rebuilt, with b's fragment added after it.
        load(icon("a", "icon2.png", new JSONObject()), icon("b"));
        ReproTestSupport.track("open_home");
        assertEquals(2, iconFragments(activity).size());
        assertSame(first, iconFragments(activity).get(0));

        ReproTestSupport.track("checkout");
        assertEquals(0, iconFragments(activity).size());
    }

    /**
     * Deletes every file under the io.repro.images cache directory, so the next presentation has
     * to download its image again.
     */
    private static void clearImageCache(Activity activity) {
        for (File cached : new File(activity.getCacheDir(), "io.repro.images").listFiles()) {
            cached.delete();
        }
    }

    @Test
    public void downloadRacesTheTimeoutAndAFailedDownloadDropsTheIcon() throws Exception {
        Activity activity = resumed().get();
        // missing.png is not served, so the download fails; the test expects no icon on the first
        // open_home or after a checkout and a second open_home.
        load(icon("missing", "missing.png", new JSONObject()));
        ReproTestSupport.track("open_home");
        ReproTestSupport.track("checkout");
        ReproTestSupport.track("open_home");
        assertEquals(0, iconFragments(activity).size());

        load(icon("slow"));
        clearImageCache(activity);
        // While the latch holds the background queue, the event is tracked through the tracker
        // rather than ReproTestSupport.track and the scheduler idles 3000 ms. The test then
        // expects slow never to appear, not after release and not after another checkout and
        // open_home.
        CountDownLatch release = new CountDownLatch(1);
        ReproTestSupport.blockBackgroundQueueUntil(release);
        tracker.trackCustomEvent("open_home", null);
        ReproTestSupport.idleFor(3000);
        release.countDown();
        ReproTestSupport.settle();
        assertEquals(0, iconFragments(activity).size());
        ReproTestSupport.track("checkout");
        ReproTestSupport.track("open_home");
        assertEquals(0, iconFragments(activity).size());

        // With nothing blocking the queue, a fresh download finishes in time and fast is shown.
        load(icon("fast"));
        clearImageCache(activity);
        ReproTestSupport.track("open_home");
        assertEquals("fast", iconFragments(activity).get(0).iconId());
    }

    @Test
    public void iconWaitsForAnActivityThenMovesToTheNewFrontOne() throws Exception {
        // The icon is triggered before any activity exists and is expected to attach to the first
        // one that resumes.
        load(icon("i1"));
        ReproTestSupport.track("open_home");
        ActivityController<Activity> first = resumed();
        assertEquals(1, iconFragments(first.get()).size());

        // Pausing the first activity and resuming a second is expected to take the fragment off
        // the first and put it on the second.
        first.pause();
        ActivityController<Activity> second = resumed();
        assertEquals(0, iconFragments(first.get()).size());
        assertEquals(1, iconFragments(second.get()).size());
    }

    @Test
    public void blacklistForSessionAndForeverPerUser() throws Exception {
        Activity activity = resumed().get();
        // Each blacklist entry here is made under user-a; once is blacklisted for the session,
        // never for good.
        UserAnnotation.processUnsafeUserProvidedUserAnnotation("user-a");
        JSONObject once = icon("once", "icon.png", new JSONObject().put("blacklist", "session"));
        JSONObject never = icon("never", "icon2.png", new JSONObject().put("blacklist", "forever"));
        load(once, never);
        ReproTestSupport.track("open_home");
        for (IconFragment fragment : iconFragments(activity)) {
            // Both icons are dismissed through their TextView child, which records the blacklist
            // entries; the checkout and open_home that follow show neither.
            child(fragment, TextView.class).performClick();
        }
        ReproTestSupport.settle();
        ReproTestSupport.track("checkout");
        ReproTestSupport.track("open_home");
        assertEquals(0, iconFragments(activity).size());

        // another user has no blacklist; a new campaign load ends the session-once list
        UserAnnotation.processUnsafeUserProvidedUserAnnotation("user-b");
        load(once, never);
        ReproTestSupport.track("open_home");
        assertEquals(2, iconFragments(activity).size());
        ReproTestSupport.track("checkout");

        // back to the first user: its forever entry is read again from storage
        UserAnnotation.processUnsafeUserProvidedUserAnnotation("user-a");
        ReproTestSupport.track("open_home");
        assertEquals(1, iconFragments(activity).size());
        assertEquals("once", iconFragments(activity).get(0).iconId());
    }

    @Test
    public void foreverBlacklistOfAUserWithoutIdOutlivesARestart() throws Exception {
        Activity activity = resumed().get();
        // No user id is set in this test, so the forever entry belongs to the user without an id.
        JSONObject never = icon("never", "icon.png", new JSONObject().put("blacklist", "forever"));
        load(never);
        ReproTestSupport.track("open_home");
        child(iconFragments(activity).get(0), TextView.class).performClick();
        ReproTestSupport.settle();

        // a new process: a new stage debuts its actors and injects the application again
        ReproTestSupport.setStatic(Stage.class, "stage", null);
        Stage.stage().setup(repro.application);
        // startTracking is reused because it calls Stage.stage() directly and so reaches the new
        // stage.
        startTracking();
        load(never);
        Activity later = resumed().get();
        ReproTestSupport.track("open_home");
        assertEquals(0, iconFragments(later).size());
    }

    @Test
    public void persistentIconStaysAfterAPrimaryPressAndUniversalLinksGoToTheCallback() throws Exception {
        Activity activity = resumed().get();
        List<Uri> opened = new ArrayList<>();
        // The pattern escapes its dots, so it only matches URLs under app.example.test.
        UniversalLinkVolatileStorage.getInstance().setUniversalLinkUrlPatterns(Collections.singletonList("https://app\\.example\\.test/.*"));
        UniversalLinkVolatileStorage.getInstance().setOpenUrlCallback(opened::add);
        // cta_event is JSON null and cta_url matches the universal-link pattern; persistent is
        // true.
        load(icon("keep", "icon.png", new JSONObject().put("persistent", true).put("cta_event", JSONObject.NULL).put("cta_url", "https://app.example.test/home")));
        ReproTestSupport.track("open_home");
        IconFragment fragment = iconFragments(activity).get(0);
        child(fragment, ImageView.class).performClick();
        ReproTestSupport.settle();
        // The URL goes to the callback, no activity is started, the same fragment stays, and no
        // event named null is uploaded, as JSONObject.NULL would print.
        assertEquals(Collections.singletonList(Uri.parse("https://app.example.test/home")), opened);
        assertNull(shadowOf(repro.application).getNextStartedActivity());
        assertSame(fragment, iconFragments(activity).get(0));
        assertEquals(0, uploadedCount("null"));

        // The TextView still dismisses a persistent icon.
        child(fragment, TextView.class).performClick();
        ReproTestSupport.settle();
        assertEquals(0, iconFragments(activity).size());
    }

    @Test
    public void recreatedFragmentReattachesAndFailedUiSetupDropsTheIcon() throws Exception {
        ActivityController<Activity> controller = resumed();
        load(icon("i1"), icon("i2", "icon2.png", new JSONObject()));
        ReproTestSupport.track("open_home");
        IconFragment before = iconFragments(controller.get()).get(0);
        // Recreating the activity is expected to attach both icons again as new IconFragment
        // instances; dismissing the first of them then leaves one.
        controller.recreate();
        ReproTestSupport.idleFor(250);
        ReproTestSupport.settle();
        List<IconFragment> after = iconFragments(controller.get());
        assertEquals(2, after.size());
        assertNotSame(before, after.get(0));
        child(after.get(0), TextView.class).performClick();
        ReproTestSupport.settle();
        assertEquals(1, iconFragments(controller.get()).size());

        // the cached image is gone when the fragment makes its view
        ReproTestSupport.track("checkout");
        // The event is tracked through the tracker and the cache is emptied before settle, so the
        // fragment builds its view with no image file; the icon is dropped and no icon_tap is
        // uploaded.
        tracker.trackCustomEvent("open_home", null);
        for (File cached : new File(controller.get().getCacheDir(), "io.repro.images").listFiles()) {
            cached.delete();
        }
        ReproTestSupport.settle();
        assertEquals(0, iconFragments(controller.get()).size());
        assertEquals(0, uploadedCount("icon_tap"));
    }
}
