/*
 * Supplies one device UUID per process. It is loaded from private preferences, or generated and
 * saved on first use, so it stays the same across restarts while app data remains.
 */
package com.lordevia.wrapper;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class SBDeviceUuidFactory {

    private static final String PREFS_FILE = "device_id.xml";
    private static final String PREFS_DEVICE_ID = "device_id";

    private static volatile UUID uuid;

    public SBDeviceUuidFactory(Context context) {
        // Double-checked locking on the volatile field: only the first constructor call reads
        // preferences, and later calls with any context reuse the cached value.
        if (uuid == null) {
            synchronized (SBDeviceUuidFactory.class) {
                if (uuid == null) {
                    SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
                    String id = prefs.getString(PREFS_DEVICE_ID, null);
                    if (id != null) {
                        uuid = UUID.fromString(id);
                    } else {
                        uuid = UUID.randomUUID();
                        prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
                    }
                }
            }
        }
    }

    public UUID getDeviceUuid() {
        return uuid;
    }
}
