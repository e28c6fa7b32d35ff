/*
 * Tests the message stores under Robolectric against content served through ReproTestSupport. It
 * covers the image store's file cache and its failure status, delayed image fetches around a
 * precaching cancel, and the markup store's refetch switch. Each test gets its store through
 * getInstance. It calls ReproTestSupport.settle to let background work finish before asserting on
 * it.
 */
package io.repro.android.message.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import io.repro.android.ReproTestSupport;
import io.repro.android.message.model.Panel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoresTest {
    @Rule
    public ReproTestSupport repro = new ReproTestSupport();

    @Test
    public void imageCacheDropsTheOldestFilesButNeverAnException() throws Exception {
        ImageStore store = ImageStore.getInstance(repro.application);
        Panel kept = new Panel(repro.url("image0.png"));
        Panel oldest = new Panel(repro.url("image1.png"));
        // Exempting image0 from shrinking is why it survives although it was stored first; image1,
        // the oldest file without the exemption, is the one expected to be dropped.
        store.addShrinkFileCacheException(kept.getImageUrl());
        for (int i = 0; i <= 51; i++) {
            repro.serveImage("image" + i + ".png");
            Panel panel = new Panel(repro.url("image" + i + ".png"));
            store.fetchPanelImageUrgent(panel);
            // An urgent fetch must be done when it returns, because the status is checked with no
            // settle.
            assertEquals(Panel.ImageStatus.OK, panel.getImageStatus());
            // each file older than the next, however coarse the file system's times
            new File(new File(repro.application.getCacheDir(), "io.repro.images"),
                    UUID.nameUUIDFromBytes(panel.getImageUrl().getBytes(StandardCharsets.UTF_8)).toString())
                    .setLastModified(1_000_000_000_000L + i * 1000L);
        }
        assertNotNull(store.getPanelImage(kept));
        assertNull(store.getPanelImage(oldest));
        assertNotNull(store.getPanelImage(new Panel(repro.url("image51.png"))));

        Panel missing = new Panel(repro.url("missing.png"));
        store.fetchPanelImageUrgent(missing);
        // A URL that was never served ends in FAILED status instead of an exception.
        assertEquals(Panel.ImageStatus.FAILED, missing.getImageStatus());
    }

    @Test
    public void precachingQueuedBeforeACancelIsSkipped() throws Exception {
        repro.serveImage("a.png");
        ImageStore store = ImageStore.getInstance(repro.application);
        Panel skipped = new Panel(repro.url("a.png"));
        CountDownLatch release = new CountDownLatch(1);
        ReproTestSupport.blockBackgroundQueueUntil(release);
        store.cancelPrecachingTasks();
        store.fetchPanelImageDelayed(skipped);
        // The background queue is still held by the latch, so the delayed fetch has not run and
        // the panel stays NONE.
        assertEquals(Panel.ImageStatus.NONE, skipped.getImageStatus());
        release.countDown();
        ReproTestSupport.settle();
        store.fetchPanelImageDelayed(skipped);
        // After the queue drains, a second delayed fetch leaves the panel OK without another
        // settle.
        assertEquals(Panel.ImageStatus.OK, skipped.getImageStatus());
    }

    @Test
    public void markupIsFetchedAgainOnlyWhenRefetchable() throws Exception {
        MarkupStore store = MarkupStore.getInstance();
        String url = repro.url("overlay.html");
        repro.serve("overlay.html", "v1");
        store.downloadInBackground(url);
        ReproTestSupport.settle();
        repro.serve("overlay.html", "v2");
        // With refetching off, a URL already downloaded keeps its stored markup although the
        // server now holds v2.
        store.setInAppMessageRefetchable(false);
        store.downloadInBackground(url);
        ReproTestSupport.settle();
        assertEquals("v1", store.getMarkup(url));

        store.setInAppMessageRefetchable(true);
        store.downloadInBackground(url);
        ReproTestSupport.settle();
        assertEquals("v2", store.getMarkup(url));

        repro.serve("overlay.html", "v3");
        store.downloadInBackground(url);
        store.clearAllTasks();
        repro.serve("overlay.html", "v4");
        ReproTestSupport.settle();
        // The expected value is v4, served when background work runs at settle, not v3, served
        // when the download was requested.
        assertEquals("v4", store.getMarkup(url));
        assertNull(store.getMarkup(repro.url("missing.html")));
    }
}
