package com.brilalor.live_activities;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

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
        assertEquals(1, logs.size());
        assertEquals(Log.ERROR, logs.get(0).type);
        assertEquals("LiveActivityManagerHolder.instance is null — ignoring push", logs.get(0).msg);
    }
}
