// Stand-in for WebRTC's SurfaceViewRenderer (no Android org.webrtc artifact is served here): a plain view that shows no video.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * The view a video track is rendered into. This stand-in draws nothing, so its settings change
 * nothing and no frame is ever reported to its RendererEvents.
 */
public class SurfaceViewRenderer extends SurfaceView {

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Must be called before the view is used; rendererEvents may be null. */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
    }

    public void setMirror(boolean mirror) {
    }

    public void release() {
    }
}
