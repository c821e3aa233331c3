/*
 * Runs one call at a time, with any number of pending incoming calls, inside an Android service.
 * The static starter methods pack an action and extras into an intent; onStartCommand queues each
 * intent on a single background thread, and handleIntent sends it by action to the incoming,
 * outgoing, answer, deny, hang-up, disconnect or drop handler. The handlers move the state field
 * through idle, ringing, dialing, answering and connected. They also create the static signaling
 * client, peer connection client and EGL context, which other code reads through the static
 * getters. Signaling and peer-connection callbacks are posted to the main thread or turned into
 * EventBus events, and call outcomes are written to Realm Message and CallHistory rows found by
 * the call's uuid. stopCallService releases everything and stops only the start id being handled.
 */
package com.valneza.service.call;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.oldroid.rtc.call.PeerConnectionClient;
import com.oldroid.rtc.call.RtcClient;
import com.oldroid.rtc.call.SignalingClient;
import com.oldroid.rtc.call.device.CallAudioManager;
import com.oldroid.rtc.call.device.CallStateNotifier;
import com.oldroid.rtc.call.device.RingtonePlayer;
import com.oldroid.rtc.call.event.CallAnsweredEvent;
import com.oldroid.rtc.call.event.CallCancelledEvent;
import com.oldroid.rtc.call.event.CallConnectedEvent;
import com.oldroid.rtc.call.event.CallConnectingEvent;
import com.oldroid.rtc.call.event.CallEndedEvent;
import com.oldroid.rtc.call.event.CallHangupEvent;
import com.oldroid.rtc.call.event.CallRingingEvent;
import com.oldroid.rtc.call.event.CallStateChangedEvent;
import com.oldroid.rtc.call.event.CallStatusEvent;
import com.oldroid.rtc.call.event.GiftEvent;
import com.oldroid.rtc.call.event.NotEnoughPointsEvent;
import com.oldroid.rtc.call.event.UserLeftEvent;
import com.valneza.App;
import com.valneza.R;
import com.valneza.data.SessionManager;
import com.valneza.data.event.UnhandledIntentEvent;
import com.valneza.data.model.realm.CallHistory;
import com.valneza.data.model.realm.Message;
import com.valneza.data.model.realm.User;
import com.valneza.proto.api.call.model.CallProto;
import com.valneza.backend.proto.ranking.messages.RankingData;
import com.valneza.api.rpc.registration.nano.RegistrationProto;
import com.valneza.backend.proto.client.RegistrationApi;
import com.valneza.ui.call.GiftItem;
import com.valneza.ui.call.IncomingCallActivity;
import com.valneza.ui.main.chat.ChatActivity;
import com.valneza.util.CallErrorMapper;
import com.valneza.util.ConvertUtils;
import com.valneza.util.NotificationHelper;
import com.valneza.util.PrefsHelper;
import com.valneza.util.RealmTransactions;
import com.valneza.util.rpc.AsyncCalls;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.realm.Realm;
import io.realm.Sort;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import timber.log.Timber;

public class CallService extends Service
        implements RtcClient.SignalingEvents, RtcClient.CallEvents, PeerConnectionClient.PeerConnectionEvents {

    /**
     * Extra names shared by the static starters and the handlers that read them back; a handler
     * that finds a required extra missing or negative stops or returns early.
     */
    private static final String
            KEY_CALL_ID = "call.id",
            KEY_CHAT_ID = "chat.id",
            KEY_REASON = "reason",
            KEY_CREATED = "created",
            KEY_PEER_ID = "peer.id",
            KEY_COLLECT_CALL = "collect.call", KEY_RATE = "rate";

    /**
     * Actions matched in handleIntent; an intent whose action matches none of its branches is
     * reported as an UnhandledIntentEvent.
     */
    private static final String
            ACTION_OUTGOING_CALL = "OUTGOING_CALL",
            ACTION_INCOMING_CALL = "INCOMING_CALL",
            ACTION_ANSWER_CALL = "ANSWER_CALL",
            ACTION_HANG_UP = "HANGUP",
            ACTION_DISCONNECTED_CALL = "DISCONNECTED_CALL",
            ACTION_DENY_CALL = "DENY_CALL",
            ACTION_DROP_CALL = "DROP_CALL";

    /**
     * Besides these, the state field also takes the literal 6 (set by the deny and disconnect
     * paths just before stopping) and 7 (set by releaseCallResources and cleared back to idle by
     * IntentRunnable).
     */
    private static final int
            STATE_IDLE = 0, STATE_RINGING = 2,
            STATE_DIALING = 3, STATE_ANSWERING = 4,
            STATE_CONNECTED = 5;

    /**
     * Static so that it outlives the service's instance fields and can be read by other code
     * through getCallSession. Created by handleOutgoingCall or initPeerConnection, and set to null
     * by handleHangup and releaseCallResources.
     */
    private static SignalingClient callSession;
    /**
     * Obtained from PeerConnectionClient.getInstance when a call is placed or answered; closed and
     * set to null by releasePeerConnectionClientAndEgl, onDestroy or releasePeerConnectionClient.
     */
    private static PeerConnectionClient peerConnectionClient;
    /**
     * Created together with the peer connection client, whose factory gets its context, and
     * released with it.
     */
    private static EglBase eglBase;
    /**
     * Call id to room parameters for incoming calls not yet answered or dismissed. The map is null
     * whenever it has no entries, so callers test for null before asking its size.
     */
    private static Map<String, CallProto.RoomParameters> incomingParams;

    /**
     * Static so that stopAudioManager can reach it from outside; each onCreate replaces it with a
     * new instance.
     */
    private static CallAudioManager audioManager;
    /**
     * Guards incomingParams; handleAnswerCall takes it alone to copy the key set.
     */
    private static final Object lock = new Object();
    /**
     * Injected in onCreate; its user id is the sender of every message this service writes.
     */
    SessionManager session;
    /**
     * Returned by the server when an outgoing call is placed; saveCallingRecord reads its peer,
     * chat, creation time and call id.
     */
    CallProto.CallParameters callParams;
    /**
     * One thread, so intents are handled one at a time in the order onStartCommand received them.
     */
    private ExecutorService executor;
    /**
     * Set to null in onDestroy; every callback checks it first, so callbacks that arrive after
     * destruction post nothing.
     */
    private Handler mainHandler;
    /**
     * Id of the call this service is placing or has answered. handleOutgoingCall and
     * handleAnswerCall set it; handleHangup and the reset in IntentRunnable clear it.
     */
    private String callId;
    private int state;
    /**
     * Chooses placeCollectCall over placeCall, message type 6 over 5, and the prefix of the chat's
     * status text.
     */
    private boolean collectCall;
    private CallStateNotifier stateNotifier;
    private RingtonePlayer ringtonePlayer;
    /** The start id of the intent being handled; stopSelf(id) leaves newer intents running. */
    private int currentStartId;

    /**
     * The map is created on first use. A second put for the same call id replaces the earlier
     * parameters.
     */
    public static synchronized void putIncomingParams(String callId, CallProto.RoomParameters params) {
        synchronized (lock) {
            if (incomingParams == null) {
                incomingParams = new HashMap<>();
            }

            Timber.d("incomingParameters size=%d callId=%s", incomingParams.size(), callId);
            incomingParams.put(callId, params);
        }
    }

    /**
     * Gives null both when no map exists and when the id is unknown; handleIncomingCall and
     * handleAnswerCall treat null as a call that can't proceed.
     */
    public static synchronized CallProto.RoomParameters getIncomingParams(String callId) {
        synchronized (lock) {
            CallProto.RoomParameters params = null;
            if (incomingParams != null) {
                params = incomingParams.get(callId);
            }


            return params;
        }
    }

    /**
     * When the last entry goes, the map itself is dropped, which is what the deny and disconnect
     * paths check to decide whether to stop. Example: with ids A and B pending, removing A leaves
     * a map of size 1; removing B then sets the map to null.
     */
    public static synchronized CallProto.RoomParameters removeIncomingParams(String callId) {
        synchronized (lock) {
            if (incomingParams != null) {
                Timber.d("remove callId=%s", callId);
                CallProto.RoomParameters params = incomingParams.remove(callId);
                if (incomingParams.size() == 0) {
                    incomingParams = null;
                }

                return params;
            } else {
                Timber.d("incomingParameters is null");
                return null;
            }
        }
    }

    public static synchronized SignalingClient getCallSession() {
        return callSession;
    }

    public static synchronized EglBase getEglBase() {
        return eglBase;
    }

    public static synchronized PeerConnectionClient getPeerConnectionClient() {
        return peerConnectionClient;
    }

    /**
     * Closes the client but, unlike releasePeerConnectionClientAndEgl, neither calls
     * PeerConnectionClient.releaseInstance nor releases the EGL context; releaseEglBase does that
     * part.
     */
    public static synchronized void releasePeerConnectionClient() {
        if (peerConnectionClient != null) {
            Timber.d("releasePeerConnectionClient");
            peerConnectionClient.close();
            peerConnectionClient = null;
        } else {
            Timber.i("peerConnectionClient is null");
        }
    }

    public static synchronized void releaseEglBase() {
        if (eglBase != null) {
            eglBase.release();
            eglBase = null;
        }
    }

    /**
     * handleAnswerCall ignores this unless the service is ringing and has no call id yet.
     */
    public static void answerCall(Context context, String callId) {
        Intent intent = new Intent(context, CallService.class);
        intent.setAction(ACTION_ANSWER_CALL);
        intent.putExtra(KEY_CALL_ID, callId);
        context.startService(intent);
    }

    /**
     * The rate must be non-negative for a normal call, or handleOutgoingCall stops the service
     * without placing the call.
     */
    public static void startOutgoingCall(Context context, long peerId, int rate) {
        Intent intent = new Intent(context, CallService.class);
        intent.setAction(ACTION_OUTGOING_CALL);
        intent.putExtra(KEY_PEER_ID, peerId);
        intent.putExtra(KEY_RATE, rate);
        context.startService(intent);
    }

    /**
     * No rate is put, so the rate reads back as -1; handleOutgoingCall accepts that because the
     * collect flag is set.
     */
    public static void startCollectCall(Context context, long peerId) {
        Intent intent = new Intent(context, CallService.class);
        intent.setAction(ACTION_OUTGOING_CALL);
        intent.putExtra(KEY_PEER_ID, peerId);
        intent.putExtra(KEY_COLLECT_CALL, true);
        context.startService(intent);
    }

    /**
     * This is the only starter that uses startForegroundService. On Android O and later the
     * service must then call startForeground soon after, which is why handleIncomingCall and
     * handleBusyCall do so first.
     */
    public static void startIncomingCall(Context context, String callId, long chatId, long created, boolean collectCall) {
        Intent intent = new Intent(context, CallService.class);
        intent.setAction(ACTION_INCOMING_CALL);
        intent.putExtra(KEY_CALL_ID, callId);
        intent.putExtra(KEY_CHAT_ID, chatId);
        intent.putExtra(KEY_CREATED, created);
        intent.putExtra(KEY_COLLECT_CALL, collectCall);

        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * created must be 0 or more, or handleDisconnectedCall ignores the intent.
     */
    public static void disconnectCall(Context context, String callId, long created, boolean collectCall) {
        Intent intent = new Intent(context, CallService.class);
        intent.setAction(ACTION_DISCONNECTED_CALL);
        intent.putExtra(KEY_CALL_ID, callId);
        intent.putExtra(KEY_CREATED, created);
        intent.putExtra(KEY_COLLECT_CALL, collectCall);
        context.startService(intent);
    }

    /**
     * The reason reaches the server only if the call had connected; otherwise handleHangup sends
     * null.
     */
    public static void hangup(Context context, int reason) {
        Intent intent = new Intent(context, CallService.class);
        intent.setAction(ACTION_HANG_UP);
        intent.putExtra(KEY_REASON, reason);
        context.startService(intent);
    }

    /**
     * Unlike dropCall, this also drops the stored parameters and marks the stored call as
     * cancelled.
     */
    public static void denyCall(Context context, String callId) {
        Intent intent = new Intent(context, CallService.class);
        intent.setAction(ACTION_DENY_CALL);
        intent.putExtra(KEY_CALL_ID, callId);
        context.startService(intent);
    }

    /**
     * Only tells the server the call was rejected; no parameters or records change.
     */
    public static void dropCall(Context context, String callId) {
        Intent intent = new Intent(context, CallService.class);
        intent.setAction(ACTION_DROP_CALL);
        intent.putExtra(KEY_CALL_ID, callId);
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before anything is queued, because callbacks post to it from any thread.
        mainHandler = new Handler(Looper.getMainLooper());
        executor = Executors.newSingleThreadExecutor(CallService::newThread);

        Timber.d("onCreate");
        stateNotifier = new CallStateNotifier(this);
        ringtonePlayer = new RingtonePlayer(this);
        // Replaces the static audio manager, so stopAudioManager reaches the one belonging to this
        // service instance.
        audioManager = new CallAudioManager(this);

        // Fills the session field, which the Realm writes read for the user id.
        App.get(this).getComponent().inject(this);
    }

    private static Thread newThread(Runnable r) {
        return new Thread(r, CallService.class.getSimpleName());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Returns at once; the work runs on the executor thread, so the main thread isn't blocked by
     * the outgoing call's server request. A null intent is skipped, and START_NOT_STICKY keeps the
     * system from recreating the service with a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            executor.execute(new IntentRunnable(intent, startId));
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onCallUpdated(CallProto.CallCallbacks callbacks) {

    }

    /**
     * Posted so that it runs on the main thread, where the other peer connection calls run.
     */
    @Override
    public void onConnectedToRoom(RtcClient.SignalingParameters event) {
        if (mainHandler != null) {
            mainHandler.post(() -> forwardPeerMessage(event));
        }
    }

    /**
     * Only the calling side creates an offer here. The answering side already applied the offer
     * and created its answer in initPeerConnection, so in any other state the message is only
     * logged.
     */
    private void forwardPeerMessage(RtcClient.SignalingParameters message) {
        if (state == STATE_DIALING) {
            if (peerConnectionClient != null) {
                peerConnectionClient.setSignalingParameters(message);
                peerConnectionClient.createOffer();
            }
        } else {
            Timber.d("State is not dialing");
        }
    }

    /**
     * A closed channel is handled exactly like the other user leaving.
     */
    @Override
    public void onChannelClosed() {
        onUserLeft();
    }

    @Override
    public void onRemotePeerJoined(RankingData.CallInfo info) {
        Timber.d("onRemotePeerJoined");
        EventBus.getDefault().post(info);
    }

    @Override
    public void onRemoteDescription(SessionDescription description) {
        Timber.d("onRemoteDescription sdp=%s", description.toString());
        if (mainHandler != null) {
            mainHandler.post(() -> applyRemoteDescription(description));
        }
    }

    /**
     * For the calling side the remote description is the callee's answer, so dialing is the moment
     * to announce that the call is connecting; on the answering side the description is applied
     * without an event.
     */
    private void applyRemoteDescription(SessionDescription desc) {
        if (peerConnectionClient != null) {
            peerConnectionClient.setRemoteDescription(desc);
            if (state == STATE_DIALING) {
                EventBus.getDefault().post(new CallConnectingEvent(callId));
            }
        }
    }

    @Override
    public void onRemoteIceCandidate(IceCandidate candidate) {
        if (mainHandler != null) {
            mainHandler.post(() -> applyRemoteIceCandidate(candidate));
        }
    }

    /**
     * Static because it only touches the static client; a candidate that arrives after release is
     * dropped.
     */
    private static void applyRemoteIceCandidate(IceCandidate candidate) {
        if (peerConnectionClient != null) {
            peerConnectionClient.addRemoteIceCandidate(candidate);
        }
    }

    @Override
    public void onRemoteIceCandidates(IceCandidate[] candidates) {
        if (mainHandler != null) {
            mainHandler.post(() -> addRemoteIceCandidates(candidates));
        }
    }

    private static void addRemoteIceCandidates(IceCandidate[] candidate) {
        if (peerConnectionClient != null) {
            peerConnectionClient.addRemoteIceCandidates(candidate);
        }
    }

    /**
     * Stored in preferences before the event, so a subscriber can read the new value from
     * preferences.
     */
    @Override
    public void onCashChanged(int cash) {
        PrefsHelper.setCash(this, cash);
        EventBus.getDefault().post(new CallStatusEvent(cash));
    }

    @Override
    public void onPointsChanged(int pointLeft, boolean enoughPoints) {
        PrefsHelper.setPoint(this, pointLeft);

        EventBus.getDefault().post(new CallStateChangedEvent(pointLeft, enoughPoints));
    }

    @Override
    public void onGiftSelected(GiftItem gift) {
        EventBus.getDefault().post(new GiftEvent(gift, false));
    }

    /**
     * The UI event goes out before the Realm write is started.
     */
    @Override
    public void onGiftSent(GiftItem gift) {
        EventBus.getDefault().post(new GiftEvent(gift, true));

        RealmTransactions.execute(realm -> {
            recordGiftSent(gift, realm);
        });
    }

    /**
     * The call's own message, found by uuid, supplies the chat id. If the call was never stored,
     * no gift message is written. ensureChat runs before the chat lookup so the chat's last
     * message and date can be updated; the gift is inserted as a type 7 message whose body is the
     * gift amount as text bytes, with status 1 and marked sent.
     */
    private void recordGiftSent(GiftItem gift, Realm realm) {
        Message chatCall = realm.where(Message.class)
                .equalTo("uuid", callId)
                .findFirst();
        if (chatCall != null) {
            long chatId = chatCall.getChatId();

            String message = getString(R.string.gift_sent_message, getString(gift.titleRes));

            CallHistory.ensureChat(realm, chatId);

            CallHistory chat = realm.where(CallHistory.class)
                    .equalTo("id", chatId)
                    .findFirst();
            if (chat != null) {
                chat.setLastMessage(message);
                chat.setUpdated(new Date());
            }

            Message giftMessage = Message.createMessage(chatCall.getChatId(),
                    System.currentTimeMillis(), session.getUserId(), 0, 7,
                    gift.code, String.valueOf(gift.amount).getBytes());
            giftMessage.setStatus(1);
            giftMessage.setSent(true);
            realm.insert(giftMessage);
        }
    }

    /**
     * The outcome is written before resources are released, and the event is sticky so a screen
     * that subscribes later still sees that the other user left.
     */
    @Override
    public void onUserLeft() {
        Timber.d("onUserLeft");
        finishCall(callId);
        EventBus.getDefault().postSticky(new UserLeftEvent());
        stopCallService();
    }

    /**
     * Same order as onUserLeft: record the outcome, tell subscribers, then release and stop.
     */
    @Override
    public void onNotEnoughPoints() {
        Timber.d("onNotEnoughPoints");
        finishCall(callId);
        EventBus.getDefault().post(new NotEnoughPointsEvent());
        stopCallService();
    }

    @Override
    public void onDisconnected() {
    }

    /**
     * A null id, as after handleHangup has cleared the field, writes nothing.
     */
    private void finishCall(String callId) {
        if (callId != null) {
            Timber.d("callFinished callId=%s", callId);

            RealmTransactions.execute(realm -> {
                finishCallInRealm(callId, realm);
            });
        }
    }

    /**
     * Settles a call's text content into its final value. status reads the content with -2 as its
     * default, while the test reads it with 0 as its default. Content "0", set by
     * markCallConnected, passes both reads as 0, so it becomes the elapsed seconds; for example a
     * createdAt 125,000 ms before now gives "125". Content that reads as 0 only through the
     * default passes the test with status -2 and becomes "-2", cancelled. A stored duration or a
     * negative outcome fails the test and is left as it is.
     */
    private void finishCallInRealm(String callId, Realm realm) {
        Message call = realm.where(Message.class)
                .equalTo("uuid", callId)
                .findFirst();
        if (call != null) {
            if (call.getStatus() == 0) {
                call.setStatus(1);
            }

            Integer status = ConvertUtils.toInteger(call.getContent(), -2);
            // Type 6 picks the prefix used for the chat's last message.
            boolean video = call.getType() == 6;
            // A negative number is an outcome already recorded (missed or cancelled) and stays.
            if (ConvertUtils.toInteger(call.getContent(), 0) == 0) {
                Timber.d("finish the call status=%d", status);

                int duration = (int) ((System.currentTimeMillis()
                        - call.getCreatedAt().getTime()) / 1000);

                String message;
                if (status == 0) {
                    call.setContent(String.valueOf(duration));

                    message = String.format("%s: %s", getString(R.string.call),
                            Message.formatDuration(duration));
                } else {
                    call.setContent("-2");
                    message = getString(R.string.call_cancelled);
                }

                CallHistory chat = realm.where(CallHistory.class)
                        .equalTo("id", call.getChatId())
                        .findFirst();
                if (chat != null) {
                    chat.setLastMessage(Message.getCallPrefix(getResources(), video) + message);
                }
            } else {
                Timber.d("The call was already ended");
            }
        } else {
            Timber.i("Call is not stored callId=%s", callId);
        }
    }

    /**
     * Removes any incoming parameters kept for this call, records the failure, and posts a sticky
     * event so a screen opened later still gets the status.
     */
    @Override
    public void onCancelled(int status) {
        Timber.d("onCancelled status=%d", status);

        if (callId != null) {
            removeIncomingParams(callId);

            RealmTransactions.execute(realm -> {
                markOutgoingCallFailed(status, realm);
            });
        }

        EventBus.getDefault().postSticky(new CallCancelledEvent(status));
        stopCallService();
    }

    /**
     * Only an unresolved call, one whose content is still empty, takes the server status as its
     * content; once content is set, a later cancellation changes nothing. The chat's last message
     * becomes the text CallErrorMapper gives for that status.
     */
    private void markOutgoingCallFailed(int status, Realm realm) {
        Message outgoingCall = realm.where(Message.class)
                .equalTo("uuid", callId)
                .findFirst();
        if (outgoingCall == null) {
            Timber.d("outgoingCall id=%s is null", callId);
            return;
        }
        if (TextUtils.isEmpty(outgoingCall.getContent())) {
            outgoingCall.setStatus(1);
            outgoingCall.setContent("" + status);
            outgoingCall.setRead(new Date());

            CallHistory chat = realm.where(CallHistory.class)
                    .equalTo("id", outgoingCall.getChatId())
                    .findFirst();

            if (chat == null) {
                return;
            }
            chat.setLastMessage(getString(CallErrorMapper.getErrorResId(status)));
            chat.setUpdated(new Date());
        }
    }

    /**
     * The throwable itself is posted as the event.
     */
    @Override
    public void onChannelError(Throwable e) {
        Timber.e(e, "onChannelError");
        EventBus.getDefault().post(e);
    }

    /**
     * Only newState 1 leads to the outgoing record; other values are ignored.
     */
    @Override
    public void onChannelStateChanged(int newState) {
        if (newState == 1) {
            saveOutgoingCall();
        }
    }

    /**
     * The dialing check keeps the answering side, which gets the same callbacks, from writing an
     * outgoing record.
     */
    private void saveOutgoingCall() {
        if (state == STATE_DIALING) {
            RealmTransactions.execute(realm -> {
                saveCallingRecord(realm);
            });
        }
    }

    /**
     * Creates the peer and the chat on first contact or refreshes the chat, then adds the outgoing call record with
     * empty text (unresolved). The uuid ties the record to callId for every later lookup.
     */
    private void saveCallingRecord(Realm realm) {
        final User stored = realm.where(User.class).equalTo("id", callParams.peerId).findFirst();
        // A peer not yet stored is created from its id alone, so the new chat below can reference
        // it.
        final User user = stored != null ? stored : realm.copyToRealm(new User(callParams.peerId));
        CallHistory chat = realm.where(CallHistory.class)
                .equalTo("id", callParams.chatId)
                .findFirst();

        // The collect flag picks the same prefix that the finishing code later picks from message
        // type 6.
        String statusText = Message.getCallPrefix(getResources(),
                collectCall) + getString(R.string.calling);
        if (chat == null) {
            chat = realm.copyToRealmOrUpdate(new CallHistory(callParams.chatId, user,
                    callParams.created, statusText));
        } else {
            chat.setUpdated(new Date(callParams.created));
            chat.setLastMessage(statusText);
        }

        // Empty content marks the record as unresolved; markCallConnected, markOutgoingCallFailed,
        // markCallDenied and the finishing code all test for this.
        Message outgoingCall = Message.createMessage(callParams.chatId,
                callParams.created, session.getUserId(), 0,
                collectCall ? 6 : 5, "", null);
        outgoingCall.setUuid(callParams.callId);
        realm.copyToRealmOrUpdate(outgoingCall);

        CallHistory.updateLastMessage(realm, session.getUserId(),
                callParams.chatId, outgoingCall.getId());
    }

    /**
     * Posted to the main thread. Because initPeerConnection also runs there, an answer produced by
     * its createAnswer is sent only after the same method has created callSession.
     */
    @Override
    public void onLocalDescription(SessionDescription description) {
        if (mainHandler != null) {
            mainHandler.post(() -> sendLocalDescription(description));
        }
    }

    /**
     * The SDP type chooses the message: the caller's createOffer produces an offer, the callee's
     * createAnswer an answer. With no session, nothing is sent.
     */
    private static void sendLocalDescription(SessionDescription description) {
        Timber.d("onLocalDescription sdp length=%d",
                description.description.length());

        if (description.type == SessionDescription.Type.OFFER) {
            if (callSession != null) {
                callSession.sendOfferSdp(description);
            }
        } else {
            if (callSession != null) {
                callSession.sendAnswerSdp(description);
            }
        }
    }

    @Override
    public void onLocalIceCandidate(IceCandidate candidate) {
        if (mainHandler != null) {
            mainHandler.post(() -> sendLocalIceCandidate(candidate));
        }
    }

    private static void sendLocalIceCandidate(IceCandidate candidate) {
        if (callSession != null) {
            callSession.sendLocalIceCandidate(candidate);
        }
    }

    @Override
    public void onLocalIceCandidatesRemoved(IceCandidate[] candidates) {

    }

    /**
     * Wrapped in a StatusRuntimeException so subscribers get the same type as other gRPC failures.
     */
    @Override
    public void onPeerConnectionError(Status status) {
        Timber.w("onPeerConnectionError status=%s description=%s", status.getCode(),
                status.getDescription());

        EventBus.getDefault().post(new StatusRuntimeException(status));
    }

    /**
     * The state is set on the callback's thread before anything is posted, so hang-up and
     * finishing logic see a connected call at once. The session is told on the main thread, the
     * record is marked connected, and the event is sticky for late subscribers.
     */
    @Override
    public void onConnected() {
        state = STATE_CONNECTED;
        if (mainHandler != null) {
            mainHandler.post(() -> connectSession());
        }

        RealmTransactions.execute(realm -> {
            markCallConnected(realm);
        });

        EventBus.getDefault().postSticky(new CallConnectedEvent());
    }

    private static void connectSession() {
        if (callSession != null) {
            callSession.notifyConnected();
        }
    }

    /**
     * Content "0" means connected but not finished; finishCallInRealm and recordCallEnded replace
     * it with the duration.
     */
    private void markCallConnected(Realm realm) {
        Message call = realm.where(Message.class)
                .equalTo("uuid", callId)
                .findFirst();
        if (call != null) {
            call.setContent("0");
            call.setRead(new Date());
        }
    }

    /**
     * Records the end but does not stop the service; that is left to a later hang-up or release.
     */
    @Override
    public void onRemoteHangup() {
        finishCall(callId);
        EventBus.getDefault().postSticky(new CallHangupEvent());
    }

    /**
     * Subscribers receive a rejection as a CallRingingEvent.
     */
    @Override
    public void onCallRejected() {
        EventBus.getDefault().post(new CallRingingEvent());
    }

    @Override
    public void onCallDropped(CallProto.CallDroppedEvent event) {
        EventBus.getDefault().post(event);
    }

    /**
     * Busy means this service has a signaling session outside the idle state, or the phone's
     * telephony state isn't idle. A second incoming call that arrives while one is ringing, with
     * no session yet, is not busy; it rings too, which is why the parameters are kept per call id.
     */
    private boolean isBusy() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (callSession != null && state != STATE_IDLE) || telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    private boolean isIdle() {
        return state == STATE_IDLE;
    }

    /**
     * Before Android O the service is started with a plain start, so no foreground notification is
     * needed there.
     */
    private void startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification =
                    CallNotificationFactory.buildIncomingCallNotification(this);
            startForeground(313388, notification);
        }
    }

    /**
     * A random video call in progress turns the incoming call into a busy one. Both
     * startForeground calls use the same id, so the titled notification replaces the generic one.
     * A call with no id, no valid creation time or no stored parameters returns without ringing.
     */
    private void handleIncomingCall(Intent intent) {
        if (App.get(this).isRandomVideoCalling()) {
            Timber.d("The user is random video calling drop this call");
            handleBusyCall(intent);
            return;
        }

        startForegroundNotification();

        String callId = intent.getStringExtra(KEY_CALL_ID);
        Timber.d("handleIncomingCall callId=%s state=%d", callId, state);
        boolean collectCall = intent.getBooleanExtra(KEY_COLLECT_CALL, false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this,
                    "calls")
                    .setSmallIcon(R.mipmap.ic_launcher).
                    setContentTitle(getString(collectCall ? R.string.collect_call : R.string.incoming_call));

            Notification notification = builder.build();
            startForeground(313388, notification);
        }

        long createdDate = intent.getLongExtra(KEY_CREATED, -1);
        if (callId == null || createdDate < 0
                || getIncomingParams(callId) == null) {
            Timber.d("The user is random video calling drop this call");
            return;
        }

        // Only the first of several simultaneous incoming calls starts the audio and the state
        // change; each call still opens its own incoming call screen.
        if (state != STATE_RINGING) {
            state = STATE_RINGING;

            audioManager.start();
            stateNotifier.setState(CallStateNotifier.State.PROCESSING);
        }

        IncomingCallActivity.start(this, callId, collectCall);
    }

    /**
     * Takes the first answer only: the call id guard ignores a second answer intent. After the
     * answered call is set up, every other pending incoming call is denied. Example: with A and B
     * pending, answering A denies B; A's parameters stay in the map, so the map keeps one entry
     * and doDenyCall does not stop the service.
     */
    private void handleAnswerCall(Intent intent) {
        if (callId != null) {
            // the call was already answered
            return;
        }

        String callId = intent.getStringExtra(KEY_CALL_ID);
        if (state == STATE_RINGING && callId != null) {
            this.callId = callId;

            audioManager.stop();

            EventBus.getDefault().post(new CallAnsweredEvent(callId));

            CallProto.RoomParameters params = getIncomingParams(callId);
            // If the parameters are gone (the call was denied, dropped or ended meanwhile), the
            // service stops instead of connecting.
            if (params == null) {
                stopCallService();
                return;
            }

            // Proceed with call.
            if (mainHandler != null) {
                // The state is set before the post, so intents handled before initPeerConnection
                // runs already see an answering call.
                state = STATE_ANSWERING;

                mainHandler.post(() -> initPeerConnection(params, callId));
            }
        }

        if (incomingParams == null) {
            return;
        }

        List<String> incomingKeyList;
        synchronized (lock) {
            // The keys are copied under the lock because doDenyCall removes entries from the map
            // during the loop.
            incomingKeyList = incomingParams == null ? new ArrayList<>() : new ArrayList<>(incomingParams.keySet());
        }
        for (String key : incomingKeyList) {
            String answeredCallId = this.callId;
            if (answeredCallId != null && answeredCallId.equals(key)) {
                continue;
            }

            doDenyCall(key);
        }
    }

    /**
     * Answering side: the room parameters carry the caller's offer, which becomes the remote
     * description before the answer is created. Only then is the signaling client created and
     * connected, so the answer and local candidates posted back to this thread find it in place.
     */
    private void initPeerConnection(CallProto.RoomParameters params, String callId) {
        peerConnectionClient = PeerConnectionClient.getInstance();
        eglBase = EglBase.create();
        peerConnectionClient.createPeerConnectionFactory(this, true, eglBase.getEglBaseContext(), this,
                null, null, null);

        RtcClient.SignalingParameters iceServers =
                new RtcClient.SignalingParameters(params);
        peerConnectionClient.setSignalingParameters(iceServers);

        peerConnectionClient.setRemoteDescription(iceServers.offerSdp);

        peerConnectionClient.createAnswer();

        callSession = new SignalingClient(this, this);

        RtcClient.RoomConnectionParameters callParams =
                new RtcClient.RoomConnectionParameters(callId);
        callSession.connectToRoom(callParams);
    }

    /**
     * Runs on the executor thread and blocks there on the server request. A negative peer id, or a
     * negative rate on a normal call, stops the service. Any exception from the request is posted
     * as an event and stops the service before any WebRTC object exists. On success the factory is
     * built and the state set to dialing before the room connection, so onConnectedToRoom finds
     * the dialing state it requires.
     */
    private void handleOutgoingCall(Intent intent) {
        long peerId = intent.getLongExtra(KEY_PEER_ID, -1);
        int price = intent.getIntExtra(KEY_RATE, -1);
        collectCall = intent.getBooleanExtra(KEY_COLLECT_CALL, false);

        if (peerId < 0 || (!collectCall && price < 0)) {
            stopCallService();
            return;
        } else {
            Timber.d("handleOutgoingCall peerId=%d rate=%d collectCall=%s", peerId, price, collectCall);

            try {
                CallProto.OutgoingCallRequest call = new CallProto.OutgoingCallRequest();
                call.peerId = peerId;
                if (!collectCall) {
                    call.rate = price;
                }

                callParams = AsyncCalls.query(registration ->
                        requestCall(call, registration));
                callId = callParams.callId;
            } catch (Exception e) {
                EventBus.getDefault().post(e);
                stopCallService();

                return;
            }
            Timber.d("create peerConnectionClient");

            peerConnectionClient = PeerConnectionClient.getInstance();
            eglBase = EglBase.create();
            peerConnectionClient.createPeerConnectionFactory(this, true, eglBase.getEglBaseContext(), this,
                    null, null, null);

            RtcClient.RoomConnectionParameters roomParams =
                    new RtcClient.RoomConnectionParameters(callParams.callId);

            Timber.d("Current State=%d New State=%d", state,
                    STATE_DIALING);
            state = STATE_DIALING;

            stateNotifier.setState(CallStateNotifier.State.IN_CALL);

            callSession = new SignalingClient(this, this);
            callSession.connectToRoom(roomParams);
        }
    }

    /**
     * The collect flag set by handleOutgoingCall picks which server method places the call.
     */
    private CallProto.CallParameters requestCall(CallProto.OutgoingCallRequest call, RegistrationApi.CallClient registration) {
        return collectCall ?
                registration.placeCollectCall(call) :
                registration.placeCall(call);
    }

    /**
     * The call id is cleared at once, so later finishCall calls from callbacks for this call write
     * nothing. The reason goes to the server only for a connected call. A connected call is
     * finished with its duration; any other is marked cancelled.
     */
    private void handleHangup(Intent intent) {
        String callId = this.callId;
        if (callId == null) {
            Timber.i("CallId is not set just stop self");
            stopCallService();
            return;
        } else {
            this.callId = null;
            if (callSession != null) {
                callSession.disconnectFromRoom(state == STATE_CONNECTED ?
                        intent.getIntExtra(KEY_REASON, 0) : null);
                callSession = null;
            }

            if (state == STATE_CONNECTED) {
                // The call was established, so record it as finished
                Timber.d("call is connected. finish this call=%s", callId);
                finishCall(callId);
            } else {
                Timber.d("Connection state=%d", state);

                RealmTransactions.execute(realm -> {
                    markCallCancelled(callId, realm);
                });
            }

            Timber.d("Stopping Self");
            stopCallService();
        }
    }

    /**
     * Only a call still ringing or dialing is set to "-2" and given the cancelled text. In other
     * states, such as answering, the record and chat stay as they are.
     */
    private void markCallCancelled(String callId, Realm realm) {
        Message message = realm.where(Message.class)
                .equalTo("uuid", callId)
                .findFirst();
        if (message == null) {
            return;
        }

        CallHistory chat = realm.where(CallHistory.class)
                .equalTo("id", message.getChatId())
                .findFirst();
        if (chat == null) {
            return;
        }

        String statusStr = null;
        switch (state) {
            case STATE_RINGING:
            case STATE_DIALING:
                message.setContent("-2");
                message.setRead(new Date());

                if (message.getStatus() == 0) {
                    message.setStatus(1);
                }

                statusStr = getString(R.string.call_cancelled);
                break;
        }

        if (statusStr != null) {
            chat.setUpdated(new Date());
            chat.setLastMessage(statusStr);
        }
    }

    /**
     * State 7 means the resources are already released, so a second stop does not release twice.
     * stopSelf with the current start id leaves the service running if a newer intent is queued.
     */
    private void stopCallService() {
        if (state != 7) {
            releaseCallResources();
        }

        stopSelf(currentStartId);
    }

    /**
     * Order: leave the foreground, silence audio and ringtone, disconnect signaling, then close
     * the peer connection and the EGL context. State 7 is set last, so a failure partway leaves
     * the state unchanged.
     */
    private synchronized void releaseCallResources() {
        stopForeground(true);
        Timber.d("terminate");

        stateNotifier.setState(CallStateNotifier.State.PROCESSING);
        // Stop audio managers, release sound resources.
        audioManager.stop();
        ringtonePlayer.stop();

        if (callSession != null) {
            // -1 is the reason sent when resources are torn down rather than hung up by the user.
            callSession.disconnectFromRoom(-1);
            callSession = null;
        }

        releasePeerConnectionClientAndEgl();

        state = 7;
        stateNotifier.setState(CallStateNotifier.State.IDLE);
    }

    /**
     * Unlike releasePeerConnectionClient, this also releases the shared PeerConnectionClient
     * instance, so the next call gets a new one from getInstance.
     */
    private void releasePeerConnectionClientAndEgl() {
        if (peerConnectionClient != null) {
            peerConnectionClient.close();
            peerConnectionClient = null;

            PeerConnectionClient.releaseInstance();
        }

        if (eglBase != null) {
            Timber.d("releaseEgl");
            eglBase.release();
            eglBase = null;
        }
    }

    /**
     * Repeats the release in case the service is destroyed without stopCallService.
     * releaseInstance runs even when the client is already null. Clearing the handler makes later
     * callbacks skip their posts, and shutdown accepts no new intents.
     */
    @Override
    public void onDestroy() {
        if (state != 7) {
            releaseCallResources();
        }

        if (peerConnectionClient != null) {
            peerConnectionClient.close();
            peerConnectionClient = null;
        }
        PeerConnectionClient.releaseInstance();

        mainHandler.removeCallbacksAndMessages(null);
        mainHandler = null;

        executor.shutdown();

        super.onDestroy();

        Timber.d("onDestroy");
    }

    /**
     * Records a call that ended before it was answered and drops its parameters. An incoming call
     * that arrives while busy goes to handleBusyCall instead.
     */
    private void handleDisconnectedCall(Intent intent) {
        String callId = intent.getStringExtra(KEY_CALL_ID);
        boolean collectCall = intent.getBooleanExtra(KEY_COLLECT_CALL, false);
        long created = intent.getLongExtra(KEY_CREATED, -1);
        if (callId == null || created < 0) {
            Timber.i("handleBusyOrDisconnectedCall callId=%s created=%d", callId, created);
            return;
        }

        // If a subscriber is registered now, a plain post reaches it; otherwise the event is
        // sticky so a screen that registers later still receives it.
        if (EventBus.getDefault()
                .hasSubscriberForEvent(CallEndedEvent.class)) {
            Timber.d("post CallEndedEvent callId=%s", callId);

            EventBus.getDefault().post(new CallEndedEvent(callId));
        } else {
            Timber.d("postSticky CallEndedEvent callId=%s", callId);

            EventBus.getDefault().postSticky(new CallEndedEvent(callId));
        }

        Timber.d("handleBusyOrDisconnectedCall callId=%s", callId);

        RealmTransactions.execute(realm -> {
            recordCallEnded(callId, created, collectCall, realm);
        });
        // The call is over: it no longer keeps the service ringing.
        removeIncomingParams(callId);

        // The service stops only when no other incoming call is pending; otherwise it keeps
        // ringing for the rest.
        if (incomingParams == null || incomingParams.size() == 0) {
            state = 6;

            audioManager.stop();
            stopCallService();
        } else {
            Timber.d("state=%d incomingRoomParams=%d", state, incomingParams.size());
        }
    }

    /**
     * An incoming call that can't ring here (this user is in a call, on the phone or in a random
     * video chat). The service was started in the foreground for it, so it goes to the foreground
     * first; then the call's parameters go, the server hears it was not taken, the record shows it
     * missed, and the service stops unless a call of its own is on.
     */
    private void handleBusyCall(Intent intent) {
        startForegroundNotification();
        String callId = intent.getStringExtra(KEY_CALL_ID);
        long created = intent.getLongExtra(KEY_CREATED, -1);
        boolean collect = intent.getBooleanExtra(KEY_COLLECT_CALL, false);
        if (callId != null) {
            removeIncomingParams(callId);
            // Without a valid creation time there is no end time to record, so only the parameters
            // and the server are dealt with.
            if (created >= 0) {
                RealmTransactions.execute(realm -> recordCallEnded(callId, created, collect, realm));
            }
            try {
                RegistrationProto.AckRequest request = new RegistrationProto.AckRequest();
                request.callId = callId;
                AsyncCalls.execute(registration -> sendDropRequest(request, registration));
            } catch (Exception e) {
                Timber.e(e, "Failed to drop busy call");
            }
        }
        // If this service has its own call going, it keeps running; only an idle service stops.
        if (state == STATE_IDLE) {
            stopCallService();
        }
    }

    /**
     * Settles a call that ended, using created as the end time. Content "0", a connected call,
     * becomes its length: createdAt 1,000,000 ms and created 1,090,000 ms give "90". Any other
     * non-empty content is already final and returns. Empty content becomes -1 for an incoming
     * call and -2 for an outgoing one.
     */
    private void recordCallEnded(String callId, long created, boolean collectCall, Realm realm) {
        Message call = realm.where(Message.class)
                .equalTo("uuid", callId)
                .findFirst();
        if (call == null) {
            Timber.d("This call is not persisted. Ignore callId=%s", callId);
            return;
        }
        // A call is incoming when its sender is not the current user.
        boolean isIncomingCall = call.getSenderId() != session
                .getUserId();

        String status;
        if ("0".equals(call.getContent())
                && call.getCreatedAt() != null) {
            status = String.valueOf(
                    (created - call.getCreatedAt().getTime()) / 1000);
            call.setContent(status);
        } else if (!TextUtils.isEmpty(call.getContent())) {
            Timber.d("Call is already processed callId=%s", callId);
            return;
        } else {
            status = String.valueOf(
                    isIncomingCall ? -1 : -2);
            call.setContent(status);
        }

        if (call.getStatus() == 0) {
            call.setStatus(1);
        }

        CallHistory chat = realm.where(CallHistory.class)
                .equalTo("id", call.getChatId())
                .findFirst();
        if (chat == null) {
            Timber.w("Chat is not persisted");
            return;
        }

        // A positive value gives the duration text; zero or negative gives missed for incoming and
        // cancelled for outgoing. A duration under one second gives 0 and takes the second text.
        long statusNum = Long.parseLong(call.getContent());
        String message = (statusNum > 0 ?
                String.format("%s: %s", getString(R.string.call), Message.formatDuration(statusNum)) :
                getString(isIncomingCall ? R.string.missed_call : R.string.call_cancelled)) + " "
                + Message.getCallPrefix(getResources(), collectCall);
        chat.setLastMessage(message);
        chat.setUpdated(new Date(created));
        // The call counts as read if its chat is open, it is the last chat uuid the app knows, it
        // was outgoing, or it has a duration. Otherwise it stays unread and adds one to the chat's
        // unread count.
        if (App.get(this).getOpenChatId() == call.getChatId()
                || callId.equals(App.get(this).getLastChatUuid())
                || !isIncomingCall || statusNum > 0) {
            call.setRead(new Date());
        } else {
            // keep the missed call unread
            call.setRead(null);
            chat.setUnreadCount(chat.getUnreadCount() + 1);
        }

        CallHistory.updateLastMessage(realm, call.getSenderId(),
                call.getChatId(), call.getId());

        // A notification is posted only for an incoming call without a duration whose chat isn't
        // open. It summarizes every unread message of type 5 or 6 with status 2, newest first.
        if (call.getChatId() != App.get(this)
                .getOpenChatId()
                && isIncomingCall && statusNum < 0) {
            RealmResults<Message> callList = realm.where(Message.class)
                    .beginGroup()
                    .equalTo("type", 5)
                    .or()
                    .equalTo("type", 6)
                    .endGroup()
                    .equalTo("status", 2)
                    .isNull("read")
                    .findAllSorted("updated", Sort.DESCENDING);
            int missedCallCount = callList.size();

            if (missedCallCount > 0) {
                String title = getResources()
                        .getQuantityString(R.plurals.missed_call, missedCallCount, missedCallCount);

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "calls")
                        .setPriority(Notification.PRIORITY_MAX)
                        .setSmallIcon(R.drawable.ic_notification_missed_call)
                        .setContentTitle(title)
                        .setAutoCancel(true)
                        .setGroup("calls")
                        .setGroupSummary(true)
                        .setColor(0xFF795548)
                        .setLights(0xFFEEFF41, 1000, 1000)
                        .setCategory(NotificationCompat.CATEGORY_CALL);

                // For several calls, distinct keeps one message per chat id. If they all come from
                // one chat, that chat's name is the text; otherwise the inbox style lists one line
                // per chat with the sender's name.
                if (missedCallCount > 1) {
                    RealmResults<Message> chats = callList.distinct("chatId");
                    if (chats.size() == 1) {
                        notificationBuilder.setContentText(chat.getName());
                    } else {
                        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                        inboxStyle.setBigContentTitle(title);

                        for (int ix = 0; ix < chats.size(); ix++) {
                            Message chatMsg = chats.get(ix);
                            User sender = realm.where(User.class)
                                    .equalTo("id", chatMsg.getSenderId())
                                    .findFirst();
                            if (sender != null) {
                                inboxStyle.addLine(getString(R.string.missed_call_from,
                                        sender.getName()) +
                                        Message.getCallPrefix(getResources(), chatMsg.getType() == 6));
                            }
                        }

                        String summary = getString(R.string.noti_message_people_display_order,
                                title.toLowerCase(),
                                getResources().getQuantityString(R.plurals.from_users,
                                        chats.size(), chats.size()));
                        inboxStyle.setSummaryText(summary);

                        notificationBuilder.setStyle(inboxStyle);
                        notificationBuilder.setContentText(summary);
                    }
                } else {
                    // A single missed call names the chat. The large icon is optional: any failure
                    // while building it leaves the notification without one.
                    notificationBuilder.setTicker(getString(R.string.missed_call_from, chat.getName()) + " "
                            + Message.getCallPrefix(getResources(), collectCall))
                            .setContentText(Message.getCallPrefix(getResources(), collectCall) + chat.getName());

                    try {
                        NotificationHelper.applyLargeIcon(this, notificationBuilder,
                                chat.getUser().getPhotoPath(), chat.getUser().getName(),
                                (int) chat.getUser().getId());
                    } catch (Exception ignore) {
                    }
                }

                // Tapping opens the chat of the call being recorded. With FLAG_ONE_SHOT the intent
                // can be used once. Notification id 2 means each new summary replaces the last,
                // and handleDenyCall cancels that same id.
                PendingIntent contentIntent = PendingIntent.getActivity(this,
                        1000,
                        ChatActivity.getChatIntent(this, call.getChatId()),
                        PendingIntent.FLAG_ONE_SHOT);
                notificationBuilder.setContentIntent(contentIntent);

                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                notificationManager.notify(2,
                        notificationBuilder.build());

                App.get(this).markMissedCallNotified(call.getChatId());
            }
        }
    }

    /**
     * Removes the missed call summary before denying, since the denied call settles the record.
     */
    private void handleDenyCall(Intent intent) {
        Timber.d("handleDenyCall");

        NotificationManagerCompat.from(this)
                .cancel(2);

        String callId = intent.getStringExtra(KEY_CALL_ID);

        doDenyCall(callId);
    }

    /**
     * Removes the parameters, marks the stored call as cancelled and tells the server the call was
     * rejected; a failing server request is only logged. A null id skips all of that and goes
     * straight to the stop check. When no incoming call is left pending, audio stops and the
     * service stops, which handleAnswerCall avoids by leaving the answered call's entry in the
     * map.
     */
    private void doDenyCall(String callId) {
        if (callId != null) {
            Timber.d("doDenyCall callId=%s", callId);

            removeIncomingParams(callId);

            RealmTransactions.execute(realm -> {
                markCallDenied(callId, realm);
            });

            try {
                RegistrationProto.AckRequest request =
                        new RegistrationProto.AckRequest();
                request.callId = callId;

                AsyncCalls.execute(registration ->
                        sendDenyRequest(request, registration));
            } catch (Exception e) {
                Timber.e(e, "Failed to deny call");
            }
        }

        if (incomingParams == null || incomingParams.size() == 0) {
            audioManager.stop();

            state = 6;

            Timber.d("incomingRoomParameters is null stop this");

            stopCallService();
        } else {
            Timber.d("incomingRoomParams size=%d state=%d", incomingParams.size(), state);
        }
    }

    /**
     * Only an unresolved call, with empty content, is changed; one that already has a duration or
     * outcome keeps it.
     */
    private void markCallDenied(String callId, Realm realm) {
        Message call = realm.where(Message.class)
                .equalTo("uuid", callId)
                .findFirst();
        if (call == null) {
            return;
        }

        if (TextUtils.isEmpty(call.getContent())) {
            call.setStatus(2);
            call.setContent("-2");
            call.setRead(new Date());

            CallHistory chat = realm.where(CallHistory.class)
                    .equalTo("id", call.getChatId())
                    .findFirst();

            if (chat == null) {
                return;
            }
            chat.setLastMessage(getString(R.string.call_cancelled));
            chat.setUpdated(new Date());
        }
    }

    /**
     * Deny and drop both send rejectCall to the server.
     */
    private static void sendDenyRequest(RegistrationProto.AckRequest id, RegistrationApi.CallClient registration) {
        registration.rejectCall(id);
    }

    /**
     * Changes neither the stored parameters nor any record. The service stops only while idle or
     * ringing, so a call in progress keeps going.
     */
    private void handleDropCall(Intent intent) {
        Timber.d("handleDropCall");

        String callId = intent.getStringExtra(KEY_CALL_ID);
        if (callId != null) {
            try {
                RegistrationProto.AckRequest request =
                        new RegistrationProto.AckRequest();
                request.callId = callId;

                AsyncCalls.execute(registration ->
                        sendDropRequest(request, registration));
            } catch (Exception e) {
                Timber.e(e, "Failed to drop call");
            }
        }

        if (state == STATE_IDLE || state == STATE_RINGING) {
            audioManager.stop();
            stopCallService();
        }
    }

    private static void sendDropRequest(RegistrationProto.AckRequest id, RegistrationApi.CallClient registration) {
        registration.rejectCall(id);
    }

    /**
     * Static so other components can silence the current audio manager without a service
     * reference; does nothing before the first onCreate.
     */
    public static void stopAudioManager() {
        if (audioManager != null) {
            audioManager.stop();
        }
    }

    /**
     * Branch order matters: the busy test must come before the plain incoming branch. An outgoing
     * intent while not idle matches no branch and ends as an UnhandledIntentEvent, as does any
     * action the starters don't define.
     */
    private synchronized void handleIntent(Intent intent) {
        Timber.d("Received Intent: %s currentState=%d",
                intent.getAction(), state);

        if (intent.getAction().equals(ACTION_INCOMING_CALL)
                && isBusy()) {
            Timber.d("incoming call but so busy");
            handleBusyCall(intent);
        } else if (intent.getAction().equals(ACTION_INCOMING_CALL)) {
            handleIncomingCall(intent);
        } else if (intent.getAction().equals(ACTION_OUTGOING_CALL)
                && isIdle()) {
            handleOutgoingCall(intent);
        } else if (intent.getAction().equals(ACTION_ANSWER_CALL)) {
            handleAnswerCall(intent);
        } else if (intent.getAction().equals(ACTION_DENY_CALL)) {
            handleDenyCall(intent);
        } else if (intent.getAction().equals(ACTION_HANG_UP)) {
            handleHangup(intent);
        } else if (intent.getAction().equals(ACTION_DISCONNECTED_CALL)) {
            handleDisconnectedCall(intent);
        } else if (intent.getAction().equals(ACTION_DROP_CALL)) {
            handleDropCall(intent);
        } else {
            Timber.i("Unhandled intent: " + intent.getAction() + ", state: " + state);
            EventBus.getDefault().post(new UnhandledIntentEvent(intent.getAction()));
        }
    }

    /**
     * Carries the intent's start id to the executor thread, so stopCallService stops only up to
     * the intent being handled.
     */
    private class IntentRunnable implements Runnable {
        private final Intent intent;
        private final int startId;

        public IntentRunnable(Intent intent, int startId) {
            this.intent = intent;
            this.startId = startId;
        }

        @Override
        public void run() {
            // Set before handling so any stopCallService inside the handler uses this intent's id.
            currentStartId = startId;
            // A newer intent kept the released service alive (stopSelf(startId) did not stop it):
            // it starts over as a fresh one would.
            if (state == 7) {
                state = STATE_IDLE;
                callId = null;
                collectCall = false;
            }
            handleIntent(intent);
        }
    }
}
