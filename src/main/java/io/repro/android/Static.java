/*
 * Fixed names and places of the library: the session recovery files and folder, and the API
 * endpoints, which hang off a base URL that the library's caller sets (there is no built-in one).
 */
package io.repro.android;

import android.content.Context;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class Static {
    private static volatile String apiBaseUrl;

    public static void setApiBaseUrl(String baseUrl) {
        apiBaseUrl = baseUrl;
    }

    public static String fileName_RecoveryContext() {
        return "context.json";
    }

    public static String fileName_RecoveryMetadata() {
        return "metadata.json";
    }

    /**
     * The folder under the app's files that holds one folder a session; created when missing.
     */
    public static File directorySessionRecovery(Context context) {
        File directory = new File(context.getFilesDir(), "io.repro.session_recovery");
        directory.mkdirs();
        return directory;
    }

    public static URL endpoint_messageList() {
        return endpoint("/message_list.json");
    }

    public static URL endpoint_chunk() {
        return endpoint("/chunks");
    }

    private static URL endpoint(String path) {
        if (apiBaseUrl == null) {
            throw new IllegalStateException("The API base URL was never set");
        }
        try {
            return new URL(apiBaseUrl + path);
        } catch (MalformedURLException e) {
            throw new IllegalStateException("Bad API base URL: " + apiBaseUrl, e);
        }
    }
}
