/*
 * Checks an event's content before it is tracked: the name is not empty, a custom event's name
 * does not take the internal "___" prefix, property and extra keys are not empty, and values are
 * String, Number, Boolean or null.
 */
package io.repro.android.tracking;

import androidx.annotation.Nullable;

import java.util.Map;

public class EventValidator {
    private static final String INTERNAL_PREFIX = "___";

    private final String name;
    @Nullable private final Map<String, Object> properties;
    @Nullable private final Map<String, Object> extras;
    /**
     * Holds the message of the latest failed check. It is null until a check fails and is not
     * cleared by a later success.
     */
    private String errorMessage;

    public EventValidator(String name, @Nullable Map<String, Object> properties, @Nullable Map<String, Object> extras) {
        this.name = name;
        this.properties = properties;
        this.extras = extras;
    }

    public boolean validateCustomEvent() {
        // A null name skips this check and then fails the empty-name check in
        // validateStandardEvent.
        if (name != null && name.startsWith(INTERNAL_PREFIX)) {
            errorMessage = "Event name must not start with '" + INTERNAL_PREFIX + "'";
            return false;
        }
        return validateStandardEvent();
    }

    public boolean validateStandardEvent() {
        if (name == null || name.isEmpty()) {
            errorMessage = "Event name must not be empty";
            return false;
        }
        // Properties are checked before extras, and checking stops at the first bad entry, so only
        // one error is reported.
        return validateValues("property", properties) && validateValues("extra", extras);
    }

    private boolean validateValues(String kind, @Nullable Map<String, Object> values) {
        if (values == null) {
            return true;
        }
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (entry.getKey() == null || entry.getKey().isEmpty()) {
                errorMessage = "Event " + kind + " key must not be empty";
                return false;
            }
            // Null values pass; any other value must be a String, Number or Boolean. A Date under
            // key "day" fails with "Event property 'day' has an unsupported value type: Date".
            if (value != null && !(value instanceof String || value instanceof Number || value instanceof Boolean)) {
                errorMessage = "Event " + kind + " '" + entry.getKey() + "' has an unsupported value type: "
                        + value.getClass().getSimpleName();
                return false;
            }
        }
        return true;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
