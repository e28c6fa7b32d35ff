/*
 * Fetches the in-app message list: an HTTP GET on the background queue that sends the session
 * token, the device id, the first-launch flag and the API token as query parameters. The answer is a
 * JSON array, handed to the callback on the main looper; a failed fetch is logged and calls
 * nothing. start fetches again every maxAge until shutdown.
 */
package io.repro.android;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import io.repro.android.actor.util.SessionToken;
import io.repro.android.actorkit.foundation.AbstractActor;
import io.repro.android.util.HttpUtil;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;

public class MessageListFetcher {
    /**
     * Called on the main looper with the parsed list and the token that fetchOnce was given, not
     * whichever session is current by then.
     */
    public interface Callback {
        void onCompleted(JSONArray messages, SessionToken forSessionToken);
    }

    private static final MessageListFetcher instance = new MessageListFetcher();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Serves as the Handler token for the periodic runnable only. shutdown therefore removes that
     * chain, while results that fetchOnce posts without a token still arrive.
     */
    private final Object periodicFetchToken = new Object();
    private String endpoint;
    private long maxAgeMs;
    private String apiToken;
    private String deviceId;
    private boolean firstLaunch;

    public static MessageListFetcher getInstance() {
        return instance;
    }

    /**
     * Must run before fetchOnce or start: while endpoint is still null, Uri.parse throws
     * NullPointerException.
     */
    public synchronized void initialize(String endpoint, long maxAgeMs, String apiToken, String deviceId, boolean firstLaunch) {
        this.endpoint = endpoint;
        this.maxAgeMs = maxAgeMs;
        this.apiToken = apiToken;
        this.deviceId = deviceId;
        this.firstLaunch = firstLaunch;
    }

    public synchronized void fetchOnce(final SessionToken sessionToken, final Callback callback) {
        // The URL is built on the calling thread under the lock, so a later initialize cannot
        // change a request already queued. appendQueryParameter encodes each value, giving
        // session_id, device_id, first_launch=true or false, then token.
        final String url = Uri.parse(endpoint).buildUpon()
                .appendQueryParameter("session_id", sessionToken.sessionId().toString())
                .appendQueryParameter("device_id", deviceId)
                .appendQueryParameter("first_launch", String.valueOf(firstLaunch))
                .appendQueryParameter("token", apiToken)
                .build().toString();
        AbstractActor.commonBackgroundQueue.execute(new Runnable() {
            @Override
            public void run() {
                final JSONArray messages;
                try {
                    messages = new JSONArray(new String(HttpUtil.get(url, 0), StandardCharsets.UTF_8));
                } catch (Exception e) {
                    // Network and JSON errors both end here. e is the last argument, so L appends
                    // its stack trace, and the callback is never called for this fetch.
                    L.Error("Failed to fetch the in-app message list: %s", e);
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCompleted(messages, sessionToken);
                    }
                });
            }
        });
    }

    public synchronized void start(final SessionToken sessionToken, final Callback callback) {
        // Clears any earlier chain first, so repeated start calls leave only one running.
        shutdown();
        // The first fetch comes maxAgeMs after start, not at once, and each run re-posts itself
        // under the same token. With maxAgeMs at 60_000, fetches fall at about 60 s, 120 s and so
        // on of uptime.
        mainHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                fetchOnce(sessionToken, callback);
                mainHandler.postAtTime(this, periodicFetchToken, android.os.SystemClock.uptimeMillis() + maxAgeMs);
            }
        }, periodicFetchToken, android.os.SystemClock.uptimeMillis() + maxAgeMs);
    }

    public synchronized void shutdown() {
        mainHandler.removeCallbacksAndMessages(periodicFetchToken);
    }
}
