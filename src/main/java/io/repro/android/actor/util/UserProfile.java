/*
 * Keeps the current user's annotation in a static field and logs the old and new values each time
 * it is replaced.
 */
package io.repro.android.actor.util;

import io.repro.android.L;

/**
 * The user whose profile is current.
 */
public class UserProfile {
    private static volatile String currentUser = "";

    public static void reloadUserForNewAnnotation(String userAnnotation) {
        L.Info("User profile switched from '%s' to '%s'", currentUser, userAnnotation);
        currentUser = userAnnotation;
    }
}
