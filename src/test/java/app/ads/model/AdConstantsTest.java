/*
 * Pins down the behaviour of the AdConstants helpers under Robolectric. The code lookups return an
 * index or name for known codes and throw NullPointerException for unknown ones, while the
 * enum-style lookups return the text "null". The text helpers write null arguments as "null".
 * optBooleanEquals treats a missing key as false. The logging helpers write through
 * android.util.Log, and the test checks the result in ShadowLog.
 */
package app.ads.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdConstantsTest {

    @Test
    public void namesKnownCodesAndRejectsOthers() {
        // Code 1 gives -1 and code 4 gives 2, so the index does not follow from the code by any
        // fixed offset that these cases show. Codes 5, 0 and 7 are unknown to the lookups below
        // and fail with an exception rather than a default.
        assertEquals(-1, AdConstants.formatIndex(1));
        assertEquals(2, AdConstants.formatIndex(4));
        assertEquals("vast", AdConstants.formatName(3));
        assertEquals("NO_HOST_ACTIVITY", AdConstants.errorName(4));
        assertThrows(NullPointerException.class, () -> AdConstants.formatIndex(5));
        assertThrows(NullPointerException.class, () -> AdConstants.formatName(0));
        assertThrows(NullPointerException.class, () -> AdConstants.errorName(7));
        // the enum-style names fall back to the text "null" instead
        assertEquals("null", AdConstants.formatEnumName(9));
        assertEquals("CONNECTION_WIFI", AdConstants.connectionTypeName(3));
        assertEquals("null", AdConstants.removalReasonName(0));
    }

    @Test
    public void buildsTextAsDocumented() {
        assertEquals(612, AdConstants.combineHash(5, 31, 17));
        assertEquals("cd", AdConstants.subText(3, 1, 2, "abcdef"));
        // A null argument counts as text here too, just as concat writes it out in "anull1".
        assertEquals(9, AdConstants.lengthWith(5, null));
        assertEquals("anull1", AdConstants.concat("a", null, "1", ""));
        assertEquals("x7", AdConstants.appendNumber(2, 7, "x"));
        assertEquals("tail", AdConstants.newBuilder("v", "expr", "tail").toString());
        // Only the last argument ends up in the builder's text, yet a null first argument is still
        // rejected.
        assertThrows(NullPointerException.class, () -> AdConstants.newBuilder(null, "expr", "tail"));
    }

    @Test
    public void optBooleanEqualsReadsMissingAsFalseAndNeedsExpected() throws Exception {
        JSONObject json = new JSONObject("{\"on\":true}");
        assertTrue(AdConstants.optBooleanEquals(json, "on", true));
        // The key is absent, so it reads as false, which matches the expected false. A null
        // expected value throws instead of comparing.
        assertTrue(AdConstants.optBooleanEquals(json, "missing", false));
        assertFalse(AdConstants.optBooleanEquals(json, "on", false));
        assertThrows(NullPointerException.class, () -> AdConstants.optBooleanEquals(json, "on", null));
    }

    @Test
    public void logsThroughTheAdLoggerAtEachLevel() {
        // Clearing first means indexes 0 to 2 are the three calls below, in order.
        ShadowLog.clear();
        AdConstants.logWarningWithException(new IllegalStateException("boom"), "failed: ", "Ads");
        // A null throwable is printed as "null" after the prefix.
        AdConstants.logInfoWithException(null, "done: ", "Ads");
        // Only the second number, 3, appears in the message "retry 3".
        AdConstants.logWarningWithNumber(8, 3, "retry ", "Ads");
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Ads");
        assertEquals(Log.WARN, logs.get(0).type);
        assertEquals("failed: java.lang.IllegalStateException: boom", logs.get(0).msg);
        assertEquals(Log.INFO, logs.get(1).type);
        assertEquals("done: null", logs.get(1).msg);
        assertEquals("retry 3", logs.get(2).msg);
    }
}
