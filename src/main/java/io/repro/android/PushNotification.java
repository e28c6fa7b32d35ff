/*
 * Asks the system NotificationManager whether notifications are enabled for this app and returns
 * its answer unchanged.
 */
package io.repro.android;

import android.app.NotificationManager;
import android.content.Context;

public class PushNotification {
    /**
     * Whether the system lets this app show notifications.
     */
    public static boolean areNotificationsEnabled(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return manager.areNotificationsEnabled();
    }
}
