/*
 * Removes chats whose CallHistory status is -1, working on the IntentService worker thread inside
 * one RealmTransactions.execute callback. For each such chat it deletes its Message rows, deletes
 * the chat file from disk, hands a ChatDeleteRequest to AsyncCalls, and then deletes or re-marks
 * the CallHistory row. startCleanupForChat limits the sweep to one id. startCleanupAll sends no
 * id, so the extra falls back to -1 and every status -1 chat is swept. Only that all-chats run
 * also rewrites leftover message statuses and contents afterwards.
 */
package com.valneza.service.message;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.valneza.api.rpc.registration.nano.RegistrationProto;
import com.valneza.backend.proto.client.RegistrationApi;
import com.valneza.data.model.realm.CallHistory;
import com.valneza.data.model.realm.Message;
import com.valneza.ui.main.chat.ChatActivity;
import com.valneza.util.FileUtils;
import com.valneza.util.RealmTransactions;
import com.valneza.util.rpc.AsyncCalls;

import timber.log.Timber;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.io.File;

public class ChatCleaner extends IntentService  {
    public ChatCleaner() {
        super(ChatCleaner.class.getSimpleName());
        // If the process dies before onHandleIntent returns, the intent is delivered again. A
        // repeat run is harmless because handled chats no longer have status -1.
        setIntentRedelivery(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        // A missing extra yields -1, which marks an all-chats run. An id of 0 takes neither
        // branch: the query is not narrowed (it needs chatId > 0) and the message rewrites are
        // skipped (they need chatId < 0).
        final long chatId = intent.getLongExtra("chat.id", -1);

        RealmTransactions.execute(realm -> deleteChatData(chatId, realm));
    }

    private void deleteChatData(long chatId, Realm realm) {
        RealmQuery<CallHistory> query = realm
                .where(CallHistory.class)
                .equalTo("status", -1);
        // With chatId 7 only chat 7 is processed, and only if its status is still -1. With -1
        // every status -1 chat is processed.
        if (chatId > 0) {
            query.equalTo("id", chatId);
        }

        final RealmResults<CallHistory> list = query.findAll();
        if (list.size() > 0) {
            for (CallHistory callHistory : list) {
                // Each chat has its own try block, so an exception stops only that chat's
                // remaining steps and the loop moves on. Steps already done for that chat stay
                // done.
                try {
                    // delete messages from database
                    Timber.d("deleting chatId=%d", callHistory.getId());
                    realm.where(Message.class)
                            .equalTo("chatId", callHistory.getId())
                            .findAll().deleteAllFromRealm();

                    // delete the chat file
                    final File chatFile = ChatActivity.getChatFile(this, callHistory.getId());
                    if (chatFile != null && chatFile.exists()) {
                        FileUtils.delete(chatFile);
                    }

                    // delete in the server
                    RegistrationProto.ChatDeleteRequest req = new RegistrationProto.ChatDeleteRequest();
                    req.chatId = callHistory.getId();
                    AsyncCalls.execute(client -> requestDeletion(req, client));

                    // finally, delete the chat
                    if (callHistory.getId() == 1) {
                        callHistory.deleteFromRealm();
                    } else {
                        callHistory.setStatus(-2);
                    }
                } catch (Exception ignored) {
                }
            }
        }

        // Runs only for the all-chats intent, after every marked chat has been handled.
        if (chatId < 0) {
            // messages left with status 0 get status -1
            for (Message pendingMessage : realm.where(Message.class).equalTo("status", 0).findAll()) {
                pendingMessage.setStatus(-1);
            }

            // type 5 messages with content "0" get content "-2"
            for (Message blockMessage : realm
                    .where(Message.class)
                    .equalTo("type", 5)
                    .equalTo("content", "0")
                    .findAll()) {

                blockMessage.setContent("-2");
            }
        }
    }

    /**
     * Passes the deleteChat call to AsyncCalls.execute as a lambda. The response it returns is not
     * read by this class.
     */
    private static RegistrationProto.ChatDeleteResponse requestDeletion(RegistrationProto.ChatDeleteRequest req, RegistrationApi.CallClient client) {
        return client.deleteChat(req);
    }

    /**
     * A positive id cleans only that chat. Passing -1 behaves the same as startCleanupAll.
     */
    public static void startCleanupForChat(Context context,
                                           long chatId) {
        Intent intent = new Intent(context, ChatCleaner.class);
        intent.putExtra("chat.id", chatId);
        context.startService(intent);
    }

    public static void startCleanupAll(Context context) {
        Intent intent = new Intent(context, ChatCleaner.class);
        context.startService(intent);
    }
}
