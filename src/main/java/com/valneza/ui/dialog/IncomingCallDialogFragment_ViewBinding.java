/*
 * Binds IncomingCallDialogFragment's views by id and routes accept and hang-up clicks to onAccept
 * and onHangup. The constructor looks up every view as required, so a missing id or a wrong view
 * type throws an IllegalStateException naming the field. unbind clears the fields and click
 * listeners, and it throws if called a second time.
 */
package com.valneza.ui.dialog;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valneza.R;

public class IncomingCallDialogFragment_ViewBinding implements Unbinder {
  private IncomingCallDialogFragment target;

  private View acceptView;
  private View hangupView;

  public IncomingCallDialogFragment_ViewBinding(final IncomingCallDialogFragment target,
      View source) {
    this.target = target;

    View view;
    target.profileImage = Utils.findRequiredViewAsType(source, R.id.profile_image, "field 'profileImage'", ImageView.class);
    target.infoText = Utils.findRequiredViewAsType(source, R.id.info_text, "field 'infoText'", TextView.class);
    target.progressText = Utils.findRequiredViewAsType(source, R.id.progress_text, "field 'progressText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.accept, "field 'acceptButton' and method 'onAccept'");
    target.acceptButton = Utils.castView(view, R.id.accept, "field 'acceptButton'", ImageButton.class);
    acceptView = view;
    // DebouncingOnClickListener drops a tap that follows another debounced tap before the next
    // main-thread frame, so a double tap reaches onAccept only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAccept();
      }
    });
    view = Utils.findRequiredView(source, R.id.hangup, "field 'hangupButton' and method 'onHangup'");
    target.hangupButton = Utils.castView(view, R.id.hangup, "field 'hangupButton'", ImageButton.class);
    hangupView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onHangup();
      }
    });
    // The list order is layer1, layer2, layer3, matching the declaration in the fragment.
    target.rippleLayers = Utils.listOf(Utils.findRequiredView(source, R.id.layer1, "field 'rippleLayers'"), Utils.findRequiredView(source, R.id.layer2, "field 'rippleLayers'"), Utils.findRequiredView(source, R.id.layer3, "field 'rippleLayers'"));
  }

  @Override
  public void unbind() {
    IncomingCallDialogFragment target = this.target;
    // A second unbind throws rather than clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.profileImage = null;
    target.infoText = null;
    target.progressText = null;
    target.acceptButton = null;
    target.hangupButton = null;
    target.rippleLayers = null;

    // Removes the click listeners so the views no longer reference the fragment.
    acceptView.setOnClickListener(null);
    acceptView = null;
    hangupView.setOnClickListener(null);
    hangupView = null;
  }
}
