package io.repro.android;

import android.net.Uri;

public class Repro {
    /**
     * Receives a URL that matched a stored universal link pattern instead of it being opened.
     */
    public interface OpenUrlCallback {
        void onOpened(Uri uri);
    }
}
