// Stand-in for the maker's call library (com.oldroid.rtc, not obtainable): a call's signalling session, written from its callers.
package com.oldroid.rtc.call;

import com.valneza.data.Catalog;
import com.valneza.proto.api.call.model.CallProto;
import com.valneza.remote.api.rtc.model.RtcProto;
import com.valneza.ui.call.GiftItem;
import com.valneza.util.rpc.AsyncCalls;

import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import io.grpc.Context;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * The signalling session of one call, through the app's server (the app's AsyncCalls, so the
 * session's token goes with each call). connectToRoom opens the call's room, a server stream
 * (RegistrationApi.room), and reports it once the server has let this side in
 * (onChannelStateChanged(1), then onConnectedToRoom with the room's ICE servers). What this side
 * sends (the descriptions, the ICE candidates, the "connected" notice, gifts, the hang-up) goes into
 * the room one by one (RegistrationApi.signal) in the order it was sent; what the other side and the
 * server signal (the answer, candidates, hang-up or leaving, a cancel, the points and cash of the
 * call, a gift, hearts running out) comes back through the SignalingEvents and CallEvents given here.
 * Work and events run in order on one background thread; the room is read on another.
 */
public class SignalingClient implements RtcClient {

    private enum ConnectionState {NEW, CONNECTED, CLOSED}

    private final SignalingEvents signalingEvents;
    private final CallEvents callEvents;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(
            r -> new Thread(r, "SignalingClient"));

    private ConnectionState state = ConnectionState.NEW;
    private String roomId;
    private Context.CancellableContext roomContext;
    /** The server has said how the call ended; the room's end that follows is no surprise. */
    private boolean ended;

    public SignalingClient(SignalingEvents signalingEvents, CallEvents callEvents) {
        this.signalingEvents = signalingEvents;
        this.callEvents = callEvents;
    }

    @Override
    public void connectToRoom(RoomConnectionParameters connectionParameters) {
        run(() -> {
            if (state != ConnectionState.NEW) {
                signalingEvents.onChannelError(new IllegalStateException("connectToRoom in state " + state));
                return;
            }
            roomId = connectionParameters.roomId;
            state = ConnectionState.CONNECTED;
            Context.CancellableContext context = Context.current().withCancellation();
            roomContext = context;
            CallProto.Signal join = signal("join");
            Thread reader = new Thread(() -> readRoom(context, join), "SignalingClient-room");
            reader.setDaemon(true);
            reader.start();
        });
    }

    @Override
    public void sendOfferSdp(SessionDescription sdp) {
        send(description("offer", sdp));
    }

    @Override
    public void sendAnswerSdp(SessionDescription sdp) {
        send(description("answer", sdp));
    }

    @Override
    public void sendLocalIceCandidate(IceCandidate candidate) {
        CallProto.Signal signal = signal("candidate");
        signal.sdpMid = candidate.sdpMid;
        signal.sdpMLineIndex = candidate.sdpMLineIndex;
        signal.candidate = candidate.sdp;
        send(signal);
    }

    /**
     * Gives the other side a gift: onGiftSent once the server has taken its hearts; a gift the
     * server refuses (the hearts are short) changes nothing.
     */
    public void sendGift(GiftItem gift) {
        run(() -> {
            if (state != ConnectionState.CONNECTED || ended) {
                return;
            }
            CallProto.Signal signal = signal("gift");
            signal.gift = gift.code;
            try {
                AsyncCalls.query(client -> client.signal(signal));
            } catch (RuntimeException refused) {
                return;
            }
            callEvents.onGiftSent(gift);
        });
    }

    /** Tells the server that the media are connected (the call's time starts). */
    public void notifyConnected() {
        send(signal("connected"));
    }

    /** Hangs up (a call not connected yet is cancelled) and leaves the room. */
    @Override
    public void disconnectFromRoom(Integer reason) {
        run(() -> {
            if (state == ConnectionState.CONNECTED && !ended) {
                CallProto.Signal bye = signal("bye");
                bye.value = reason != null ? reason : 0;
                try {
                    AsyncCalls.query(client -> client.signal(bye));
                } catch (RuntimeException unreachable) {
                    // leaving anyway: the server ends the call when this side's room closes
                }
            }
            state = ConnectionState.CLOSED;
            if (roomContext != null) {
                roomContext.cancel(null);
            }
        });
        executor.shutdown();
    }

    private void readRoom(Context.CancellableContext context, CallProto.Signal join) {
        try {
            Iterator<CallProto.Signal> signals = context.call(() ->
                    AsyncCalls.query(client -> client.room(join)));
            while (signals.hasNext()) {
                CallProto.Signal signal = signals.next();
                run(() -> onSignal(signal));
            }
            run(() -> {
                if (state == ConnectionState.CONNECTED && !ended) {
                    signalingEvents.onChannelClosed();
                }
            });
        } catch (Exception e) {
            if (!context.isCancelled()) {
                run(() -> {
                    if (state == ConnectionState.CONNECTED) {
                        signalingEvents.onChannelError(e);
                    }
                });
            }
        }
    }

    private void onSignal(CallProto.Signal signal) {
        if (state != ConnectionState.CONNECTED) {
            return;
        }
        switch (signal.type) {
            case "joined":
                signalingEvents.onChannelStateChanged(1);
                signalingEvents.onConnectedToRoom(new SignalingParameters(
                        signal.room != null ? signal.room : new CallProto.RoomParameters()));
                break;
            case "offer":
            case "answer":
                SessionDescription.Type[] types = SessionDescription.Type.values();
                int type = signal.sdp != null ? signal.sdp.type : -1;
                signalingEvents.onRemoteDescription(new SessionDescription(
                        type >= 0 && type < types.length ? types[type] : SessionDescription.Type.ANSWER,
                        signal.sdp != null ? signal.sdp.sdp : ""));
                break;
            case "candidate":
                signalingEvents.onRemoteIceCandidate(new IceCandidate(signal.sdpMid, signal.sdpMLineIndex,
                        signal.candidate));
                break;
            case "bye":
                ended = true;
                signalingEvents.onRemoteHangup();
                break;
            case "left":
                ended = true;
                callEvents.onUserLeft();
                break;
            case "cancelled":
                ended = true;
                signalingEvents.onCancelled(signal.value);
                break;
            case "points":
                callEvents.onPointsChanged(signal.value, signal.enough);
                break;
            case "cash":
                callEvents.onCashChanged(signal.value);
                break;
            case "gift":
                for (GiftItem gift : Catalog.gifts) {
                    if (gift.code.equals(signal.gift)) {
                        callEvents.onGiftSelected(gift);
                    }
                }
                break;
            case "no_points":
                ended = true;
                callEvents.onNotEnoughPoints();
                break;
            default:
                // a signal this version does not know
                break;
        }
    }

    private CallProto.Signal signal(String type) {
        CallProto.Signal signal = new CallProto.Signal();
        signal.callId = roomId;
        signal.type = type;
        return signal;
    }

    private CallProto.Signal description(String type, SessionDescription sdp) {
        CallProto.Signal signal = signal(type);
        signal.sdp = new RtcProto.SdpDescription();
        signal.sdp.type = sdp.type.ordinal();
        signal.sdp.sdp = sdp.description;
        return signal;
    }

    /** Sent in order; a send the server refuses is a channel error. */
    private void send(CallProto.Signal signal) {
        run(() -> {
            if (state == ConnectionState.NEW) {
                signalingEvents.onChannelError(new IllegalStateException("Sending " + signal.type + " before connectToRoom"));
                return;
            }
            if (state == ConnectionState.CLOSED) {
                return;
            }
            signal.callId = roomId;
            try {
                AsyncCalls.query(client -> client.signal(signal));
            } catch (RuntimeException e) {
                signalingEvents.onChannelError(e);
            }
        });
    }

    private void run(Runnable task) {
        try {
            executor.execute(task);
        } catch (RejectedExecutionException closed) {
            // the session is closed: nothing more is sent or reported
        }
    }
}
