package io.repro.android.actor.util;

import android.app.Application;

import androidx.annotation.Nullable;

/**
 * Holds the Application that the Stage setup stored; null before setup.
 */
public class VolatileStorage {
    @Nullable
    private static volatile Application systemApplication;

    @Nullable
    public static Application getSystemApplication() {
        return systemApplication;
    }

    public static void setSystemApplication(Application application) {
        systemApplication = application;
    }
}
