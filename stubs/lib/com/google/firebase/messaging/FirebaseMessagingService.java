// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (firebase-messaging of the FirebaseInstanceIdService era is not served here).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Receives the messages delivered to the app: an intent with action
 * "com.google.firebase.MESSAGING_EVENT" (or the older "com.google.android.c2dm.intent.RECEIVE")
 * whose extras are the message. "message_type" = "deleted_messages" reports dropped messages and
 * "send_event" reports an upstream message that was sent ("google.message_id"). Each intent is
 * handled on one background thread, in arrival order, and the service stops once it is idle.
 */
public abstract class FirebaseMessagingService extends Service {

    private static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Object lock = new Object();
    private int lastStartId;
    private int running;

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onDeletedMessages() {
    }

    public void onMessageSent(String msgId) {
    }

    @Override
    public final int onStartCommand(final Intent intent, int flags, final int startId) {
        synchronized (lock) {
            lastStartId = startId;
            running++;
        }
        executor.execute(() -> {
            try {
                handleIntent(intent);
            } finally {
                synchronized (lock) {
                    running--;
                    if (running == 0) {
                        stopSelfResult(lastStartId);
                    }
                }
            }
        });
        return START_NOT_STICKY;
    }

    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (!ACTION_MESSAGING_EVENT.equals(action) && !ACTION_RECEIVE.equals(action)) {
            return;
        }
        String messageType = intent.getStringExtra("message_type");
        if (messageType == null || "gcm".equals(messageType)) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        } else if ("deleted_messages".equals(messageType)) {
            onDeletedMessages();
        } else if ("send_event".equals(messageType)) {
            onMessageSent(intent.getStringExtra("google.message_id"));
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }
}
