/*
 * The settings that the library's caller hands to the actors once a session is configured.
 */
package io.repro.android.actor.util;

/**
 * Plain holders: every field is final and is set by a constructor that checks nothing.
 */
public class Configuration {

    /**
     * Holds the tracker's only setting.
     */
    public static class TrackerConfiguration {
        private final boolean enableTrackingOfPreConfigurationDeeplinkEvents;

        public TrackerConfiguration(boolean enableTrackingOfPreConfigurationDeeplinkEvents) {
            this.enableTrackingOfPreConfigurationDeeplinkEvents = enableTrackingOfPreConfigurationDeeplinkEvents;
        }

        public boolean enableTrackingOfPreConfigurationDeeplinkEvents() {
            return enableTrackingOfPreConfigurationDeeplinkEvents;
        }
    }

    /**
     * Settings for the in-app message actor; a null apiToken is stored as given.
     */
    public static class InAppMsgActorConfiguration {
        /**
         * Kept as given; this class sets no unit or range for it.
         */
        private final long messageRefetchInterval;
        private final String apiToken;
        private final boolean wasFirstLaunch;
        /**
         * Says whether messages are refetched at all, alongside the interval above.
         */
        private final boolean messageRefetchable;
        /**
         * The same flag that TrackerConfiguration carries, held separately so this actor gets its
         * own copy.
         */
        private final boolean enableTrackingOfPreConfigurationDeeplinkEvents;

        public InAppMsgActorConfiguration(long messageRefetchInterval, String apiToken, boolean wasFirstLaunch,
                                          boolean messageRefetchable, boolean enableTrackingOfPreConfigurationDeeplinkEvents) {
            this.messageRefetchInterval = messageRefetchInterval;
            this.apiToken = apiToken;
            this.wasFirstLaunch = wasFirstLaunch;
            this.messageRefetchable = messageRefetchable;
            this.enableTrackingOfPreConfigurationDeeplinkEvents = enableTrackingOfPreConfigurationDeeplinkEvents;
        }

        public long getMessageRefetchInterval() {
            return messageRefetchInterval;
        }

        public String getApiToken() {
            return apiToken;
        }

        public boolean wasFirstLaunch() {
            return wasFirstLaunch;
        }

        public boolean messageRefetchable() {
            return messageRefetchable;
        }

        public boolean getEnableTrackingOfPreConfigurationDeeplinkEvents() {
            return enableTrackingOfPreConfigurationDeeplinkEvents;
        }
    }
}
