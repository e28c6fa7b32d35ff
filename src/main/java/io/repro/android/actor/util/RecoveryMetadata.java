/*
 * Holds two settings for recovery, a server clock offset and a compression flag, and converts them
 * to and from a versioned JSON object. The encoder always writes the current version along with
 * both fields. The JSON constructor reads the version first and takes only the fields that version
 * carries, so fields an older object lacks keep their defaults. A missing key or a value of the
 * wrong type becomes a ReproException.
 */
package io.repro.android.actor.util;

import io.repro.android.ReproException;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RecoveryMetadata {
    private boolean shouldCompressRecoveredChunk = false;
    private long serverClockOffset = 0;
    /**
     * Written as _encode_version and checked by the decoder, so adding a field means raising this
     * and adding a matching version check there.
     */
    private static final int ENCODE_VERSION = 1001;
    
    public RecoveryMetadata() {
    }
    
    public boolean shouldCompressRecoveredChunk() {
        return shouldCompressRecoveredChunk;
    }
    
    public void setShouldUseCompression(boolean shouldUseCompression){
        shouldCompressRecoveredChunk = shouldUseCompression;
    }
    
    public long getServerClockOffset() {
        return serverClockOffset;
    }
    
    public void setServerClockOffset(long offset) {
        serverClockOffset = offset;
    }
    
    public JSONObject encodeToJsonObjectForRecoveryArchivation() throws JSONException {
        JSONObject out = new JSONObject();
        out.put("_encode_version", ENCODE_VERSION);
        out.put("serverClockOffset", serverClockOffset);
        out.put("shouldCompressRecoveredChunk", shouldCompressRecoveredChunk);
        return out;
    }
    
    public RecoveryMetadata(JSONObject fromDecodeForDiskRecovery) throws ReproException {
        try{
            int readEncodeVersion = fromDecodeForDiskRecovery.getInt("_encode_version");
            // Versions under 1000 are rejected. A version 1000 object supplies only the offset and
            // leaves compression false; version 1001 or above supplies both.
            if (readEncodeVersion < 1000) {
                throw new ReproException(String.format(Locale.US,
                        "Can't recover recovery metadata from disk JSON. Unsupported metadata file format version: %d", readEncodeVersion));
            }
            if (readEncodeVersion >= 1000) {
                serverClockOffset = fromDecodeForDiskRecovery.getLong("serverClockOffset");
            }
            if (readEncodeVersion >= 1001) {
                shouldCompressRecoveredChunk = fromDecodeForDiskRecovery.getBoolean("shouldCompressRecoveredChunk");
            }
        } catch (JSONException e) {
            throw new ReproException("Can't recover recovery metadata from disk JSON. JSON read failed. " + e.toString());
        }
    }
    
    public String toString() {
        // Scales the offset by 0.001 and prints three decimals, so an offset of 1500 prints as
        // 1.500.
        return String.format(Locale.US,
                "RecoveryMetadata: offset: %.3f, compression: %b",
                serverClockOffset * 0.001f,
                shouldCompressRecoveredChunk);
    }
}
