/*
 * Downloads and keeps the HTML markup of overlay messages, on the background queue. When messages
 * are refetchable, a new download replaces what is kept; otherwise markup already kept is not
 * fetched again. clearAllTasks cancels pending downloads and drops what is kept.
 */
package io.repro.android.message.data;

import androidx.annotation.Nullable;

import io.repro.android.L;
import io.repro.android.actorkit.foundation.AbstractActor;
import io.repro.android.util.HttpUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class MarkupStore {
    private static final MarkupStore instance = new MarkupStore();

    private final Map<String, String> markups = new ConcurrentHashMap<>();
    private final AtomicInteger generation = new AtomicInteger();
    private volatile boolean inAppMessageRefetchable = false;

    public static MarkupStore getInstance() {
        return instance;
    }

    public void setInAppMessageRefetchable(boolean refetchable) {
        inAppMessageRefetchable = refetchable;
    }

    public void downloadInBackground(final String url) {
        if (!inAppMessageRefetchable && markups.containsKey(url)) {
            return;
        }
        final int queuedGeneration = generation.get();
        AbstractActor.commonBackgroundQueue.execute(new Runnable() {
            @Override
            public void run() {
                if (queuedGeneration == generation.get()) {
                    download(url, queuedGeneration);
                }
            }
        });
    }

    /**
     * The kept markup, else downloaded now (so called on the background queue); null on failure.
     */
    @Nullable
    public String getMarkup(String url) {
        String markup = markups.get(url);
        return markup != null ? markup : download(url, generation.get());
    }

    @Nullable
    private String download(String url, int queuedGeneration) {
        try {
            String markup = new String(HttpUtil.get(url, 0), StandardCharsets.UTF_8);
            if (queuedGeneration == generation.get()) {
                markups.put(url, markup);
            }
            return markup;
        } catch (IOException e) {
            L.Warn("Failed to download markup '%s': %s", url, e);
            return null;
        }
    }

    public void clearAllTasks() {
        generation.incrementAndGet();
        markups.clear();
    }
}
