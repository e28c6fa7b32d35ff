/*
 * An in-app message end to end: the list and the banner image served by the API server
 * stand-in, the message triggered by an event and shown on a resumed activity, then dismissed by
 * its button; prints the message shown and the events tracked for it.
 * Run with: mvn -B test -Pexamples
 */
package examples;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import io.repro.android.ReproTestSupport;
import io.repro.android.actor.Stage;
import io.repro.android.actor.util.Configuration;
import io.repro.android.actor.util.SessionToken;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InAppMessageExample {
    @Rule
    public ReproTestSupport repro = new ReproTestSupport();

    /**
     * Prints the tree depth-first, one line per view, two more spaces of indent per level, with a
     * Button's text in quotes. For example, a Button two levels below the root gets the root's
     * indent plus four spaces.
     */
    private static void printViews(View view, String indent) {
        String text = view instanceof Button ? " '" + ((Button) view).getText() + "'" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printViews(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    /**
     * Depth-first search that returns the first Button met, checking the root before its children
     * and earlier children first. It returns null when the tree holds none, and the press below
     * then throws NullPointerException.
     */
    private static Button findButton(View view) {
        if (view instanceof Button) {
            return (Button) view;
        }
        // The instanceof check sits in the loop condition, so a view that is not a ViewGroup skips
        // the loop and returns null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button button = findButton(((ViewGroup) view).getChildAt(i));
            if (button != null) {
                return button;
            }
        }
        return null;
    }

    @Test
    public void run() throws Exception {
        repro.serveImage("spring_sale.png");
        // One banner message: priority 1, triggered by the add_to_cart event, one panel whose
        // image_url names the image served above, one button with a cta_event and a url, and a
        // coupon payload.
        JSONObject message = new JSONObject()
                .put("id", "spring-sale").put("kind", "banner").put("priority", 1)
                .put("trigger", new JSONObject().put("event", "add_to_cart"))
                .put("panels", new JSONArray().put(new JSONObject().put("image_url", repro.url("spring_sale.png"))))
                .put("buttons", new JSONArray().put(new JSONObject().put("id", "shop_now").put("label", "Shop now")
                        .put("cta_event", "sale_opened").put("url", "https://shop.example.test/spring")))
                .put("payload", new JSONObject().put("coupon", "SPRING10"));
        // The file name matches the path Static.endpoint_messageList appends to the base URL, and
        // the body is a JSON array holding the one message, the form MessageListFetcher parses.
        repro.serve("message_list.json", new JSONArray().put(message).toString());

        System.out.println("== io.repro: an in-app message");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReproTestSupport.idleFor(250);
        // One token goes both to the tracker and to the in-app message actor, so both work with
        // the same session.
        SessionToken token = new SessionToken(false);
        Stage.stage().tracker().trackSessionStart(token);
        Stage.stage().inAppMsg().notifyAboutSessionStartWithToken(token);
        Stage.stage().tracker().sessionDidConfigure(new Configuration.TrackerConfiguration(false));
        Stage.stage().inAppMsg().startLoadingCampaignsWith(
                new Configuration.InAppMsgActorConfiguration(60_000, "api-token", false, false, false));
        // Settling here lets the list load finish before add_to_cart is tracked, so the trigger
        // event meets a loaded list.
        ReproTestSupport.settle();
        System.out.println("message list the stand-in serves: " + message.getString("id") + " (banner, trigger add_to_cart)");

        Stage.stage().tracker().trackCustomEvent("add_to_cart", null);
        ReproTestSupport.settle();
        System.out.println("shown over the activity's content:");
        printViews(activity.findViewById(android.R.id.content), "  ");

        Button button = findButton(activity.findViewById(android.R.id.content));
        System.out.println("pressing '" + button.getText() + "'");
        button.performClick();
        ReproTestSupport.settle();
        // The plain Activity sets no content view of its own, so any child counted here was added
        // over it and is still there after the press.
        System.out.println("views left over the content: " + ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
        System.out.println("opened: " + org.robolectric.Shadows.shadowOf(repro.application).getNextStartedActivity().getDataString());

        System.out.println("events tracked (as uploaded):");
        // Every event of every chunk is printed; opt yields null for a missing properties key, so
        // such an event prints null instead of throwing.
        for (JSONObject chunk : repro.chunks()) {
            JSONArray events = chunk.getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                System.out.println("  " + event.getString("name") + " " + event.opt("properties"));
            }
        }
    }
}
