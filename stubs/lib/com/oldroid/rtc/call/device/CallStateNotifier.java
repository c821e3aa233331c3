// Stand-in for the maker's call library (com.oldroid.rtc, not obtainable): tells the device that a call is going on, a plain device.
package com.oldroid.rtc.call.device;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the device awake while a call is being set up or runs: any state but IDLE holds a
 * partial wake lock, IDLE releases it.
 */
public class CallStateNotifier {

    public enum State {
        IDLE, PROCESSING, IN_CALL
    }

    private final PowerManager.WakeLock wakeLock;

    public CallStateNotifier(Context context) {
        PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager != null
                ? powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CallStateNotifier")
                : null;
        if (wakeLock != null) {
            wakeLock.setReferenceCounted(false);
        }
    }

    public synchronized void setState(State state) {
        if (wakeLock == null) {
            return;
        }
        if (state == State.IDLE) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        } else if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }
}
