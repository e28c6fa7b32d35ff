/*
 * The offerwall discover platform view for Flutter: it wraps the ad SDK's discover view, requests
 * content for the placement named by the "placement" creation param (no request without one), and
 * clears that content when Flutter disposes the view.
 */
package com.tapjoy.flutter

import android.content.Context
import android.view.View
import com.tapjoy.TJOfferwallDiscoverView
import io.flutter.plugin.platform.PlatformView

class TapjoyOfferwallDiscoverView(
    context: Context,
    @Suppress("UNUSED_PARAMETER") viewId: Int,
    creationParams: Map<String, Any?>?,
) : PlatformView {
    private val discoverView = TJOfferwallDiscoverView(context)

    init {
        val placement = creationParams?.get("placement") as? String
        if (placement != null) {
            discoverView.requestContent(context, placement)
        }
    }

    override fun getView(): View = discoverView

    override fun dispose() {
        discoverView.clearContent()
    }
}
