// Stand-in for WebRTC's RendererCommon (no Android org.webrtc artifact is served here).
package org.webrtc;

/** Types shared by the video renderers. */
public class RendererCommon {

    /** Told about the frames a renderer shows. */
    public interface RendererEvents {
        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }

    /** How a video frame is fitted into the view. */
    public enum ScalingType {
        SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED
    }
}
