/*
 * JUnit rule that every library test uses. before() starts a local HTTP API server in a temporary
 * folder, points the library's API base URL at it and runs Stage setup on the test Application.
 * after() drains pending work, stops the server and resets the singletons and static fields the
 * library keeps per process. Tests call settle() after acting, so that work on the background
 * queue and on the main looper finishes. They then read what the server recorded through chunks()
 * and uploadedEventNames(), and they publish files for it with serve() and serveImage(), addressed
 * through url().
 */
package io.repro.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import apistub.ApiServerStub;

import io.repro.android.actor.Stage;
import io.repro.android.actor.util.UserAnnotation;
import io.repro.android.actor.util.VolatileStorage;
import io.repro.android.actorkit.foundation.AbstractActor;
import io.repro.android.message.data.ImageStore;
import io.repro.android.message.data.MarkupStore;
import io.repro.android.message.trigger.OccurrenceTriggerCounter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the library as an app does (Stage setup on the Robolectric Application) with the API
 * server stand-in on 127.0.0.1, and undoes the library's process-wide state after each test.
 */
public class ReproTestSupport extends ExternalResource {
    /**
     * Holds the files the server serves and the chunks.jsonl it writes. The rule creates and
     * deletes it itself, so its lifetime matches before() and after().
     */
    public final TemporaryFolder serverFolder = new TemporaryFolder();
    public ApiServerStub server;
    public Application application;

    @Override
    protected void before() throws Throwable {
        serverFolder.create();
        server = ApiServerStub.start(serverFolder.getRoot(), 0);
        // Set before Stage setup so that any request the setup sends already goes to the local
        // server.
        Static.setApiBaseUrl(server.baseUrl());
        application = RuntimeEnvironment.getApplication();
        Stage.stage().setup(application);
    }

    @Override
    protected void after() {
        // Drains queued work first, so uploads still in flight reach this test's server before it
        // stops.
        settle();
        server.stop();
        serverFolder.delete();
        // Each reset below clears process-wide state that would otherwise carry over into the next
        // test run in the same JVM.
        MessageListFetcher.getInstance().shutdown();
        MarkupStore.getInstance().clearAllTasks();
        OccurrenceTriggerCounter.reset();
        UniversalLinkVolatileStorage.getInstance().setUniversalLinkUrlPatterns(Collections.<String>emptyList());
        UniversalLinkVolatileStorage.getInstance().setOpenUrlCallback(null);
        VolatileStorage.setSystemApplication(null);
        setStatic(Stage.class, "stage", null);
        setStatic(ImageStore.class, "instance", null);
        setStatic(UserAnnotation.class, "userAnnotation", "");
        setStatic(UserAnnotation.class, "valueMustBeSavedLater", false);
    }

    /**
     * Writes a private static field through reflection; the null target is what makes field.set
     * address a static field. Any lookup or access failure becomes an AssertionError, so the test
     * fails instead of going on with state from an earlier test.
     */
    public static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Lets background work and what it posts to the main looper run until both are quiet.
     */
    public static void settle() {
        // Eight rounds are used because each side can hand work to the other: a background task
        // may post to the main looper, whose callback may queue more background work. Each round
        // waits once for each side, so chains longer than eight hops are not waited for.
        for (int round = 0; round < 8; round++) {
            CountDownLatch drained = new CountDownLatch(1);
            // The countdown task is queued behind the work already there. await gives up after 10
            // seconds without failing, and the round simply moves on.
            AbstractActor.commonBackgroundQueue.execute(drained::countDown);
            try {
                drained.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Runs the main-looper tasks due now; delayed ones need idleFor.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Tracks a custom event through the tracker and lets what it starts run. */
    public static void track(String event) {
        // Passes null properties, then settles so the upload the event starts has finished before
        // the test asserts.
        Stage.stage().tracker().trackCustomEvent(event, null);
        settle();
    }

    /** Holds the background queue until the latch opens. */
    public static void blockBackgroundQueueUntil(CountDownLatch release) {
        // Occupies the queue with a task that only ends when the latch is counted down, so a test
        // can hold back queued work and then release it.
        AbstractActor.commonBackgroundQueue.execute(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
    }

    public static void idleFor(long ms) {
        // Advances the main looper's clock by ms milliseconds and runs the tasks that fall due in
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The chunks the stand-in server received, in order. */
    public List<JSONObject> chunks() throws Exception {
        // Settles first so that chunks still being uploaded are on disk before the file is read.
        settle();
        List<JSONObject> chunks = new ArrayList<>();
        File file = new File(serverFolder.getRoot(), "chunks.jsonl");
        // A missing file means the server received no chunk, which gives an empty list instead of
        // an error.
        if (file.exists()) {
            // One JSON object per line, in the order the lines were written.
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                chunks.add(new JSONObject(line));
            }
        }
        return chunks;
    }

    /** The names of every uploaded event, chunk after chunk. */
    public List<String> uploadedEventNames() throws Exception {
        List<String> names = new ArrayList<>();
        for (JSONObject chunk : chunks()) {
            // Each chunk must hold an events array whose items all have a name; otherwise a
            // JSONException fails the test.
            JSONArray events = chunk.getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                names.add(events.getJSONObject(i).getString("name"));
            }
        }
        return names;
    }

    /** Writes a file the stand-in server serves. */
    public void serve(String name, String content) throws Exception {
        Files.write(new File(serverFolder.getRoot(), name).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** Writes a small PNG the stand-in server serves. */
    public void serveImage(String name) throws Exception {
        // A freshly created BufferedImage is all zero pixels, so this is a plain black 24 by 24
        // image.
        BufferedImage image = new BufferedImage(24, 24, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(image, "png", new File(serverFolder.getRoot(), name));
    }

    public String url(String name) {
        // For example, url("a.png") is the server's base URL followed by "/a.png".
        return server.baseUrl() + "/" + name;
    }
}
