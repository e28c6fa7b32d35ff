/*
 * Tests the cache entry: the MIME type comes from the URL's extension, an entry expires once its
 * expiresAt time is reached, and toJson then fromJson keep the URL, path, offer id and a lifetime
 * counted in whole seconds. When only assetURL is present, fromJson falls back to an empty path,
 * no offer and one day of life.
 */
package com.tapjoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TapjoyCacheDataTest {

    /**
     * Fixes the local path and a null offer id, so only the URL and the expiry vary between cases.
     */
    private static TapjoyCacheData entry(String url, long expiresAt) {
        return new TapjoyCacheData(url, "/cache/f", expiresAt, null);
    }

    @Test
    public void mimeTypeFollowsTheExtension() {
        long later = System.currentTimeMillis() + 60_000;
        assertEquals("text/html", entry("https://a.test/page.html", later).getMimeType());
        // A URL that ends with a dot after "html" still maps to text/html.
        assertEquals("text/html", entry("https://a.test/page.html.", later).getMimeType());
        assertEquals("text/css", entry("s.css", later).getMimeType());
        assertEquals("text/javascript", entry("s.js", later).getMimeType());
        assertEquals("application/octet-stream", entry("noextension", later).getMimeType());
        // png is not one of the mapped extensions, so it falls back to the same default as a URL
        // with no extension.
        assertEquals("application/octet-stream", entry("image.png", later).getMimeType());
    }

    @Test
    public void expiresAtItsExactMillisecond() {
        // An expiresAt equal to the current time already counts as expired, while one a minute
        // ahead does not.
        assertTrue(entry("a.js", System.currentTimeMillis()).isExpired());
        assertFalse(entry("a.js", System.currentTimeMillis() + 60_000).isExpired());
    }

    @Test
    public void toJsonThenFromJsonKeepsTheEntry() throws Exception {
        long now = System.currentTimeMillis();
        // 3,600,500 ms ahead becomes a timeToLive of 3600 seconds, because the 500 ms fraction and
        // the milliseconds elapsed since then are dropped.
        TapjoyCacheData saved = new TapjoyCacheData("https://a.test/x.css", "/cache/x", now + 3_600_500, "offer-1");
        JSONObject json = new JSONObject(saved.toJson());
        // whole seconds, truncated
        assertEquals(3600, json.getLong("timeToLive"));

        // Companion is how Java reaches a Kotlin companion object. On reload the expiry is rebuilt
        // from those 3600 seconds, giving about now + 3,600,000; the 2-second tolerance covers
        // clock movement between the calls.
        TapjoyCacheData loaded = TapjoyCacheData.Companion.fromJson(saved.toJson());
        assertEquals(saved.getUrl(), loaded.getUrl());
        assertEquals(saved.getLocalFilePath(), loaded.getLocalFilePath());
        assertEquals("offer-1", loaded.getOfferId());
        assertTrue(Math.abs(loaded.getExpiresAt() - (now + 3_600_000)) < 2_000);
    }

    @Test
    public void fromJsonFallsBackToAssetUrlNoOfferAndOneDay() throws Exception {
        long before = System.currentTimeMillis();
        TapjoyCacheData loaded = TapjoyCacheData.Companion.fromJson("{\"assetURL\":\"https://a.test/y.js\"}");
        // The URL is taken from assetURL. The expiry is at least 86,400,000 ms, one day, after the
        // time taken before the call.
        assertEquals("https://a.test/y.js", loaded.getUrl());
        assertEquals("", loaded.getLocalFilePath());
        assertNull(loaded.getOfferId());
        assertTrue(loaded.getExpiresAt() >= before + 86_400_000L);
        assertEquals("", TapjoyCacheData.Companion.fromJson("{}").getUrl());
        // an expired entry writes no positive lifetime
        assertTrue(new JSONObject(entry("z", before - 5_000).toJson()).getLong("timeToLive") <= -5);
    }
}
