/*
 * Builds the bare incoming-call notification on the "calls" channel, with the launcher icon and
 * the incoming-call string as title, without actions or a content intent.
 */
package com.valneza.service.call;

import android.app.Notification;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.valneza.R;

public class CallNotificationFactory {

    public static Notification buildIncomingCallNotification(Context context) {

        return new NotificationCompat.Builder(context, "calls")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.incoming_call))
                .build();
    }
}
