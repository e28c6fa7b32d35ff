/*
 * An icon campaign's panel: the icon image, its CTA event and URL, whether a touch blacklists it
 * for the session or for good, and whether it stays after a primary press.
 */
package io.repro.android.message.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Pair;

import androidx.annotation.Nullable;

import io.repro.android.message.data.ImageStore;

import org.json.JSONObject;

public class IconPanel extends Panel {
    private final String iconId;
    private final String ctaEvent;
    private final String ctaUrl;
    private final String blacklist;
    private final boolean persistent;

    public IconPanel(String iconId, String imageUrl, JSONObject json) {
        super(imageUrl);
        this.iconId = iconId;
        // isNull is true both for a missing key and for a JSON null, so either leaves the CTA
        // event null. The same holds for cta_url below.
        this.ctaEvent = json.isNull("cta_event") ? null : json.optString("cta_event");
        this.ctaUrl = json.isNull("cta_url") ? null : json.optString("cta_url");
        // A missing blacklist becomes "", which matches neither "session" nor "forever", so a
        // touch blacklists nothing.
        this.blacklist = json.optString("blacklist", "");
        this.persistent = json.optBoolean("persistent", false);
    }

    public String getIconId() {
        return iconId;
    }

    @Nullable
    public String getCtaEvent() {
        return ctaEvent;
    }

    @Nullable
    public String getCtaUrl() {
        return ctaUrl;
    }

    public boolean shouldBlacklistForSession() {
        return "session".equals(blacklist);
    }

    public boolean shouldBlacklistForever() {
        return "forever".equals(blacklist);
    }

    public boolean isPersistent() {
        return persistent;
    }

    @Nullable
    public Bitmap getIconImageDataFromCache(Context context) {
        // Reads the file cache only and downloads nothing. Returns null when the icon's file is
        // missing or can't be decoded.
        Pair<String, Bitmap> image = ImageStore.getInstance(context).getPanelImage(this);
        return image == null ? null : image.second;
    }
}
