package io.repro.android;

public class Environment {
    /**
     * Whether the in-app message list may archive which messages were shown.
     */
    public static boolean inAppArchivable = true;
}
