// Stand-in for Firebase Instance ID's FirebaseInstanceIdService (firebase-iid of the FirebaseInstanceIdService era is not served here).
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Told when the registration token is made or changes: an intent with action
 * "com.google.firebase.INSTANCE_ID_EVENT" runs onTokenRefresh on a background thread, after
 * which the service stops.
 */
public class FirebaseInstanceIdService extends Service {

    private static final String ACTION_INSTANCE_ID_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (intent == null || !ACTION_INSTANCE_ID_EVENT.equals(intent.getAction())) {
            stopSelfResult(startId);
            return START_NOT_STICKY;
        }
        new Thread(() -> {
            try {
                onTokenRefresh();
            } finally {
                stopSelfResult(startId);
            }
        }, "FirebaseInstanceIdService").start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
