package com.valneza.service;

import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.valneza.R;
import com.valneza.api.rpc.registration.nano.RegistrationProto.NotificationMessage;
import com.valneza.data.RemoteMessageParser;
import com.valneza.data.model.realm.Notification;
import com.valneza.util.NotificationHelper;
import com.valneza.util.PrefsHelper;
import com.valneza.util.RealmTransactions;

import timber.log.Timber;

/**
 * Handles the FCM notification pushes (data type "n"): the notification is stored as a Realm
 * Notification, which NotificationsActivity lists, and shown on the "notifications" channel with
 * the text NotificationHelper builds for its type. A push whose time to live (ttl, seconds) has
 * passed is stored but not shown, and nothing is shown while notifications are turned off.
 */
public class NotificationHandler {

    /** One id for all of them: each new notification replaces the last one shown. */
    private static final int NOTIFICATION_ID = 5;

    public static void handleRemoteMessage(Context context, RemoteMessage remoteMessage) {
        NotificationMessage message = RemoteMessageParser.parseNotificationMessage(remoteMessage);
        if (message == null) {
            Timber.w("Dropping a malformed notification push data=%s", remoteMessage.getData());
            return;
        }
        handleNotification(context, message);
    }

    private static void handleNotification(Context context, NotificationMessage message) {
        final Notification notification = Notification.fromMessage(message);
        RealmTransactions.execute(realm -> realm.copyToRealmOrUpdate(notification));
        Timber.d("Stored notification id=%s type=%d", notification.getId(), notification.getType());

        if (!PrefsHelper.isNotificationEnabled(context)) {
            return;
        }
        if (message.ttl > 0 && System.currentTimeMillis() > message.created + message.ttl * 1000L) {
            Timber.d("Notification id=%s expired", notification.getId());
            return;
        }

        String text = NotificationHelper.getNotificationTitle(context, notification);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notifications")
                .setContentTitle(NotificationHelper.getNotificationTitleForType(context, notification.getType()))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setSmallIcon(R.drawable.ic_notification)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setColor(0xff795548)
                .setCategory(NotificationCompat.CATEGORY_SOCIAL)
                .setContentIntent(NotificationHelper.getNotificationPendingIntent(context, notification));

        // The sender's picture, or a letter avatar when there is none; a failure only loses the
        // large icon.
        try {
            NotificationHelper.applyLargeIcon(context, builder, message.iconUrl,
                    message.displayName, (int) message.userId);
        } catch (Exception e) {
            Timber.w(e, "No large icon for notification id=%s", notification.getId());
        }

        int defaults = NotificationCompat.DEFAULT_LIGHTS;
        if (PrefsHelper.isSoundEnabled(context)) {
            defaults |= NotificationCompat.DEFAULT_SOUND;
        }
        if (PrefsHelper.isVibrationEnabled(context)) {
            defaults |= NotificationCompat.DEFAULT_VIBRATE;
        }
        builder.setDefaults(defaults);

        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build());
    }
}
