/*
 * Short debug and verbose log calls, written through L.
 */
package io.repro.android;

public class Log {
    public static void d(String message) {
        L.Debug(message);
    }

    public static void v(String message) {
        L.Trace(message);
    }
}
