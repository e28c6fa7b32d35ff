package io.repro.android.actor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.repro.android.ReproException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecoveryMetadataTest {

    @Test
    public void encodesThenDecodesBothFields() throws Exception {
        RecoveryMetadata metadata = new RecoveryMetadata();
        metadata.setServerClockOffset(1500);
        metadata.setShouldUseCompression(true);
        RecoveryMetadata decoded = new RecoveryMetadata(metadata.encodeToJsonObjectForRecoveryArchivation());
        assertEquals(1500, decoded.getServerClockOffset());
        assertTrue(decoded.shouldCompressRecoveredChunk());
        assertEquals("RecoveryMetadata: offset: 1.500, compression: true", decoded.toString());
    }

    @Test
    public void decodesOnlyWhatItsVersionCarries() throws Exception {
        RecoveryMetadata version1000 = new RecoveryMetadata(new JSONObject(
                "{\"_encode_version\":1000,\"serverClockOffset\":7,\"shouldCompressRecoveredChunk\":true}"));
        assertEquals(7, version1000.getServerClockOffset());
        assertFalse(version1000.shouldCompressRecoveredChunk());
        assertThrows(ReproException.class, () -> new RecoveryMetadata(new JSONObject("{\"_encode_version\":999}")));
        assertThrows(ReproException.class, () -> new RecoveryMetadata(new JSONObject("{\"_encode_version\":1001,\"serverClockOffset\":1}")));
        assertThrows(ReproException.class, () -> new RecoveryMetadata(new JSONObject("{\"serverClockOffset\":1}")));
    }

    @Test
    public void sessionTokensAreEqualByTheirIdOnly() {
        SessionToken token = new SessionToken(true);
        SessionToken other = new SessionToken(true);
        assertTrue(token.isFirstLaunch());
        assertEquals(token, token);
        assertNotEquals(token, other);
        assertNotEquals(token, null);
        assertTrue(token.toString().startsWith("Session: '" + token.sessionId() + "', started at: "));
    }
}
