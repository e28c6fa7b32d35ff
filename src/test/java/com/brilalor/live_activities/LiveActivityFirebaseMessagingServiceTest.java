/*
 * Exercises the messaging service with no live-activity manager registered: a push arriving in
 * that state must produce exactly one error log and nothing else under the service's tag. A second
 * test parses the module's manifest to check that the service is declared and subscribed to the
 * messaging-event action.
 */
package com.brilalor.live_activities;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LiveActivityFirebaseMessagingServiceTest {

    @Test
    public void receivedPushIsLoggedAsIgnored() {
        LiveActivityFirebaseMessagingService service =
                Robolectric.buildService(LiveActivityFirebaseMessagingService.class).create().get();
        Bundle data = new Bundle();
        data.putString("event", "update");
        service.onMessageReceived(new RemoteMessage(data));

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("LiveActivityFirebaseMessagingService");
        // Exactly one entry is expected, so any extra log under this tag during onMessageReceived
        // would fail the test.
        assertEquals(1, logs.size());
        assertEquals(Log.ERROR, logs.get(0).type);
        assertEquals("LiveActivityManagerHolder.instance is null — ignoring push", logs.get(0).msg);
    }

    @Test
    public void manifestDeclaresTheServiceForMessagingEvents() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, getAttributeNS cannot resolve android:name by its namespace
        // URI.
        factory.setNamespaceAware(true);
        Element service = (Element) factory.newDocumentBuilder()
                .parse(new File("src/main/AndroidManifest.xml")).getElementsByTagName("service").item(0);
        String android = "http://schemas.android.com/apk/res/android";
        assertEquals(LiveActivityFirebaseMessagingService.class.getName(), service.getAttributeNS(android, "name"));
        Element action = (Element) service.getElementsByTagName("action").item(0);
        assertEquals("com.google.firebase.MESSAGING_EVENT", action.getAttributeNS(android, "name"));
    }
}
