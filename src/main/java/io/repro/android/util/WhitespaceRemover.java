package io.repro.android.util;

public class WhitespaceRemover {
    public enum TargetType {
        CustomEventName
    }

    /**
     * Strips leading and trailing white space.
     */
    public static String remove(String text, TargetType targetType) {
        return text.trim();
    }
}
