/*
 * Connects the twelve view fields of BaseCallFragment to views found by id under a root view, and
 * clears them again. The constructor throws if any id is missing or has the wrong type, quoting
 * the field name in the message. unbind nulls every field, works once only and throws on a second
 * call. Because the fields are nulled, the fragment's late callbacks must null-check its views.
 */
package com.valneza.ui.call;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valneza.R;
import com.valneza.ui.main.valneza.ValnezaControlView;

import org.webrtc.SurfaceViewRenderer;

public class BaseCallFragment_ViewBinding implements Unbinder {
  private BaseCallFragment target;

  /**
   * All lookups run in one pass, so the fragment gets either every view or an exception.
   */
  public BaseCallFragment_ViewBinding(BaseCallFragment target, View source) {
    this.target = target;

    target.localRender = Utils.findRequiredViewAsType(source, R.id.local_video_view, "field 'localRender'", SurfaceViewRenderer.class);
    target.remoteRender = Utils.findRequiredViewAsType(source, R.id.remote_video_view, "field 'remoteRender'", SurfaceViewRenderer.class);
    target.localRenderLayout = Utils.findRequiredViewAsType(source, R.id.local_video_layout, "field 'localRenderLayout'", FrameLayout.class);
    target.remoteRenderLayout = Utils.findRequiredViewAsType(source, R.id.remote_video_layout, "field 'remoteRenderLayout'", FrameLayout.class);
    target.profileImage = Utils.findRequiredViewAsType(source, R.id.profile_image, "field 'profileImage'", ImageView.class);
    target.profileText = Utils.findRequiredViewAsType(source, R.id.profile_text, "field 'profileText'", TextView.class);
    target.locationText = Utils.findRequiredViewAsType(source, R.id.location, "field 'locationText'", TextView.class);
    target.incomingBubble = Utils.findRequiredViewAsType(source, R.id.incoming_message_bubble, "field 'incomingBubble'", FrameLayout.class);
    target.incomingMessageText = Utils.findRequiredViewAsType(source, R.id.incoming_message_text, "field 'incomingMessageText'", TextView.class);
    target.outgoingBubble = Utils.findRequiredViewAsType(source, R.id.outgoing_message_bubble, "field 'outgoingBubble'", FrameLayout.class);
    target.outgoingMessageText = Utils.findRequiredViewAsType(source, R.id.outgoing_message_text, "field 'outgoingMessageText'", TextView.class);
    target.controls = Utils.findRequiredViewAsType(source, R.id.controls, "field 'controls'", ValnezaControlView.class);
  }

  @Override
  public void unbind() {
    BaseCallFragment target = this.target;
    // Clearing target first is what makes a second unbind throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling these references stops the fragment from holding views after its view is gone.
    target.localRender = null;
    target.remoteRender = null;
    target.localRenderLayout = null;
    target.remoteRenderLayout = null;
    target.profileImage = null;
    target.profileText = null;
    target.locationText = null;
    target.incomingBubble = null;
    target.incomingMessageText = null;
    target.outgoingBubble = null;
    target.outgoingMessageText = null;
    target.controls = null;
  }
}
