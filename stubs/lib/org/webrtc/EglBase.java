// Stand-in for WebRTC's EglBase (no Android org.webrtc artifact is served here): a plain EGL context holder, no rendering.
package org.webrtc;

/**
 * Holds the shared EGL context that the video renderers and the peer connection factory draw
 * with. Here the context is an opaque token that is valid until release().
 */
public class EglBase {

    /** The shared context handed to renderers. */
    public interface Context {
    }

    private Context context = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        if (context == null) {
            throw new IllegalStateException("EglBase has been released");
        }
        return context;
    }

    public void release() {
        context = null;
    }
}
