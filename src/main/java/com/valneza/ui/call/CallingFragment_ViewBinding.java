/*
 * Connects the view fields and the hang-up button of CallingFragment to views found by id, and
 * undoes this in unbind. Missing or mistyped views throw in the constructor. Hang-up clicks go
 * through a debouncing listener that drops repeated clicks in quick succession. The three ripple
 * layers are collected into one list in layer1, layer2, layer3 order.
 */
package com.valneza.ui.call;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valneza.R;

public class CallingFragment_ViewBinding implements Unbinder {
  private CallingFragment target;

  /**
   * Kept only so unbind can remove its click listener.
   */
  private View hangupView;

  public CallingFragment_ViewBinding(final CallingFragment target, View source) {
    this.target = target;

    View view;
    target.profileImage = Utils.findRequiredViewAsType(source, R.id.profile_image, "field 'profileImage'", ImageView.class);
    target.infoText = Utils.findRequiredViewAsType(source, R.id.info_text, "field 'infoText'", TextView.class);
    target.progressText = Utils.findRequiredViewAsType(source, R.id.progress_text, "field 'progressText'", TextView.class);
    target.cardHolder = Utils.findRequiredView(source, R.id.card_holder, "field 'cardHolder'");
    target.root = Utils.findRequiredView(source, R.id.root, "field 'root'");
    // The "method" description marks this lookup as a click target rather than a field, for the
    // missing-view message.
    view = Utils.findRequiredView(source, R.id.hangup, "method 'onHangup'");
    hangupView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onHangup();
      }
    });
    target.rippleLayers = Utils.listOf(
        Utils.findRequiredView(source, R.id.layer1, "field 'rippleLayers'"),
        Utils.findRequiredView(source, R.id.layer2, "field 'rippleLayers'"),
        Utils.findRequiredView(source, R.id.layer3, "field 'rippleLayers'"));
  }

  @Override
  public void unbind() {
    CallingFragment target = this.target;
    // A second unbind throws, because target was cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.profileImage = null;
    target.infoText = null;
    target.progressText = null;
    target.cardHolder = null;
    target.root = null;
    target.rippleLayers = null;

    // With the listener removed, a click after unbind cannot reach the fragment.
    hangupView.setOnClickListener(null);
    hangupView = null;
  }
}
