package com.valneza.service.gcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.valneza.service.NotificationHandler;
import com.valneza.service.call.CallEventHandler;
import com.valneza.service.message.MessageHandler;

import timber.log.Timber;

import java.util.Map;

/**
 * Dispatches incoming FCM messages to their handlers by message type
 */
public class FcmService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String from = message.getFrom();
        Map<String, String> data = message.getData();
        // Any handler exception is logged here, so a bad message does not escape
        // onMessageReceived.
        try {
            Timber.d("From=%s data=%s", from, data);

            // Topic senders ("/topics/...") are skipped. Others go by data "type": "m" for
            // messages, "c" for calls, "n" for notifications. Other types are ignored.
            if(from == null || !from.startsWith("/topics/")) {

                String type = data.get("type");
                if("m".equals(type)) {
                    MessageHandler.handleRemoteMessage(this, message);

                } else if ("c".equals(type)) {
                    CallEventHandler.handleRemoteMessage(this, message);

                } else if("n".equals(type)) {
                    // handle notification
                    NotificationHandler.handleRemoteMessage(this, message);
                }
            }

        } catch (Exception e) {
            Timber.e(e, "Failed to handle gcm message. from=%s data=%s", from, data.toString());
        }
    }

    @Override
    public void onDeletedMessages() {
        logMessage("Deleted messages on server");
    }

    @Override
    public void onMessageSent(String msgId) {
        logMessage("Upstream message sent. Id=" + msgId);
    }

    private void logMessage(String msg) {
        Timber.i("msg=%s", msg);
    }
}
