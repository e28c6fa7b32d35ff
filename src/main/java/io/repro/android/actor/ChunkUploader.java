/*
 * Uploads tracked events. Each call sends its events as one chunk, on the background queue, as a
 * JSON POST to the chunk endpoint: the device id, the user ID last handed to it and the events.
 * After a 2xx answer the events' recovery files are removed; on failure they stay.
 */
package io.repro.android.actor;

import android.app.Application;

import io.repro.android.DeviceID;
import io.repro.android.L;
import io.repro.android.Static;
import io.repro.android.actor.util.VolatileStorage;
import io.repro.android.actorkit.foundation.AbstractActor;
import io.repro.android.message.trigger.EventProtocol;
import io.repro.android.util.HttpUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChunkUploader {
    private volatile String userAnnotation = "";

    public void startCycleWithEvents(List<EventProtocol> events) {
        upload(new ArrayList<>(events));
    }

    public void uploadInCycleEvent(EventProtocol event) {
        upload(Collections.singletonList(event));
    }

    public void endCycleWithEvent(EventProtocol event) {
        upload(Collections.singletonList(event));
    }

    public void userAnnotationChangedTo(String userAnnotation) {
        this.userAnnotation = userAnnotation;
    }

    private void upload(final List<EventProtocol> events) {
        final Application application = VolatileStorage.getSystemApplication();
        final String userId = userAnnotation;
        AbstractActor.commonBackgroundQueue.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONArray encodedEvents = new JSONArray();
                    for (EventProtocol event : events) {
                        encodedEvents.put(event.encodeToJsonObjectForRecoveryArchivation());
                    }
                    JSONObject chunk = new JSONObject();
                    chunk.put("device_id", DeviceID.get(application));
                    chunk.put("user_id", userId);
                    chunk.put("events", encodedEvents);
                    HttpUtil.postJson(Static.endpoint_chunk().toString(), chunk.toString());
                } catch (Exception e) {
                    L.Error("Chunk upload of %d events failed; their recovery files stay.", events.size(), e);
                    return;
                }
                for (EventProtocol event : events) {
                    File eventFile = event.getCorrespondingEventFile();
                    if (eventFile != null) {
                        eventFile.delete();
                    }
                }
            }
        });
    }
}
