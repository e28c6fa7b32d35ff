/*
 * Shared static state guarded by synchronized methods: InAppMessage's Trigger reads firingsOf and
 * then calls countFiring to fire once, and reset zeroes every message's count.
 */
package io.repro.android.message.trigger;

import io.repro.android.actor.util.CountedSet;

/**
 * Counts each message's trigger firings in the current session.
 */
public class OccurrenceTriggerCounter {
    private static final CountedSet<String> firings = new CountedSet<>();

    public static synchronized void reset() {
        firings.resetAllCounters();
    }

    public static synchronized int firingsOf(String messageId) {
        return firings.getCountOf(messageId);
    }

    public static synchronized void countFiring(String messageId) {
        firings.increment(messageId);
    }
}
