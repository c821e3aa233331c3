// Stand-in for the maker's call library (com.oldroid.rtc, not obtainable): a call's signalling session, written from its callers.
package com.oldroid.rtc.call;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * The signalling session of one call. connectToRoom joins the call's room and reports it
 * (onChannelStateChanged(1), then onConnectedToRoom); the descriptions, ICE candidates, the
 * "connected" notice and the hang-up are then carried to the other side of the room in the order
 * they were sent. Everything the other side and the server report comes back through the
 * SignalingEvents and CallEvents given here. All work runs in order on one background thread.
 *
 * The relay to the other side goes through the backend; until it is joined (the calls' signalling
 * work), what this side sends is kept in order in the session's outbox.
 */
public class SignalingClient implements RtcClient {

    private enum ConnectionState {NEW, CONNECTED, CLOSED}

    /** One signalling message to the other side of the room. */
    private static final class Outgoing {
        final String type;
        final String roomId;
        final Object payload;

        Outgoing(String type, String roomId, Object payload) {
            this.type = type;
            this.roomId = roomId;
            this.payload = payload;
        }
    }

    private final SignalingEvents signalingEvents;
    private final CallEvents callEvents;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(
            r -> new Thread(r, "SignalingClient"));
    private final List<Outgoing> outbox = new ArrayList<>();

    private ConnectionState state = ConnectionState.NEW;
    private String roomId;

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
            signalingEvents.onChannelStateChanged(1);
            signalingEvents.onConnectedToRoom(new SignalingParameters(
                    new com.valneza.proto.api.call.model.CallProto.RoomParameters()));
        });
    }

    @Override
    public void sendOfferSdp(SessionDescription sdp) {
        send("offer", sdp);
    }

    @Override
    public void sendAnswerSdp(SessionDescription sdp) {
        send("answer", sdp);
    }

    @Override
    public void sendLocalIceCandidate(IceCandidate candidate) {
        send("candidate", candidate);
    }

    /** Tells the other side that the media are connected (the call's time starts). */
    public void notifyConnected() {
        send("connected", null);
    }

    @Override
    public void disconnectFromRoom(Integer reason) {
        run(() -> {
            if (state == ConnectionState.CONNECTED) {
                synchronized (outbox) {
                    outbox.add(new Outgoing("bye", roomId, reason));
                }
            }
            state = ConnectionState.CLOSED;
        });
        executor.shutdown();
    }

    private void send(String type, Object payload) {
        run(() -> {
            if (state != ConnectionState.CONNECTED) {
                signalingEvents.onChannelError(new IllegalStateException(
                        "Sending " + type + " in state " + state));
                return;
            }
            synchronized (outbox) {
                outbox.add(new Outgoing(type, roomId, payload));
            }
        });
    }

    private void run(Runnable task) {
        try {
            executor.execute(task);
        } catch (RejectedExecutionException closed) {
            // the session is closed: nothing more is sent
        }
    }
}
