/*
 * Runs call-event handling as an intent service kept awake by a wake lock. start() acquires the
 * lock and queues the raw call bytes, and onHandleIntent decodes either those bytes or a push
 * message and hands the call to handleCall. The lock is released once the intent is done, even
 * after an exception. handleCall classifies the event, and handleCallInRealm, inside one Realm
 * transaction, stores a fresh call start once and rings it or records it as missed, or ends an
 * incoming call that CallService knows about.
 */
package com.valneza.service.call;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.google.firebase.messaging.RemoteMessage;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.valneza.data.model.realm.User;
import com.valneza.App;
import com.valneza.R;
import com.valneza.proto.api.call.model.CallProto;
import com.valneza.proto.api.call.model.CallProto.CallCallbacks;
import com.valneza.data.RemoteMessageParser;
import com.valneza.data.model.type.UserUtils;
import com.valneza.data.model.realm.CallHistory;
import com.valneza.data.model.realm.Message;
import com.valneza.service.WakefulService;
import com.valneza.util.RealmTransactions;
import timber.log.Timber;

import io.realm.Realm;

import java.util.Date;

public class CallHandler extends WakefulService {

    /**
     * Intent extra names: pipe carries serialized CallCallbacks bytes and gcm a parcelled
     * RemoteMessage; handleIntent checks pipe first.
     */
    private static String pipeExtraKey = "pipe";
    private static String gcmExtraKey = "gcm";

    public CallHandler() {
        super(CallHandler.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            if(intent != null) {
                handleIntent(intent);
            }
        } catch (Exception e){
            Timber.e(e, "Failed to handle intent=" + intent);
        } finally {
            // The release sits in finally, so an exception during handling still lets the wake
            // lock go; isHeld skips the release when no lock is held.
            PowerManager.WakeLock lock = WakefulService.getWakeLock(getApplicationContext());
            if (lock.isHeld()) {
                try {
                    lock.release();
                } catch (Exception e) {
                    Timber.e(e, "Exception when releasing wakelock");
                }
            }
        }
    }

    private void handleIntent(Intent intent) throws InvalidProtocolBufferNanoException {

        if(intent.hasExtra(pipeExtraKey)) {
            // Pipeline events are decoded straight from the bytes; a malformed payload throws
            // InvalidProtocolBufferNanoException, which onHandleIntent logs.
            CallProto.CallCallbacks call = CallProto.CallCallbacks.parseFrom(intent.getByteArrayExtra(pipeExtraKey));
            Timber.d("handleIntent from pipeline call id=%s status=%d", call.id, call.status);
            handleCall(call, false);

        } else if(intent.hasExtra(gcmExtraKey)) {
            RemoteMessage message = intent.getParcelableExtra(gcmExtraKey);
            CallProto.CallCallbacks call = RemoteMessageParser.parseCallMessage(message);
            // A push that does not parse to a call is dropped silently.
            if(call != null) {
                Timber.d("handleIntent from GCM call id=%s status=%d ", call.id, call.status);
                handleCall(call, true);
            }
        }
    }

    /**
     * @param gcm whether came from gcm
     */
    public void handleCall(final CallCallbacks call , final boolean gcm) {
        try {
            final boolean hasStatus = call.statusUpdate > 0;
            final boolean initiatingCall = call.callInfo != null;
            // Example: a start stamped 10 s ago gives 10000 < 30000 and counts as new; one stamped
            // 40 s ago is treated as a late event.
            final boolean newIncomingCall = System.currentTimeMillis() - call.timestamp < 30000 && initiatingCall;

            Timber.d("handleCall id=%s gcm=%s initiatingCall=%s newIncomingCall=%s",
                    call.id, gcm, initiatingCall, newIncomingCall);

            RealmTransactions.execute((r) -> { handleCallInRealm (call,newIncomingCall,hasStatus,gcm,initiatingCall,r); });

        } catch (Exception e) {
            Timber.e(e, "Failed to handle a new call");
        }
    }

    private void handleCallInRealm(CallCallbacks call, boolean newIncomingCall,
                                   boolean hasStatus, boolean gcm, boolean initiatingCall, Realm realm) {
        // Blocked callers are ignored before any write.
        if (RealmTransactions.isBlocked(realm, call.userId)) {
            Timber.d("Ignore Call id=%s", call.id);
            return;
        }

        if (newIncomingCall) {
            // A stored message with this call id means the start was already handled, so it is
            // neither stored nor rung again.
            if(realm.where(Message.class).equalTo("uuid", call.id).findFirst() != null) {
                Timber.i("Call id=%s is already persisted", call.id);
                return;
            }

            // Not away means the call rings; away means it is stored as missed and dropped.
            boolean calling = !UserUtils.isAway(App.get(this).repository.getUser().getStatus());
            String callStatus = Message.getCallPrefix(getResources(), hasStatus)
                    + (calling? getString(R.string.calling):getString(R.string.missed_call));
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

            // The caller is rebuilt from the chat's user. A positive statusUpdate then overwrites
            // its callRate field.
            call.callInfo.caller = User.toCallInfo(chat.getUser());
            if(hasStatus) {
                call.callInfo.caller.callRate = call.statusUpdate;
            }

            Message message = Message.fromCall(call);
            message.setContent(calling? "" : "-1");
            message.setPayload(null);
            // Later setRead calls must go to the managed copy returned here, or they are not
            // persisted.
            message =  realm.copyToRealm(message);
            CallHistory.onMessageAdded(realm, message.getChatId(), message.getUuid(), message.getCreatedAt());

            if(calling) {
                // std incoming call
                Timber.d("incomingCall callId=%s", call.id);
                // Stored before starting because the end branch below disconnects only ids that
                // have these parameters, so a call that never rang is not disconnected.
                CallService.putIncomingParams(call.id, call.callInfo);
                CallService.startIncomingCall(this, call.id, call.chatId, call.timestamp, hasStatus);
            } else {
                // missed
                if(App.get(this).getOpenChatId() == call.chatId) {
                    message.setRead(new Date());
                } else {
                    message.setRead(null);
                    chat.setUnreadCount(chat.getUnreadCount() + 1);
                }

                Timber.d("dropCall callId=%s", call.id);
                CallService.dropCall(this, call.id);
            }

        } else {
            // Through a push, an event with call info that failed the 30 s test is a delayed
            // start, so it is dropped rather than read as a disconnect.
            if (gcm && initiatingCall) {
                Timber.i("GCM got delayed! Ignore this call ");
                return;
            }

            Timber.d("callDisconnected callId=%s", call.id);
            if (CallService.getIncomingParams(call.id) != null) {
                CallService.disconnectCall(this, call.id, call.timestamp, hasStatus);
            }
        }
    }

    public static void start(Context context, byte[] callData) {
        Intent intent = new Intent(context, CallHandler.class);
        intent.putExtra(CallHandler.pipeExtraKey, callData);
        // The lock is taken before the service starts and is released when onHandleIntent
        // finishes.
        WakefulService.getWakeLock(context.getApplicationContext()).acquire();
        context.startService(intent);
    }

}
