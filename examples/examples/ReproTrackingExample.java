/*
 * The io.repro library from its start (Stage setup) with the API server stand-in: a session whose
 * events wait in the buffer, are replayed and uploaded once configured, a user ID, the chunks the
 * stand-in received, the recovery files that stayed or went, and the session end.
 * Run with: mvn -B test -Pexamples
 */
package examples;

import io.repro.android.ReproTestSupport;
import io.repro.android.Static;
import io.repro.android.actor.ActorTrackerInterface;
import io.repro.android.actor.Stage;
import io.repro.android.actor.util.Configuration;
import io.repro.android.actor.util.SessionToken;
import io.repro.android.actor.util.UserAnnotation;

import java.io.File;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReproTrackingExample {
    @Rule
    public ReproTestSupport repro = new ReproTestSupport();

    /**
     * Lists each session folder in the recovery directory with its file names sorted, so the
     * output order does not depend on how the file system lists them.
     */
    private void printRecoveryFiles() {
        for (File session : Static.directorySessionRecovery(repro.application).listFiles()) {
            String[] names = session.list();
            java.util.Arrays.sort(names);
            System.out.println("  " + session.getName() + ": " + java.util.Arrays.toString(names));
        }
    }

    @Test
    public void run() throws Exception {
        ActorTrackerInterface tracker = Stage.stage().tracker();
        System.out.println("== io.repro: a session, its events buffered then replayed");
        // These events are tracked before any configuration call, and the chunk count printed
        // below is taken before configuration too.
        tracker.trackSessionStart(new SessionToken(true));
        tracker.trackInternalEventFirstLaunch();
        tracker.trackCustomEvent("view_item", Collections.<String, Object>singletonMap("item", "tea"));
        tracker.trackReceivedDeeplinkUrlEvent("campaign_link", null);
        System.out.println("chunks before configuration: " + repro.chunks().size());

        // Recovery metadata (measured offset 1500, compression off) and the chunk context are set
        // before sessionDidConfigure.
        tracker.prepareSessionRecoveryMetadataWith(1500, false);
        tracker.setRecoveryChunkContext(new JSONObject().put("app_version", "1.0"));
        tracker.sessionDidConfigure(new Configuration.TrackerConfiguration(false));
        UserAnnotation.processUnsafeUserProvidedUserAnnotation("customer-0042");
        tracker.trackCustomEvent("purchase", Collections.<String, Object>singletonMap("price", 480));

        ReproTestSupport.settle();
        System.out.println("recovery files while the server answers (uploaded events' files went):");
        printRecoveryFiles();
        // This points the base URL at port 1 on loopback, where no server is expected to listen,
        // so the upload of offline_event cannot reach the server.
        Static.setApiBaseUrl("http://127.0.0.1:1");
        tracker.trackCustomEvent("offline_event", null);
        ReproTestSupport.settle();
        System.out.println("recovery files after an upload the server never got (its event file stayed):");
        printRecoveryFiles();
        // The base URL goes back to the test server before trackSessionEnd, so the session end can
        // be uploaded there.
        Static.setApiBaseUrl(repro.server.baseUrl());
        tracker.trackSessionEnd();

        // Prints every chunk body received, in the order repro.chunks() returns them.
        System.out.println("chunks the stand-in server received:");
        for (JSONObject chunk : repro.chunks()) {
            System.out.println("  " + chunk);
        }
    }
}
