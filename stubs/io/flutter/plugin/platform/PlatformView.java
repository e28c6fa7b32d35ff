/*
 * Stand-in for the Flutter engine's platform view (the Flutter host is not served here): the
 * Android view that the host embeds, and the call that the host makes when it drops it.
 */
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();
}
