/*
 * Defines the contract that Event implements, together with the event types and their fixed names.
 * Factory methods that take only a type name the event by fixedName, while custom and standard
 * events carry a name given by the caller, so their fixedName is null.
 */
package io.repro.android.message.trigger;

import androidx.annotation.Nullable;

import java.io.File;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One tracked event as the actors, the recovery archive and the chunk uploader see it.
 */
public interface EventProtocol {
    /**
     * All fixed names start with "___", the prefix that EventValidator refuses in custom event
     * names, so a custom event can't take an internal event's name.
     */
    enum EventType {
        EventTypeCustom(null),
        EventTypeStandard(null),
        EventTypeInternalSessionStart("___session_start"),
        EventTypeInternalSessionEnd("___session_end"),
        EventTypeInternalOpenedPushNotification("___opened_push_notification"),
        EventTypeInternalUpdateUserProfile("___update_user_profile"),
        EventTypeInternalSubscribeEmailChannel("___subscribe_email_channel"),
        EventTypeInternalUnsubscribeEmailChannel("___unsubscribe_email_channel"),
        EventTypeInternalLinkLineId("___link_line_id"),
        EventTypeInternalUnlinkLineId("___unlink_line_id"),
        EventTypeInternalInAppMsgPresented("___in_app_message_presented"),
        EventTypeInternalInAppMsgDismissed("___in_app_message_dismissed"),
        EventTypeInternalFirstLaunch("___first_launch"),
        EventTypeInternalRemoteConfigActivated("___remote_config_activated"),
        /**
         * This type has no fixed name, so an event created from the type alone has a null name.
         */
        EventTypeFakeDeepLinkUrlPreloadOnBoot(null),
        EventTypeFakeShowInAppMsgAfterConfigure("___show_in_app_message_after_configure");

        /**
         * The fixed name of an internal event; null where the caller names the event.
         */
        @Nullable
        public final String fixedName;

        EventType(@Nullable String fixedName) {
            this.fixedName = fixedName;
        }
    }

    EventType getEventType();

    String getName();

    Date getTimeStamp();

    JSONObject encodeToJsonObjectForRecoveryArchivation() throws JSONException;

    void linkWithCorrespondingEventFile(File file);

    @Nullable
    File getCorrespondingEventFile();
}
