/*
 * An icon campaign end to end: the icon image served by the API server stand-in, the campaign
 * loaded from its Base64 JSON, the icon presented on a resumed activity after an event, then
 * tapped; prints the icon presented and what the tap did.
 * Run with: mvn -B test -Pexamples
 */
package examples;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.util.Base64;
import android.view.ViewGroup;

import io.repro.android.ReproTestSupport;
import io.repro.android.actor.Stage;
import io.repro.android.actor.util.Configuration;
import io.repro.android.actor.util.SessionToken;
import io.repro.android.message.IconFragment;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class IconCampaignExample {
    @Rule
    public ReproTestSupport repro = new ReproTestSupport();

    /**
     * Walks the activity's framework FragmentManager in order and returns the first IconFragment,
     * or null when none is attached; the prints below read null as no icon shown.
     */
    private static IconFragment shownIcon(Activity activity) {
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof IconFragment) {
                return (IconFragment) fragment;
            }
        }
        return null;
    }

    @Test
    public void run() throws Exception {
        repro.serveImage("gift.png");
        // One campaign: its panel names the image by the same name served above and adds a
        // cta_event and cta_url, and its show_on and hide_on lists name the events open_home and
        // checkout.
        JSONObject campaign = new JSONObject().put("id", "gift-icon")
                .put("panel", new JSONObject().put("image_url", repro.url("gift.png"))
                        .put("cta_event", "gift_icon_tapped").put("cta_url", "https://shop.example.test/gifts"))
                .put("show_on", new JSONArray().put("open_home"))
                .put("hide_on", new JSONArray().put("checkout"));
        // The campaign is wrapped in a one-element JSON array, encoded as UTF-8, then Base64
        // without line breaks (NO_WRAP); loadIconDataSetsFromRawString receives this string below.
        String raw = Base64.encodeToString(new JSONArray().put(campaign).toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);

        System.out.println("== io.repro: an icon campaign");
        // setup() drives the activity through create, start and resume, so an icon has a resumed
        // activity to be presented on.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReproTestSupport.idleFor(250);
        // Session start, tracker configuration and startCollectingEvents all come before the first
        // event, so the presenter is already collecting when open_home is tracked.
        Stage.stage().tracker().trackSessionStart(new SessionToken(false));
        Stage.stage().tracker().sessionDidConfigure(new Configuration.TrackerConfiguration(false));
        Stage.stage().iconPresenter().startCollectingEvents();
        Stage.stage().tracker().trackCustomEvent("open_home", null);
        System.out.println("event open_home tracked before the campaigns came: icon shown? " + (shownIcon(activity) != null));

        // The campaign arrives only after open_home was tracked. settle lets the load and any
        // presentation finish before the fragment is looked up; if none is found, icon is null and
        // the next print throws.
        Stage.stage().iconPresenter().loadIconDataSetsFromRawString(raw);
        ReproTestSupport.settle();
        IconFragment icon = shownIcon(activity);
        System.out.println("after loading the campaign: icon '" + icon.iconId() + "' shown, its views: "
                + ((ViewGroup) icon.getView()).getChildAt(0).getClass().getSimpleName() + " + close "
                + ((ViewGroup) icon.getView()).getChildAt(1).getClass().getSimpleName());

        // performClick runs the image's click listener at once, and the settle after it lets any
        // posted work finish before the results are read.
        System.out.println("tapping the icon image");
        ((ViewGroup) icon.getView()).getChildAt(0).performClick();
        ReproTestSupport.settle();
        // Gives the next Intent started on the application, or null if there was none, in which
        // case the print below throws NullPointerException.
        Intent opened = Shadows.shadowOf(repro.application).getNextStartedActivity();
        System.out.println("opened: " + opened.getDataString());
        System.out.println("icon still shown? " + (shownIcon(activity) != null));
        // Only the first event of each uploaded chunk is checked, and it is printed only when
        // named gift_icon_tapped; get throws JSONException if that event lacks properties.
        for (JSONObject chunk : repro.chunks()) {
            JSONObject event = chunk.getJSONArray("events").getJSONObject(0);
            if (event.getString("name").equals("gift_icon_tapped")) {
                System.out.println("tracked: " + event.getString("name") + " " + event.get("properties"));
            }
        }
    }
}
