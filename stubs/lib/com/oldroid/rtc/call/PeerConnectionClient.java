// Stand-in for the maker's call library (com.oldroid.rtc, not obtainable): the call's peer connection; media are a plain stand-in (nothing is captured or rendered).
package com.oldroid.rtc.call;

import android.content.Context;

import io.grpc.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * The one peer connection of the running call (a process-wide instance). The caller creates the
 * offer, the callee sets that offer and creates the answer; each side hands its description and
 * its ICE candidate to the signalling through PeerConnectionEvents. Once both the local and the
 * remote description are set and a remote ICE candidate is known, the connection counts as
 * connected. Media are not carried: the
 * descriptions are plain SDP text for one audio and (for video calls) one video line. All work runs
 * in order on one background thread, and the events are reported from it.
 */
public class PeerConnectionClient {

    /** What the peer connection reports. */
    public interface PeerConnectionEvents {
        void onLocalDescription(SessionDescription sdp);

        void onLocalIceCandidate(IceCandidate candidate);

        void onLocalIceCandidatesRemoved(IceCandidate[] candidates);

        void onConnected();

        void onDisconnected();

        void onPeerConnectionError(Status status);
    }

    private static PeerConnectionClient instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor(
            r -> new Thread(r, "PeerConnectionClient"));
    private final Random random = new Random();

    private PeerConnectionEvents events;
    private boolean videoCallEnabled;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private boolean connected;
    private boolean closed = true;
    private boolean videoPaused;

    private PeerConnectionClient() {
    }

    public static synchronized PeerConnectionClient getInstance() {
        if (instance == null) {
            instance = new PeerConnectionClient();
        }
        return instance;
    }

    /** Lets the instance go; the next getInstance() makes a new one. */
    public static synchronized void releaseInstance() {
        if (instance != null) {
            instance.close();
            instance.executor.shutdown();
            instance = null;
        }
    }

    /**
     * Opens the peer connection for a call. The renderers and the capturer (the last three
     * arguments) may be null: nothing is rendered or captured here.
     */
    public void createPeerConnectionFactory(Context context, boolean videoCallEnabled,
                                            EglBase.Context renderEglContext, PeerConnectionEvents events,
                                            Object localRender, Object remoteRender, Object videoCapturer) {
        run(() -> {
            this.events = events;
            this.videoCallEnabled = videoCallEnabled;
            this.localDescription = null;
            this.remoteDescription = null;
            this.remoteCandidates.clear();
            this.connected = false;
            this.closed = false;
            this.videoPaused = false;
        });
    }

    /** Nothing here needs them: no ICE servers are used, and the offer is set as the remote description. */
    public void setSignalingParameters(RtcClient.SignalingParameters signalingParameters) {
    }

    public void createOffer() {
        run(() -> {
            if (closed) {
                return;
            }
            setLocalDescription(new SessionDescription(SessionDescription.Type.OFFER, buildSdp()));
        });
    }

    /** The remote offer must have been set first. */
    public void createAnswer() {
        run(() -> {
            if (closed) {
                return;
            }
            if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
                reportError(Status.FAILED_PRECONDITION.withDescription("createAnswer without a remote offer"));
                return;
            }
            setLocalDescription(new SessionDescription(SessionDescription.Type.ANSWER, buildSdp()));
        });
    }

    public void setRemoteDescription(SessionDescription sdp) {
        run(() -> {
            if (closed) {
                return;
            }
            if (sdp == null || sdp.description == null || !sdp.description.startsWith("v=0")) {
                reportError(Status.INVALID_ARGUMENT.withDescription("Invalid remote description"));
                return;
            }
            remoteDescription = sdp;
            checkConnected();
        });
    }

    public void addRemoteIceCandidate(IceCandidate candidate) {
        run(() -> {
            if (!closed && candidate != null) {
                remoteCandidates.add(candidate);
                checkConnected();
            }
        });
    }

    public void addRemoteIceCandidates(IceCandidate[] candidates) {
        if (candidates == null) {
            return;
        }
        for (IceCandidate candidate : candidates) {
            addRemoteIceCandidate(candidate);
        }
    }

    /** Stops sending local video; the call goes on. */
    public void pauseVideo() {
        run(() -> videoPaused = true);
    }

    public void resumeVideo() {
        run(() -> videoPaused = false);
    }

    /** Ends the media of the call; no event follows. */
    public void disconnect() {
        close();
    }

    public void close() {
        run(() -> {
            closed = true;
            connected = false;
            events = null;
            localDescription = null;
            remoteDescription = null;
            remoteCandidates.clear();
        });
    }

    /** Work for a released instance is dropped. */
    private void run(Runnable task) {
        try {
            executor.execute(task);
        } catch (RejectedExecutionException released) {
            // released: nothing left to do
        }
    }

    private void setLocalDescription(SessionDescription sdp) {
        localDescription = sdp;
        if (events != null) {
            events.onLocalDescription(sdp);
            events.onLocalIceCandidate(new IceCandidate("audio", 0,
                    "candidate:1 1 udp 2122260223 127.0.0.1 " + (49152 + random.nextInt(16383)) + " typ host"));
        }
        checkConnected();
    }

    private void checkConnected() {
        if (!connected && localDescription != null && remoteDescription != null && !remoteCandidates.isEmpty()) {
            connected = true;
            if (events != null) {
                events.onConnected();
            }
        }
    }

    private void reportError(Status status) {
        if (events != null) {
            events.onPeerConnectionError(status);
        }
    }

    private String buildSdp() {
        StringBuilder sdp = new StringBuilder()
                .append("v=0\r\n")
                .append("o=- ").append(Math.abs(random.nextLong())).append(" 2 IN IP4 127.0.0.1\r\n")
                .append("s=-\r\n")
                .append("t=0 0\r\n")
                .append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n")
                .append("c=IN IP4 0.0.0.0\r\n")
                .append("a=mid:audio\r\n")
                .append("a=rtpmap:111 opus/48000/2\r\n");
        if (videoCallEnabled) {
            sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\n")
                    .append("c=IN IP4 0.0.0.0\r\n")
                    .append("a=mid:video\r\n")
                    .append("a=rtpmap:96 VP8/90000\r\n")
                    .append(videoPaused ? "a=inactive\r\n" : "a=sendrecv\r\n");
        }
        return sdp.toString();
    }
}
