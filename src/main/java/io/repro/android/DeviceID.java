package io.repro.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class DeviceID {
    /**
     * A random UUID, made on the first call and kept in the app's private preferences.
     */
    public static synchronized String get(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("io.repro.device", Context.MODE_PRIVATE);
        String deviceId = prefs.getString("id", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString("id", deviceId).commit();
        }
        return deviceId;
    }
}
