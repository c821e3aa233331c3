package com.valneza.service;

import android.app.IntentService;
import android.content.Context;
import android.os.PowerManager;

/**
 * Base of the services that handle work arriving while the device may be asleep. The starter
 * acquires the shared wake lock once per intent before startService, and the service releases it
 * once when that intent is done, so the device stays awake in between. The lock is reference
 * counted and shared by all such services.
 */
public abstract class WakefulService extends IntentService {

    private static PowerManager.WakeLock wakeLock;

    public WakefulService(String name) {
        super(name);
    }

    public static synchronized PowerManager.WakeLock getWakeLock(Context context) {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) context.getApplicationContext()
                    .getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "valneza:" + WakefulService.class.getSimpleName());
            wakeLock.setReferenceCounted(true);
        }
        return wakeLock;
    }
}
