// Stand-in for WebRTC's SessionDescription (no Android org.webrtc artifact is served here).
package org.webrtc;

/** An SDP offer or answer: its type and its text. */
public class SessionDescription {

    public enum Type {
        OFFER, PRANSWER, ANSWER
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
