package io.repro.android.message.trigger;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts each message's trigger firings in the current session.
 */
public class OccurrenceTriggerCounter {
    private static final Map<String, Integer> firings = new HashMap<>();

    public static synchronized void reset() {
        firings.clear();
    }

    public static synchronized int firingsOf(String messageId) {
        Integer count = firings.get(messageId);
        return count == null ? 0 : count;
    }

    public static synchronized void countFiring(String messageId) {
        firings.put(messageId, firingsOf(messageId) + 1);
    }
}
