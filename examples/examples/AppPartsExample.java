/*
 * Runs the app.* and com.* parts on made-up values under Robolectric and prints what came back.
 * Run with: mvn -B test -Pexamples
 */
package examples;

import android.os.Bundle;
import android.os.HandlerThread;

import app.ads.model.AdCodeHolder;
import app.ads.model.AdConstants;
import app.ads.model.AdHolder;
import app.callback.IoThreadPool;

import addata.AdData;

import com.brilalor.live_activities.LiveActivityFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.tapjoy.TJOfferwallDiscoverView;
import com.tapjoy.TapjoyCacheData;
import com.tapjoy.flutter.TapjoyOfferwallDiscoverViewFactory;

import io.flutter.plugin.platform.PlatformView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppPartsExample {

    @Test
    public void run() {
        System.out.println("== AdConstants");
        // Codes 1 through 4 each go through the three lookups; any exception here is not caught
        // and ends the run.
        for (int code = 1; code <= 4; code++) {
            System.out.println("format " + code + ": index " + AdConstants.formatIndex(code)
                    + ", name " + AdConstants.formatName(code) + ", error " + AdConstants.errorName(code));
        }
        // Only a NullPointerException is caught. So errorName(9) is printed as rejected only when
        // it throws that; if it returns, nothing is printed, and any other exception ends the run.
        try {
            AdConstants.errorName(9);
        } catch (NullPointerException e) {
            System.out.println("errorName(9) rejected: " + e);
        }
        System.out.println("connectionTypeName(7): " + AdConstants.connectionTypeName(7));

        System.out.println("== AdHolder / AdCodeHolder");
        AdData ad = new AdData();
        // Reference comparison: true only if the holder's ad field is the very object passed to
        // the constructor.
        System.out.println("AdHolder keeps the same ad: " + (new AdHolder(ad).ad == ad));
        System.out.println("AdCodeHolder code: " + new AdCodeHolder(ad, 42).code);

        System.out.println("== IoThreadPool");
        IoThreadPool pool = new IoThreadPool();
        // The threads field yields plain Objects, so each is cast to HandlerThread, and any other
        // element type throws ClassCastException. quit() ends each thread's looper so the threads
        // stop once their state is printed.
        for (Object thread : pool.threads) {
            HandlerThread handlerThread = (HandlerThread) thread;
            System.out.println(handlerThread.getName() + " alive: " + handlerThread.isAlive());
            handlerThread.quit();
        }

        System.out.println("== TapjoyCacheData");
        // Expiry is 90_000 ms, that is 90 seconds, after the current time, so this entry's expiry
        // is still ahead when isExpired is asked just below.
        TapjoyCacheData entry = new TapjoyCacheData("https://cdn.example.test/offer/page.html",
                "/data/cache/page.html", System.currentTimeMillis() + 90_000, "offer-7");
        System.out.println("mime: " + entry.getMimeType() + ", expired: " + entry.isExpired());
        // Each call builds its own entry from the same arguments. Expiry 0 lies long before the
        // current time, which sets it against the entry above whose expiry is 90 seconds ahead.
        System.out.println("mime of style.css: " + new TapjoyCacheData("style.css", "", 0, null).getMimeType()
                + ", expired: " + new TapjoyCacheData("style.css", "", 0, null).isExpired());
        // The string from toJson goes straight back into Companion.fromJson, so the printed result
        // can be set against the original entry.
        String json = entry.toJson();
        System.out.println("toJson: " + json);
        System.out.println("fromJson: " + TapjoyCacheData.Companion.fromJson(json));
        // A JSON object holding only the assetURL key shows what fromJson makes of every other
        // field being absent.
        System.out.println("fromJson with assetURL only: "
                + TapjoyCacheData.Companion.fromJson("{\"assetURL\":\"https://cdn.example.test/a.js\"}"));

        System.out.println("== LiveActivityFirebaseMessagingService");
        LiveActivityFirebaseMessagingService service =
                Robolectric.buildService(LiveActivityFirebaseMessagingService.class).create().get();
        Bundle data = new Bundle();
        data.putString("activity", "match-12");
        // The message is built directly from a Bundle with one data pair and handed to
        // onMessageReceived, without any Firebase delivery.
        service.onMessageReceived(new RemoteMessage(data));
        // Robolectric's ShadowLog records android.util.Log calls, and only those under this tag
        // are printed; item.type is the Log priority, for example 4 for INFO.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LiveActivityFirebaseMessagingService")) {
            System.out.println("logged (level " + item.type + "): " + item.msg);
        }

        System.out.println("== TapjoyOfferwallDiscoverViewFactory");
        PlatformView view = new TapjoyOfferwallDiscoverViewFactory().create(RuntimeEnvironment.getApplication(), 3,
                Collections.singletonMap("placement", "discover_main"));
        // The cast assumes getView returns a TJOfferwallDiscoverView; any other view type throws
        // ClassCastException.
        TJOfferwallDiscoverView discoverView = (TJOfferwallDiscoverView) view.getView();
        System.out.println("view: " + discoverView.getClass().getSimpleName()
                + ", requested placement: " + discoverView.getRequestedPlacement());
        // dispose runs before the placement is read again, so the second print shows what the view
        // reports after disposal.
        view.dispose();
        System.out.println("after dispose: " + discoverView.getRequestedPlacement());
    }
}
