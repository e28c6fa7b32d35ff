package io.repro.android.actor;

/**
 * Which control of an icon the user touched.
 */
public enum DismissalResponse {
    PRIMARY_BUTTON,
    DISMISS_BUTTON
}
