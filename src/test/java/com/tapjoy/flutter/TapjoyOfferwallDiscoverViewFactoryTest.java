/*
 * Tests the Flutter platform view factory. A "placement" entry in the creation parameters makes
 * the created view request that placement, and dispose clears the request. Null parameters, or
 * parameters without that key, leave the view without a request.
 */
package com.tapjoy.flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.tapjoy.TJOfferwallDiscoverView;

import io.flutter.plugin.platform.PlatformView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TapjoyOfferwallDiscoverViewFactoryTest {

    @Test
    public void createRequestsTheNamedPlacementAndDisposeClearsIt() {
        PlatformView view = new TapjoyOfferwallDiscoverViewFactory().create(
                RuntimeEnvironment.getApplication(), 7, Collections.singletonMap("placement", "offerwall_discover"));
        // The platform view's Android view is the discover view itself, so it can be cast and
        // asked which placement it requested.
        TJOfferwallDiscoverView discoverView = (TJOfferwallDiscoverView) view.getView();
        assertEquals("offerwall_discover", discoverView.getRequestedPlacement());
        view.dispose();
        // After dispose the requested placement reads null again.
        assertNull(discoverView.getRequestedPlacement());
    }

    @Test
    public void noPlacementMakesNoRequest() {
        // The view ids (7, 1, 2) are passed but never checked.
        PlatformView withoutParams = new TapjoyOfferwallDiscoverViewFactory().create(RuntimeEnvironment.getApplication(), 1, null);
        assertNull(((TJOfferwallDiscoverView) withoutParams.getView()).getRequestedPlacement());
        PlatformView withOtherParams = new TapjoyOfferwallDiscoverViewFactory().create(
                RuntimeEnvironment.getApplication(), 2, Collections.singletonMap("other", "x"));
        assertNull(((TJOfferwallDiscoverView) withOtherParams.getView()).getRequestedPlacement());
    }
}
