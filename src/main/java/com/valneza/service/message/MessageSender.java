/*
 * Sends one outgoing chat message per intent on the IntentService worker thread. enqueueMessage
 * packs the recipient, type and text into the intent. onHandleIntent validates them, injects the
 * SessionManager, shows an ongoing "sending" notification, and waits for the result of
 * AsyncCalls.query. On a non-null SendResult it stores the chat, the message and the badge counter
 * in Realm, turns the notification into a tappable "sent" notice that is cancelled five seconds
 * later, and records the text and an Answers event. On an exception the same notification shows an
 * error text built from the gRPC status, and RESOURCE_EXHAUSTED also sets the stored badge count
 * to zero.
 */
package com.valneza.service.message;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.valneza.App;
import com.valneza.R;
import com.valneza.api.grpc.message.proto.MessageProto.OutgoingMessage;
import com.valneza.api.grpc.message.proto.MessageProto.SendResult;
import com.valneza.backend.proto.client.RegistrationApi.CallClient;
import com.valneza.data.SessionManager;
import com.valneza.data.model.realm.CallHistory;
import com.valneza.data.model.realm.CounterRecord;
import com.valneza.data.model.realm.Message;
import com.valneza.data.model.realm.User;
import com.valneza.ui.ResultActivity;
import com.valneza.ui.main.chat.ChatActivity;
import com.valneza.util.ErrorMessages;
import com.valneza.util.NotificationHelper;
import com.valneza.util.PrefsHelper;
import com.valneza.util.RealmTransactions;
import com.valneza.util.rpc.AsyncCalls;

import timber.log.Timber;

import io.grpc.Status;
import io.realm.Realm;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import rx.Observable;

public class MessageSender extends IntentService {
    /**
     * Filled by the injection in onHandleIntent, which runs only after the intent has passed
     * validation.
     */
    @Inject
    SessionManager session;
    /** The type of the message being sent (one intent at a time, on the worker thread). */
    private int sendingType;

    public MessageSender() {
        super(MessageSender.class.getSimpleName());
    }

    public static void enqueueMessage(Context context,
                                      User rcpt,
                                      int type,
                                      String text) {
        Intent intent = new Intent(context, MessageSender.class);
        intent.putExtra("type", type);
        // Goes through the Parcelable overload and is read back with getParcelableExtra.
        intent.putExtra("rcpt", rcpt);
        intent.putExtra("content", text);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // The outer try swallows any exception not caught by the inner catch, and the intent
            // then ends silently.
            if (intent == null || !intent.hasExtra("rcpt")) {
                return;
            }

            User rcpt = intent.getParcelableExtra("rcpt");
            String text = intent.getStringExtra("content");
            // Type 1 is used when the intent carries no type.
            int type = intent.getIntExtra("type", 1);
            sendingType = type;

            // A non-positive recipient id or empty text stops the work before injection and before
            // any notification is shown.
            if (rcpt.getId() <= 0 || TextUtils.isEmpty(text)) {
                return;
            }

            App.get(this).getComponent().inject(this);

            if (session.isLoggedOut()) {
                return;
            }

            // Notification id in units of 100 seconds. For example, 1,234,500,000,000 ms gives
            // 12,345,000, so two sends in the same bucket share one notification.
            int id = (int) (System.currentTimeMillis() / 100000);

            NotificationManagerCompat nm = NotificationManagerCompat.from(this);

            NotificationCompat.Builder mBuilder = NotificationHelper.createNotificationBuilder(this,
                    "messages", R.string.sending_new_message)
                    .setContentText(text)
                    .setOngoing(true);

            nm.notify(id, mBuilder.build());

            // message
            OutgoingMessage message = new OutgoingMessage();
            message.type = type;
            // Each intent gets a new uuid.
            message.uuid = UUID.randomUUID().toString();
            message.recipientId = rcpt.getId();
            message.content = text;

            try {
                // A null result skips both the save and the notification update.
                SendResult response = AsyncCalls.query(client -> sendRequest(message, client));

                if (response != null) {
                    // insert message to db
                    RealmTransactions.execute(realm -> saveSentMessage(rcpt, response, text, realm));

                    final Intent actionIntent = ResultActivity.createIntent(this);
                    actionIntent.setAction("msg");
                    actionIntent.putExtra("c.id", response.chatId);
                    nm.notify(id, mBuilder.setContentTitle(getString(R.string.message_new_sent))
                            .setOngoing(false)
                            .setContentIntent(PendingIntent.getActivity(this, 1000, ChatActivity.getChatIntent(this, response.chatId), PendingIntent.FLAG_ONE_SHOT))
                            .build());
                    // Runs on RxJava's timer scheduler, so the cancel still happens after
                    // onHandleIntent has returned.
                    Observable.timer(5L, TimeUnit.SECONDS)
                            .subscribe(t -> cancelNotification(nm, id, t));
                    PrefsHelper.setLastMessage(this, text);
                    Answers.getInstance().logCustom(new CustomEvent("Send Message"));
                }
            } catch (Exception e) {
                Timber.e(e, "Failed to send a message");
                // buildSendError turns the gRPC Status passed to the callback into the
                // notification text.
                final String errorText = ErrorMessages.getMessage(this, e, error -> buildSendError(rcpt, error));
                nm.notify(id, mBuilder.setContentTitle(getString(R.string.message_sent_failed))
                        .setOngoing(false)
                        .setContentText(errorText)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(errorText))
                        .build());
            }
        } catch (Exception ignored) {
        }
    }

    private static SendResult sendRequest(OutgoingMessage message, CallClient client) {
        return client.sendMessage(message);
    }

    /**
     * Runs inside RealmTransactions.execute. Both the new-chat path and the existing-chat path set
     * flag 1.
     */
    private void saveSentMessage(User rcpt, SendResult response,
                                 String text,
                                 Realm realm) {
        User user = realm.where(User.class)
                .equalTo("id", rcpt.getId())
                .findFirst();

        CallHistory callHistory = realm.where(CallHistory.class)
                .equalTo("id", response.chatId)
                .findFirst();
        if (callHistory == null) {
            // A new chat takes the server's chat id and timestamp and the sent text as its last
            // message.
            callHistory = realm.copyToRealm(new CallHistory(response.chatId, user, response.timestamp, text));
            callHistory.setFlag(1);
        } else {
            callHistory.setFlag(1);
            callHistory.setUpdated(new Date(response.timestamp));
            callHistory.setLastMessage(text);
        }
        CallHistory.ensureChat(realm, response.chatId);

        final Message insertedMessage = Message.createMessage(response.messageId,
                response.chatId, response.timestamp,
                session.getUserId(),
                1, sendingType, text, null);
        realm.copyToRealm(insertedMessage);

        CounterRecord badgeCountRecord = realm.where(CounterRecord.class)
                .equalTo("item", 1)
                .findFirst();
        // When no record for item 1 exists, one is created with count 0 and then overwritten with
        // response.count.
        if (badgeCountRecord == null) {
            badgeCountRecord = realm.copyToRealm(new CounterRecord(1, 0, new Date(response.timestamp)));
        }
        badgeCountRecord.setCount(response.count);
    }

    /**
     * The timer value t is ignored. Only the id is needed to remove the notification.
     */
    private static void cancelNotification(NotificationManagerCompat nm, int id, Long t) {
        nm.cancel(id);
    }

    private String buildSendError(User rcpt, Status error) {
        // RESOURCE_EXHAUSTED also sets the stored badge count to zero before returning its text.
        // Any code other than these two gives the generic error text.
        if (error.getCode() == Status.Code.RESOURCE_EXHAUSTED) {
            RealmTransactions.execute(MessageSender::resetBadgeCount);
            return getString(R.string.not_enough_message_sent_failed);
        } else if (error.getCode() == Status.Code.FAILED_PRECONDITION) {
            // FAILED_PRECONDITION puts the recipient's name and required hearts into the text.
            return getString(R.string.chat_restricted, rcpt.getName(), rcpt.getRequiredHearts());
        } else {
            return getString(R.string.error_unknown);
        }
    }

    /**
     * Only zeroes an existing item 1 record and never creates one.
     */
    private static void resetBadgeCount(Realm realm) {
        final CounterRecord badgeCountRecord = realm.where(CounterRecord.class)
                .equalTo("item", 1)
                .findFirst();
        if (badgeCountRecord != null) {
            badgeCountRecord.setCount(0);
        }
    }
}
