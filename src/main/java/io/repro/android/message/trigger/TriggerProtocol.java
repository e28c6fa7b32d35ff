package io.repro.android.message.trigger;

/**
 * Decides whether an event triggers a message.
 */
public interface TriggerProtocol {
    boolean getsTriggeredBy(EventProtocol event, Metadata metadata);

    /**
     * What is known of the event beyond itself: how often its name occurred.
     */
    class Metadata {
        public int occurrence;
    }
}
