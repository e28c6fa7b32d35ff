/*
 * Keeps the current user ID in one static string shared by every caller and guarded by one lock,
 * and persists it under key "id" in the "io.repro.user" shared preferences. A caller's ID is
 * checked, cut to 191 characters and stored. When it differs from the held value, the user profile
 * and the stage's configurator, in-app messages and chunk uploader are told, in that order.
 * Without an Application the disk write is deferred by a flag until
 * saveOrReloadUserAnnotationInCaseApplicationBecomesAvailable receives one. That method also loads
 * a saved ID when none is held.
 */
package io.repro.android.actor.util;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import io.repro.android.L;
import io.repro.android.actor.Stage;

public class UserAnnotation {
    private final static int USER_ID_LENGTH_MAX = 191;
    private static final Object userAnnotationLock = new Object();
    private static String userAnnotation = "";
    /**
     * Set when an ID was accepted without an Application to write it with, and cleared once the
     * deferred write runs.
     */
    private static boolean valueMustBeSavedLater = false;

    @Nullable
    public static String getCurrentUserAnnotationWithLoadingFromUserProfile(Application app) {
        synchronized (userAnnotationLock) {
            // An empty string means nothing is held yet, so when no ID has been saved, preferences
            // are read again on every call.
            if (userAnnotation.isEmpty()) {
                userAnnotation = loadPreviouslySavedValueFromUserProfiles(app);
            }
            return userAnnotation;
        }
    }

    public static String getCurrentUserAnnotationAssumingItWasAlreadySet() {
        synchronized (userAnnotationLock) {
            return userAnnotation;
        }
    }

    private static String loadPreviouslySavedValueFromUserProfiles(Application app) {
        SharedPreferences prefs = app.getSharedPreferences("io.repro.user", Context.MODE_PRIVATE);

        // Yields "" when nothing was saved, which the callers treat as no ID.
        return prefs.getString("id", "");
    }

    public static void processUnsafeUserProvidedUserAnnotation(String userAnnotation) {
        if (userAnnotation == null) {
            L.Error("It is not possible to pass 'null' as User ID");
            return;
        }
        if (userAnnotation.isEmpty()) {
            L.Warn("User ID cannot be an empty string");
            return;
        }
        // This only logs. The null Application then reaches validateAndSaveNewUserAnnotation,
        // which keeps the value in memory and defers the write.
        if (VolatileStorage.getSystemApplication() == null) {
            L.Warn("Repro.setUserID() called before setup was called. Will be handled gracefully, but should be avoided.");
        }

        // True only when the value changed, so passing the same ID again skips every notification
        // below.
        boolean isNewUser = UserAnnotation.validateAndSaveNewUserAnnotation(userAnnotation, VolatileStorage.getSystemApplication());
        if (isNewUser) {
            // Reads back the stored value so the listeners receive the trimmed form rather than
            // the raw argument.
            String newUserAnnotation = getCurrentUserAnnotationAssumingItWasAlreadySet();
            UserProfile.reloadUserForNewAnnotation(newUserAnnotation);
            Stage.stage().configurator().userAnnotationHasChangedTo(newUserAnnotation);
            Stage.stage().inAppMsg().userAnnotationChangedTo(newUserAnnotation);
            Stage.stage().chunkUploader().userAnnotationChangedTo(newUserAnnotation);
        }
    }

    public static void saveOrReloadUserAnnotationInCaseApplicationBecomesAvailable(Application app) {
        synchronized (userAnnotationLock) {
            // A deferred value takes priority over loading, so an ID set before setup is written
            // out instead of being replaced by the previously saved one.
            if (valueMustBeSavedLater) {
                valueMustBeSavedLater = false;
                saveValueIntoUserProfiles(userAnnotation, app);
            } else if (userAnnotation.isEmpty()) {
                userAnnotation = loadPreviouslySavedValueFromUserProfiles(app);
            }
        }
    }

    private static void saveValueIntoUserProfiles(String userAnnotation, Application app) {
        SharedPreferences prefs = app.getSharedPreferences("io.repro.user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("id", userAnnotation);
        editor.commit();
    }

    private static boolean userAnnotationNeedsTrimming(String newAnnotation) {
        return newAnnotation.length() > USER_ID_LENGTH_MAX;
    }

    public static boolean validateAndSaveNewUserAnnotation(String newAnnotation, @Nullable Application context) {
        boolean newAnnotationIsDifferentFromOldAnnotation;
        // Example: a 200-character ID keeps characters 0 to 190 and is compared and stored in that
        // form. A 191-character ID is left unchanged.
        if (userAnnotationNeedsTrimming(newAnnotation)) {
            String trimmedAnnotation = newAnnotation.substring(0, USER_ID_LENGTH_MAX);
            L.Warn(
                    "Too long user id : The user id must be shorter than " + USER_ID_LENGTH_MAX + " characters. It is trimmed to fit within " + USER_ID_LENGTH_MAX + " characters.\n" +
                            "original: '" + newAnnotation + "'\n" +
                            "trimmed:  '" + trimmedAnnotation + "'");
            newAnnotation = trimmedAnnotation;
        }
        synchronized (userAnnotationLock) {
            // Comparison and assignment share the lock, so when two callers pass the same new ID,
            // only the first sees it as different.
            if (userAnnotation.equals(newAnnotation)) {
                newAnnotationIsDifferentFromOldAnnotation = false;
                L.Info("Won't set user ID to '%s', already set to this value", newAnnotation);
            } else {
                userAnnotation = newAnnotation;
                // With an Application the value is committed to preferences at once. Otherwise the
                // flag tells saveOrReloadUserAnnotationInCaseApplicationBecomesAvailable to write
                // it later.
                if (context != null) {
                    saveValueIntoUserProfiles(newAnnotation, context);
                } else {
                    valueMustBeSavedLater = true;
                }
                L.Info("Set user ID: " + newAnnotation);
                newAnnotationIsDifferentFromOldAnnotation = true;
            }
        }
        return newAnnotationIsDifferentFromOldAnnotation;
    }
}
