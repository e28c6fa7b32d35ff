/*
 * Checks that RecoveryMetadata reads a JSON object according to its _encode_version field and
 * throws ReproException for an unknown version or a missing one.
 */
package io.repro.android.actor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import io.repro.android.ReproException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecoveryMetadataTest {

    @Test
    public void decodesOnlyWhatItsVersionCarries() throws Exception {
        // In version 1000 data serverClockOffset is read, but shouldCompressRecoveredChunk comes
        // back false even though the JSON holds true.
        RecoveryMetadata version1000 = new RecoveryMetadata(new JSONObject(
                "{\"_encode_version\":1000,\"serverClockOffset\":7,\"shouldCompressRecoveredChunk\":true}"));
        assertEquals(7, version1000.getServerClockOffset());
        assertFalse(version1000.shouldCompressRecoveredChunk());
        // Versions 999 and 1001 and a missing version all throw, so exactly version 1000 is
        // accepted among these cases.
        assertThrows(ReproException.class, () -> new RecoveryMetadata(new JSONObject("{\"_encode_version\":999}")));
        assertThrows(ReproException.class, () -> new RecoveryMetadata(new JSONObject("{\"_encode_version\":1001,\"serverClockOffset\":1}")));
        assertThrows(ReproException.class, () -> new RecoveryMetadata(new JSONObject("{\"serverClockOffset\":1}")));
    }
}
