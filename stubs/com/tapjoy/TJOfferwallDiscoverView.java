/*
 * Stand-in for the ad SDK's offerwall discover view (an ad service, not served here): a plain
 * FrameLayout that remembers the placement whose content was requested, and forgets it when the
 * content is cleared. It shows no ads.
 */
package com.tapjoy;

import android.content.Context;
import android.widget.FrameLayout;

public class TJOfferwallDiscoverView extends FrameLayout {
    private String requestedPlacement;

    public TJOfferwallDiscoverView(Context context) {
        super(context);
    }

    public void requestContent(Context context, String placement) {
        requestedPlacement = placement;
    }

    public void clearContent() {
        requestedPlacement = null;
    }

    public String getRequestedPlacement() {
        return requestedPlacement;
    }
}
