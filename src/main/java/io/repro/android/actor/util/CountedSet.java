/*
 * Counts additions of each element in a HashMap. An element never added reads as zero, and
 * resetAllCounters clears every count at once.
 */
package io.repro.android.actor.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts how often each element was added.
 */
public class CountedSet<T> {
    private final Map<T, Integer> counts = new HashMap<>();

    public void increment(T element) {
        // An element seen for the first time goes from 0 to 1.
        counts.put(element, getCountOf(element) + 1);
    }

    public int getCountOf(T element) {
        Integer count = counts.get(element);
        return count == null ? 0 : count;
    }

    public void resetAllCounters() {
        counts.clear();
    }
}
