/*
 * Builds the offerwall discover platform view for Flutter: arguments decoded by the standard
 * message codec are cast to a nullable map and passed with the context and view id to the view.
 */
package com.tapjoy.flutter

import android.content.Context
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * Factory fuer die TapjoyOfferwallDiscoverView.
 *
 * Die Creation-Params werden als Map<String, Any?> unveraendert an die
 * View weitergereicht.
 */
class TapjoyOfferwallDiscoverViewFactory : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    @Suppress("UNCHECKED_CAST")
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        val creationParams = args as Map<String, Any?>?
        return TapjoyOfferwallDiscoverView(context, viewId, creationParams)
    }
}
