/*
 * Receives Firebase Cloud Messaging pushes, lets the base service process each one, then logs an
 * error and does nothing further with the message.
 */
package com.brilalor.live_activities

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class LiveActivityFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // Logged at error level on every received message, whatever its content.
        Log.e("LiveActivityFirebaseMessagingService", "LiveActivityManagerHolder.instance is null — ignoring push")
    }
}
