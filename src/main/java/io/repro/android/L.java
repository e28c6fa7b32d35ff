/*
 * The library's logger: each level formats its message with String.format(Locale.US, ...) when
 * arguments are given, logs a Throwable last argument as the throwable, and writes to
 * android.util.Log under one tag.
 */
package io.repro.android;

import java.util.Locale;

public class L {
    private static final String TAG = "Repro";

    public static void Trace(String format, Object... args) {
        log(android.util.Log.VERBOSE, format, args);
    }

    public static void Debug(String format, Object... args) {
        log(android.util.Log.DEBUG, format, args);
    }

    public static void Info(String format, Object... args) {
        log(android.util.Log.INFO, format, args);
    }

    public static void Warn(String format, Object... args) {
        log(android.util.Log.WARN, format, args);
    }

    public static void Error(String format, Object... args) {
        log(android.util.Log.ERROR, format, args);
    }

    public static void Assert(String format, Object... args) {
        log(android.util.Log.ASSERT, format, args);
    }

    private static void log(int priority, String format, Object[] args) {
        String message = args.length == 0 ? format : String.format(Locale.US, format, args);
        if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
            message += '\n' + android.util.Log.getStackTraceString((Throwable) args[args.length - 1]);
        }
        android.util.Log.println(priority, TAG, message);
    }
}
