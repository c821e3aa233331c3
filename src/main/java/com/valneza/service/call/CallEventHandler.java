/*
 * Turns a call push into local state and call-service actions. handleRemoteMessage parses the
 * push, fills in a missing caller profile from the server and passes the call to handleCall, which
 * classifies the event and runs handleCallInRealm inside one Realm transaction. A fresh call start
 * is stored once as a call message in its chat, then either rings through CallService or is
 * recorded as missed. Any other event ends an incoming call only if CallService holds parameters
 * for it. The caller object inside the parsed call is replaced along the way, so later steps see
 * the chat user's data.
 */
package com.valneza.service.call;

import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;
import com.valneza.data.model.realm.User;
import com.valneza.App;
import com.valneza.R;
import com.valneza.proto.api.call.model.CallProto.CallCallbacks;
import com.valneza.data.RemoteMessageParser;
import com.valneza.data.model.type.UserUtils;
import com.valneza.data.model.realm.CallHistory;
import com.valneza.data.model.realm.Message;
import com.valneza.api.rpc.registration.nano.RegistrationProto;
import com.valneza.util.RealmTransactions;
import com.valneza.util.rpc.AsyncCalls;
import timber.log.Timber;

import io.realm.Realm;

import java.util.Date;

public class CallEventHandler {

    /**
     * @param gcm whether came from gcm
     */
    private static void handleCall(Context context, final CallCallbacks call , final boolean gcm) {
        if(context == null)
            return;
        // A null call fails on the first field read below, and the exception is caught and only
        // logged.
        try {
            final boolean hasStatus = call.statusUpdate > 0;
            final boolean initiatingCall = call.callInfo != null;
            // A start counts as new only within 30000 ms of its timestamp: one sent 12 s ago gives
            // 12000 < 30000 and is new, while one sent 45 s ago falls to the else branch like an
            // end event.
            final boolean newIncomingCall = System.currentTimeMillis() - call.timestamp < 30000 && initiatingCall;

            Timber.d("handleCall id=%s gcm=%s initiatingCall=%s newIncomingCall=%s",
                    call.id, gcm, initiatingCall, newIncomingCall);

            RealmTransactions.execute((r) -> { handleCallInRealm (call,newIncomingCall,context,hasStatus,gcm,initiatingCall,r); });

        } catch (Exception e) {
            Timber.e(e, "Failed to handle a new call");
        }
    }

    private static void handleCallInRealm(CallCallbacks call,  boolean newIncomingCall, Context context,
                                          boolean hasStatus, boolean gcm, boolean initiatingCall, Realm realm) {
        // When isBlocked reports the caller, the event is dropped before any write.
        if (RealmTransactions.isBlocked(realm, call.userId)) {
            Timber.d("Ignore Call id=%s", call.id);
            return;
        }

        if (newIncomingCall) {
            // A stored message whose uuid is this call id means this start was already handled, so
            // it is neither stored nor rung twice.
            if(realm.where(Message.class).equalTo("uuid", call.id).findFirst() != null) {
                Timber.i("Call id=%s is already persisted", call.id);
                return;
            }

            // The user's own away status decides the outcome: not away rings, away records a
            // missed call.
            boolean calling = !UserUtils.isAway(App.get(context).repository.getUser().getStatus());
            String callStatus = Message.getCallPrefix(context.getResources(), hasStatus)
                    + (calling? context.getString(R.string.calling):context.getString(R.string.missed_call));
            // The pushed caller refreshes the stored user, so an unknown caller shows its name and photo.
            if (call.callInfo.caller != null && call.callInfo.caller.id == call.userId) {
                realm.copyToRealmOrUpdate(new User(call.callInfo.caller));
            }
            CallHistory chat = CallHistory.getOrCreate(realm, call.chatId, call.userId, call.timestamp, callStatus);
            if (chat == null) {
                Timber.w("Failed to get a chat");
                return;
            }

            chat.setUpdated(new Date(call.timestamp));
            chat.setLastMessage(callStatus);

            // From here the caller is the chat's stored user, with callRate taken from
            // statusUpdate when that is positive.
            call.callInfo.caller = User.toCallInfo(chat.getUser());
            if(hasStatus) {
                call.callInfo.caller.callRate = call.statusUpdate;
            }

            Message message = Message.fromCall(call);
            message.setContent(calling? "" : "-1");
            message.setPayload(null);
            // Keep the managed copy; setRead below must act on it to persist.
            message =  realm.copyToRealm(message);
            CallHistory.onMessageAdded(realm, message.getChatId(), message.getUuid(), message.getCreatedAt());

            if(calling) {
                // std incoming call
                Timber.d("incomingCall callId=%s", call.id);
                // Parameters are stored under call.id before the start, and only their presence
                // lets a later end event for this id disconnect it.
                CallService.putIncomingParams(call.id, call.callInfo);
                CallService.startIncomingCall(context, call.id, call.chatId, call.timestamp, hasStatus);
            } else {
                // missed
                if(App.get(context).getOpenChatId() == call.chatId) {
                    // A missed call in the chat on screen is marked read at once; elsewhere it
                    // adds one to the unread count, e.g. 2 becomes 3.
                    message.setRead(new Date());
                } else {
                    message.setRead(null);
                    chat.setUnreadCount(chat.getUnreadCount() + 1);
                }

                Timber.d("dropCall callId=%s", call.id);
                CallService.dropCall(context, call.id);
            }

        } else {
            // A push that carries call info but is older than 30 s is a late start, not an end, so
            // it is ignored.
            if (gcm && initiatingCall) {
                Timber.i("GCM got delayed! Ignore this call ");
                return;
            }

            Timber.d("callDisconnected callId=%s", call.id);
            if (CallService.getIncomingParams(call.id) != null) {
                CallService.disconnectCall(context, call.id, call.timestamp, hasStatus);
            }
        }
    }

    public static void handleRemoteMessage(Context context, RemoteMessage message) {
        CallCallbacks call = RemoteMessageParser.parseCallMessage(message);
        // The push names only the caller's id: its profile comes from the server, so an unknown
        // caller shows its name and photo too.
        if (call != null && call.callInfo != null && call.callInfo.caller == null) {
            try {
                RegistrationProto.ChatDeleteRequest caller = new RegistrationProto.ChatDeleteRequest();
                caller.value = call.userId;
                // On failure the caller stays null and the call is still handled, only without the
                // profile refresh in handleCallInRealm.
                call.callInfo.caller = AsyncCalls.query(client -> client.getUser(caller));
            } catch (Exception e) {
                Timber.w(e, "The caller's profile was not fetched");
            }
        }
        // A null parse result also reaches handleCall, which only logs the resulting failure.
        CallEventHandler.handleCall(context, call, true);
    }
}
