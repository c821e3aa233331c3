/*
 * Receives incoming chat messages either as raw protobuf bytes through handleEncodedMessage or as
 * a Firebase RemoteMessage through handleRemoteMessage. Only the byte path passes fromServer=true,
 * so only it acknowledges. handleMessage sends type -1 to clearChatNotification, which moves an
 * active chat to status -1 and starts ChatCleaner for it. Every other type goes to
 * handleGeneralChatMessage, which stores the chat and message in Realm, posts a ChatUpdateEvent,
 * and then shows one grouped notification with id 1. That notification covers either a single
 * unread chat or a summary of several, and the ack is sent from its finally block.
 */
package com.valneza.service.message;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.valneza.App;
import com.valneza.R;
import com.valneza.api.rpc.registration.nano.RegistrationProto.AckRequest;
import com.valneza.api.grpc.message.proto.MessageProto.IncomingMessage;
import com.valneza.backend.proto.client.RegistrationApi.CallClient;
import com.valneza.data.RemoteMessageParser;
import com.valneza.data.event.ChatUpdateEvent;
import com.valneza.data.model.realm.CallHistory;
import com.valneza.data.model.realm.Message;
import com.valneza.ui.main.chat.ChatActivity;
import com.valneza.util.MessageTextFormatter;
import com.valneza.util.NotificationHelper;
import com.valneza.util.PrefsHelper;
import com.valneza.util.RealmTransactions;
import com.valneza.util.rpc.AsyncCalls;

import timber.log.Timber;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.Date;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class MessageHandler {
    private static String pipeTag = "pipe";
    private static String gcmTag = "gcm";

    private static void handleMessage(Context context, IncomingMessage message, boolean fromServer) {
        // A type -1 message dismisses its chat instead of adding a message.
        if (message.type == -1) {
            clearChatNotification(context, message.chatId);
        } else {
            handleGeneralChatMessage(context, message, fromServer);
        }
    }

    /**
     * When fromServer is true, the ack goes out from the finally block. It is sent even when the
     * message is dropped as blocked or as type 10, but not when it fails to persist.
     */
    private static void handleGeneralChatMessage(Context context,
                                                 IncomingMessage message,
                                                 boolean fromServer) {
        Realm realm = null;
        try {
            Timber.d("handleGeneralChatMessage chatId=%d sender=%d type=%d content=%s markRead=%s",
                    message.chatId, message.senderId, message.type, message.content, fromServer);

            // This instance is closed in the finally block, so chat, m and every query result
            // below are valid only until the method returns.
            realm = Realm.getDefaultInstance();

            // Checked before the type filter and before any transaction, so a blocked sender's
            // message writes nothing.
            if (RealmTransactions.isBlocked(realm, message.senderId)) {
                return;
            }

            // type 10 is not stored
            if (message.type == 10) {
                return;
            }

            // The same formatted text is used as the chat's last message when the chat is created
            // and as the notification body in the single-message case.
            String messageText = MessageTextFormatter.format(context.getResources(), message.type, message.content, true);

            realm.beginTransaction();
            // Called inside the open transaction. A null result cancels it, so nothing is written,
            // and the method returns normally, so the finally block still sends the ack when
            // fromServer is true.
            CallHistory chat = CallHistory.create(realm, message.chatId, message.senderId, message.extra, messageText);
            if (chat == null) {
                // Guarded so that cancelTransaction is called only while a transaction is actually
                // open.
                if (realm.isInTransaction()) {
                    realm.cancelTransaction();
                }
                return;
            }

            // Reduces to "flag is 0 and type is 1, 4 or 9". For example, type 9 with flag 0 sets
            // flag 1, type 2 leaves flag 0, and a flag already at 1 is not touched.
            if (((message.type == 9)
                    && chat.getFlag() == 0)
                    || (chat.getFlag() == 0 && ((message.type == 1
                    || message.type == 4)))) {
                chat.setFlag(1);
            }

            // The chat row is committed before the message transaction. If the second transaction
            // throws, the chat changes stay, the message is not stored, and no ack is sent.
            realm.commitTransaction();

            Message m = Message.fromIncoming(message);
            realm.beginTransaction();
            // A message in the chat that is open on screen is stored as already read. Any other
            // chat gains one on its count.
            if (message.chatId == App.get(context).getOpenChatId()) {
                m.setRead(new Date());
            } else {
                chat.setUnreadCount(chat.getUnreadCount() + 1);
            }
            // copyToRealmOrUpdate replaces a stored Message that has the same primary key instead
            // of adding a second row.
            realm.copyToRealmOrUpdate(m);
            // Runs in the same transaction as the message insert, so the chat's last message and
            // the new message are committed together.
            CallHistory.refreshLastMessage(realm, m.getSenderId(), m.getChatId(), m.getContent());
            realm.commitTransaction();

            // need to send the event
            EventBus.getDefault().post(new ChatUpdateEvent(message.chatId, message.type));

            // no notification for this chat, in foreground, when disabled or muted
            if (message.chatId == App.get(context).getOpenChatId()
                    || App.get(context).isInForeground()
                    || !PrefsHelper.isNotificationEnabled(context)
                    || !PrefsHelper.isNotifyMsgEnabled(context)
                    || RealmTransactions.isMuted(realm, message.senderId)) {
                return;
            }

            // Sums the unread counts of all status 1 chats, so it counts messages rather than
            // chats. For example, chats with 3 and 2 unread give 5.
            final int totalUnreadChats = realm.where(CallHistory.class)
                    .equalTo("status", 1)
                    .sum("unread")
                    .intValue();

            // notify
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "messages")
                    .setContentTitle(chat.getName())
                    .setPriority(Notification.PRIORITY_MAX)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setAutoCancel(true)
                    .setNumber(totalUnreadChats)
                    .setGroup("messages")
                    .setGroupSummary(true)
                    .setColor(0xff795548)
                    .setLights(0xffeeff41, 1000, 1000)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE);

            // The chat intent targets the chat of the message that just arrived, even when the
            // notification summarises several chats.
            Intent intent = ChatActivity.getChatIntent(context, message.chatId);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 1000, intent, PendingIntent.FLAG_ONE_SHOT);
            mBuilder.setContentIntent(resultPendingIntent);

            // The branch depends on how many status 1 chats have unread above 0. The current chat
            // is included when its status is 1, because its count was just raised.
            final RealmResults<CallHistory> unreadChats = realm.where(CallHistory.class)
                    .equalTo("status", 1)
                    .greaterThan("unread", 0)
                    .findAll();

            if (unreadChats.size() == 1) {
                // A failure to build the large icon, for example a missing user, is swallowed, so
                // the notification is still shown without it.
                try {
                    NotificationHelper.applyLargeIcon(context, mBuilder,
                            chat.getUser().getPhotoPath(),
                            chat.getUser().getName(),
                            (int) chat.getUser().getId());
                } catch (Exception ex) {
                }

                // single chat
                if (chat.getUnreadCount() > 1) {

                    NotificationCompat.InboxStyle bigText = new NotificationCompat.InboxStyle();

                    bigText.setBigContentTitle(chat.getName());

                    // Lists this chat's unread messages (status 2, read null) newest first.
                    final RealmResults<Message> messages = realm.where(Message.class)
                            .equalTo("chatId", message.chatId)
                            .equalTo("status", 2)
                            .isNull("read")
                            .findAllSorted("updated", Sort.DESCENDING);

                    final int TOP_NOTIFY_MESSAGE_COUNT = 10;
                    final int totalNewMessages = messages.size();
                    // Shows at most 10 lines while the count covers all of them. For example, 14
                    // unread messages give 10 lines and a text counting 14.
                    for (int i = 0, len = Math.min(TOP_NOTIFY_MESSAGE_COUNT, messages.size()); i < len; i++) {
                        Message msg = messages.get(i);
                        bigText.addLine(msg.getFormattedText(context.getResources(), true));
                    }

                    final String contentText = context.getResources().getQuantityString(R.plurals.new_messages,
                            totalNewMessages, totalNewMessages);
                    mBuilder.setContentText(contentText);
                    bigText.setSummaryText(contentText);

                    mBuilder.setStyle(bigText);
                } else {
                    // A single unread message is shown in full, in the collapsed text and the
                    // expanded text alike.
                    mBuilder.setContentText(messageText);
                    NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
                    bigText.bigText(messageText);
                    mBuilder.setStyle(bigText);
                }
            } else {
                // several chats
                HashMap<Long, CallHistory> callHistoryMap = new HashMap<>(unreadChats.size());
                for (CallHistory history : unreadChats) {
                    callHistoryMap.put(history.getId(), history);
                }

                NotificationCompat.InboxStyle bigText = new NotificationCompat.InboxStyle();

                bigText.setBigContentTitle(context.getString(R.string.app_name));

                // Takes unread messages across all chats, excluding the user's own by userId,
                // newest first.
                final RealmResults<Message> messages = realm.where(Message.class)
                        .notEqualTo("userId", App.get(context).repository.getUserId())
                        .isNull("read")
                        .findAllSorted("updated", Sort.DESCENDING);

                final int TOP_NOTIFY_MESSAGE_COUNT = 10;
                for (int i = 0, len = Math.min(TOP_NOTIFY_MESSAGE_COUNT, messages.size()); i < len; i++) {
                    final Message msg = messages.get(i);
                    final CallHistory reference = callHistoryMap.get(msg.getChatId());

                    // Messages whose chat is not in the map are skipped, so fewer than 10 lines
                    // can appear even when there are more messages.
                    if (reference != null) {
                        bigText.addLine(reference.getName() + ": " + msg.getFormattedText(context.getResources(), true));
                    }
                }

                // Combines the message total with the chat count. For example, 5 unread messages
                // across 2 chats fill the two plurals with 5 and 2.
                String peopleText = context.getResources().getQuantityString(R.plurals.from_chats, unreadChats.size(),
                        unreadChats.size());
                String grText = context.getResources().getQuantityString(R.plurals.new_messages, totalUnreadChats,
                        totalUnreadChats);
                String contentText = context.getString(R.string.noti_message_people_display_order, grText, peopleText);
                bigText.setSummaryText(contentText);
                mBuilder.setContentText(contentText);

                mBuilder.setStyle(bigText);
            }

            // Lights are always on. Sound and vibration are added only when their preferences are
            // enabled.
            int defaults = NotificationCompat.DEFAULT_LIGHTS;
            if (PrefsHelper.isSoundEnabled(context)) {
                defaults |= NotificationCompat.DEFAULT_SOUND;
            }
            if (PrefsHelper.isVibrationEnabled(context)) {
                defaults |= NotificationCompat.DEFAULT_VIBRATE;
            }
            mBuilder.setDefaults(defaults);

            NotificationManagerCompat nm = NotificationManagerCompat.from(context);
            // The fixed id 1 means each new message notification replaces the previous one rather
            // than stacking.
            nm.notify(1, mBuilder.build());

            App.get(context).markChatNotified(message.chatId);
        } catch (Exception ex) {
            // Not acked, so the server delivers the message again.
            Timber.e(ex, "Failed to persist a incoming message");
            // Clearing the flag here is what stops the finally block from sending the ack.
            fromServer = false;
            if (null != realm && realm.isInTransaction()) {
                realm.cancelTransaction();
            }
        } finally {
            if (fromServer) {
                sendAckAsync(message.ackId);
            }
            if (null != realm) {
                realm.close();
            }
        }
    }

    private static void sendAckAsync(String ackId) {
        // The ack goes out on a new thread so the caller does not wait on the network. Exceptions
        // are swallowed in sendAckSync, so a failed ack is not retried here.
        new Thread(() -> sendAckSync(ackId)).start();
    }

    private static void sendAckSync(String ackId) {
        try {
            AsyncCalls.execute(client -> sendAckMessage(ackId, client));
        } catch (Exception e) {
        }
    }

    private static void sendAckMessage(String ackId, CallClient client) {
        AckRequest request = new AckRequest();
        request.ackId = ackId;
        client.ackMessage(request);
    }

    private static void clearChatNotification(Context context, long chatId) {
        // The result is true only when a status 1 chat was moved to -1. A second type -1 message
        // for the same chat finds status -1, returns false, and does not start ChatCleaner again.
        boolean updated = RealmTransactions.executeForResult(
                realm -> dismissChatMessage(chatId, realm));

        if (updated) {
            ChatCleaner.startCleanupForChat(context, chatId);
        }
    }

    private static Boolean dismissChatMessage(long chatId, Realm realm) {
        final CallHistory chat = realm.where(CallHistory.class)
                .equalTo("id", chatId)
                .equalTo("status", 1)
                .findFirst();
        if (chat != null) {
            chat.setStatus(-1);
            return true;
        }
        return false;
    }

    public static void handleEncodedMessage(Context context, byte[] bytes) {
        try {
            // A parse failure is only printed. The message is dropped and never acked.
            IncomingMessage message = IncomingMessage.parseFrom(bytes);
            handleMessage(context, message, true);
        } catch (InvalidProtocolBufferNanoException e) {
            e.printStackTrace();
        }
    }

    public static void handleRemoteMessage(Context context, RemoteMessage remoteMessage) {
        try {
            IncomingMessage incomingMessage = RemoteMessageParser.parseChatMessage(remoteMessage);
            // Any failure in parsing or handling is printed and dropped. This path never acks
            // because fromServer is false.
            handleMessage(context, incomingMessage, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
