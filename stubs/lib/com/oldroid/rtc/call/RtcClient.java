// Stand-in for the maker's call library (com.oldroid.rtc, not obtainable): the signalling side of a call, written from its callers.
package com.oldroid.rtc.call;

import com.valneza.backend.proto.ranking.messages.RankingData;
import com.valneza.proto.api.call.model.CallProto;
import com.valneza.remote.api.rtc.model.RtcProto;
import com.valneza.ui.call.GiftItem;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * A call's signalling channel: it joins the call's room, carries the offer, the answer and the
 * ICE candidates between the two sides, and reports the call's progress and the points and gifts
 * exchanged in it.
 */
public interface RtcClient {

    void connectToRoom(RoomConnectionParameters connectionParameters);

    void sendOfferSdp(SessionDescription sdp);

    void sendAnswerSdp(SessionDescription sdp);

    void sendLocalIceCandidate(IceCandidate candidate);

    /** reason is sent to the other side only when not null. */
    void disconnectFromRoom(Integer reason);

    /** Which room (call) to join. */
    class RoomConnectionParameters {
        public final String roomId;

        public RoomConnectionParameters(String roomId) {
            this.roomId = roomId;
        }
    }

    /**
     * What a side needs to set up its peer connection: on the answering side, the caller's offer
     * (null for the caller, who makes the offer).
     */
    class SignalingParameters {
        public final SessionDescription offerSdp;

        public SignalingParameters(CallProto.RoomParameters roomParameters) {
            RtcProto.SdpDescription sdp = roomParameters.sdpDescription;
            if (sdp != null && sdp.sdp != null && !sdp.sdp.isEmpty()) {
                SessionDescription.Type[] types = SessionDescription.Type.values();
                SessionDescription.Type type = sdp.type >= 0 && sdp.type < types.length
                        ? types[sdp.type] : SessionDescription.Type.OFFER;
                this.offerSdp = new SessionDescription(type, sdp.sdp);
            } else {
                this.offerSdp = null;
            }
        }
    }

    /** What the signalling channel reports about the call. */
    interface SignalingEvents {
        /** The room is joined; the caller makes its offer now. */
        void onConnectedToRoom(SignalingParameters params);

        void onRemoteDescription(SessionDescription sdp);

        void onRemoteIceCandidate(IceCandidate candidate);

        void onRemoteIceCandidates(IceCandidate[] candidates);

        void onChannelClosed();

        void onChannelError(Throwable e);

        /** 1 = the room is joined. */
        void onChannelStateChanged(int newState);

        void onRemotePeerJoined(RankingData.CallInfo info);

        void onRemoteHangup();

        void onCallRejected();

        /** The server cancelled the call with this status code. */
        void onCancelled(int status);

        void onCallUpdated(CallProto.CallCallbacks callbacks);

        void onCallDropped(CallProto.CallDroppedEvent event);
    }

    /** What happens to the points, cash and gifts of a running call. */
    interface CallEvents {
        void onCashChanged(int cash);

        void onPointsChanged(int pointLeft, boolean enoughPoints);

        void onGiftSelected(GiftItem gift);

        void onGiftSent(GiftItem gift);

        void onUserLeft();

        void onNotEnoughPoints();
    }
}
