/*
 * A tracked event: its type, name, properties, extras, metadata, the time it happened, and the
 * recovery file it was written to.
 */
package io.repro.android.message.trigger;

import androidx.annotation.Nullable;

import java.io.File;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Event implements EventProtocol {
    private final EventType eventType;
    private final String name;
    @Nullable private final Map<String, Object> properties;
    @Nullable private final Map<String, Object> extras;
    @Nullable private final Map<String, Object> metadata;
    private final Date timeStamp;
    /**
     * The field is volatile so that a file linked on one thread is seen by readers on another. It
     * stays null until linkWithCorrespondingEventFile is called.
     */
    @Nullable private volatile File correspondingEventFile;

    private Event(EventType eventType, String name, @Nullable Map<String, Object> properties,
                  @Nullable Map<String, Object> extras, @Nullable Map<String, Object> metadata, Date timeStamp) {
        this.eventType = eventType;
        this.name = name;
        this.properties = properties;
        this.extras = extras;
        this.metadata = metadata;
        this.timeStamp = timeStamp;
    }

    public static Event createEventWithType(EventType type) {
        // The name comes from the type's fixed name, which is null for the custom, standard and
        // deep-link preload types.
        return createEventWithType(type, null, null, null);
    }

    public static Event createEventWithType(EventType type, @Nullable Map<String, Object> properties) {
        return createEventWithType(type, properties, null, null);
    }

    public static Event createEventWithType(EventType type, String name, @Nullable Map<String, Object> params) {
        // The caller's name is used instead of the type's fixed name, and params become the
        // properties.
        return new Event(type, name, params, null, null, new Date());
    }

    public static Event createEventWithType(EventType type, @Nullable Map<String, Object> payload,
                                            @Nullable Map<String, Object> extras, @Nullable Map<String, Object> metadata) {
        // The payload map becomes the event's properties, and the timestamp is taken now.
        return new Event(type, type.fixedName, payload, extras, metadata, new Date());
    }

    public static Event createCustomEventWithName(String name, @Nullable Map<String, Object> params) {
        return createEventWithType(EventType.EventTypeCustom, name, params);
    }

    public static Event createStandardEventWithType(String type, @Nullable Map<String, Object> properties,
                                                    @Nullable Map<String, Object> extras) {
        // The type string given is stored as the event's name under the standard type.
        return new Event(EventType.EventTypeStandard, type, properties, extras, null, new Date());
    }

    public static Event createEventWithFixedTime(EventType type, @Nullable Map<String, Object> payload, Date time) {
        // The given time is kept instead of now.
        return new Event(type, type.fixedName, payload, null, null, time);
    }

    @Override
    public EventType getEventType() {
        return eventType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Nullable
    public Map<String, Object> getProperties() {
        return properties;
    }

    @Nullable
    public Map<String, Object> getExtras() {
        return extras;
    }

    @Override
    public Date getTimeStamp() {
        return timeStamp;
    }

    @Override
    public JSONObject encodeToJsonObjectForRecoveryArchivation() throws JSONException {
        JSONObject json = new JSONObject();
        // The type is written by its enum constant name, for example "EventTypeCustom", and the
        // time is written below as epoch milliseconds.
        json.put("type", eventType.name());
        json.put("name", name);
        json.put("properties", toJson(properties));
        json.put("extras", toJson(extras));
        json.put("metadata", toJson(metadata));
        json.put("time", timeStamp.getTime());
        return json;
    }

    private static Object toJson(@Nullable Map<String, Object> map) {
        // A null map is written as JSONObject.NULL, so the properties, extras and metadata keys
        // are always present in the archived JSON. A non-null map is wrapped into a JSONObject.
        return map == null ? JSONObject.NULL : JSONObject.wrap(map);
    }

    @Override
    public void linkWithCorrespondingEventFile(File file) {
        correspondingEventFile = file;
    }

    @Nullable
    @Override
    public File getCorrespondingEventFile() {
        return correspondingEventFile;
    }

    @Override
    public String toString() {
        return "Event{" + eventType + ", name: '" + name + "', properties: " + properties + "}";
    }
}
