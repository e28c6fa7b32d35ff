/*
 * Holds, for the process's life, the universal link URL patterns (regular expressions) and the
 * callback that takes a URL matching one of them instead of it being opened.
 */
package io.repro.android;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class UniversalLinkVolatileStorage {
    private static final UniversalLinkVolatileStorage instance = new UniversalLinkVolatileStorage();

    private List<Pattern> urlPatterns = new ArrayList<>();
    @Nullable
    private Repro.OpenUrlCallback openUrlCallback;

    public static UniversalLinkVolatileStorage getInstance() {
        return instance;
    }

    public synchronized void setUniversalLinkUrlPatterns(List<String> patterns) {
        List<Pattern> compiled = new ArrayList<>();
        for (String pattern : patterns) {
            compiled.add(Pattern.compile(pattern));
        }
        urlPatterns = compiled;
    }

    public synchronized boolean isMatchUniversalLinkUrlPattern(String url) {
        for (Pattern pattern : urlPatterns) {
            if (pattern.matcher(url).matches()) {
                return true;
            }
        }
        return false;
    }

    public synchronized void setOpenUrlCallback(@Nullable Repro.OpenUrlCallback callback) {
        openUrlCallback = callback;
    }

    @Nullable
    public synchronized Repro.OpenUrlCallback getOpenUrlCallback() {
        return openUrlCallback;
    }
}
