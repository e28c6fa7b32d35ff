package io.repro.android;

import java.util.Map;

public class StandardEventBundler {
    /**
     * A standard event as the tracker takes it: its name, properties and extras.
     */
    public static class StandardEventBundle {
        public final String type;
        public final Map<String, Object> properties;
        public final Map<String, Object> extras;

        public StandardEventBundle(String type, Map<String, Object> properties, Map<String, Object> extras) {
            this.type = type;
            this.properties = properties;
            this.extras = extras;
        }
    }
}
