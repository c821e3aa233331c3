/*
 * Connects IncomingCallFragment's annotated fields and click handlers to the views of its inflated
 * layout, and detaches them again. The constructor looks up each view by id and fails when a
 * required view is missing or has the wrong type. The reject and accept buttons get debounced
 * listeners that call onHangup and onAccept, and their views are kept so unbind can remove those
 * listeners. unbind clears every field and may run only once.
 */
package com.valneza.ui.call;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valneza.R;
import com.valneza.ui.widget.ShimmerFrameLayout;

public class IncomingCallFragment_ViewBinding implements Unbinder {
  /**
   * unbind sets this to null, which makes a second unbind throw.
   */
  private IncomingCallFragment target;

  /**
   * Kept only so unbind can remove the click listeners.
   */
  private View rejectButtonView;
  private View acceptButtonView;

  public IncomingCallFragment_ViewBinding(final IncomingCallFragment target, View source) {
    this.target = target;

    View view;
    // The description string is used in the exception message when the view is absent or has
    // another type.
    target.profileImage = Utils.findRequiredViewAsType(source, R.id.profile_image, "field 'profileImage'", ImageView.class);
    target.infoText = Utils.findRequiredViewAsType(source, R.id.info_text, "field 'infoText'", TextView.class);
    target.collectCallHolder = Utils.findRequiredView(source, R.id.collect_call_holder, "field 'collectCallHolder'");
    target.rateText = Utils.findRequiredViewAsType(source, R.id.rate_text, "field 'rateText'", TextView.class);
    target.reviewsText = Utils.findRequiredViewAsType(source, R.id.reviews_text, "field 'reviewsText'", TextView.class);
    target.progressText = Utils.findRequiredViewAsType(source, R.id.progress_text, "field 'progressText'", TextView.class);
    target.callCardHolder = Utils.findRequiredViewAsType(source, R.id.call_card_holder, "field 'callCardHolder'", LinearLayout.class);
    target.incomingCallControls = Utils.findRequiredView(source, R.id.incoming_call_controls, "field 'incomingCallControls'");
    // The view is found once, then cast for the field and also given the click listener.
    view = Utils.findRequiredView(source, R.id.btn_call_reject, "field 'rejectButton' and method 'onHangup'");
    target.rejectButton = Utils.castView(view, R.id.btn_call_reject, "field 'rejectButton'", ImageButton.class);
    rejectButtonView = view;
    // DebouncingOnClickListener drops rapid repeat clicks, so one tap reaches onHangup once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onHangup();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_call_accept, "field 'acceptButton' and method 'onAccept'");
    target.acceptButton = Utils.castView(view, R.id.btn_call_accept, "field 'acceptButton'", ImageButton.class);
    acceptButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAccept();
      }
    });
    target.shimmer = Utils.findRequiredViewAsType(source, R.id.shimmer, "field 'shimmer'", ShimmerFrameLayout.class);
    // The list order, layer1 to layer3, follows the order of the ids in @BindViews.
    target.rippleLayers = Utils.listOf(
        Utils.findRequiredView(source, R.id.layer1, "field 'rippleLayers'"), 
        Utils.findRequiredView(source, R.id.layer2, "field 'rippleLayers'"), 
        Utils.findRequiredView(source, R.id.layer3, "field 'rippleLayers'"));
  }

  @Override
  public void unbind() {
    IncomingCallFragment target = this.target;
    // Only the first unbind succeeds; any later call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.profileImage = null;
    target.infoText = null;
    target.collectCallHolder = null;
    target.rateText = null;
    target.reviewsText = null;
    target.progressText = null;
    target.callCardHolder = null;
    target.incomingCallControls = null;
    target.rejectButton = null;
    target.acceptButton = null;
    target.shimmer = null;
    target.rippleLayers = null;

    // Removing the listeners stops the buttons from keeping a reference to the fragment.
    rejectButtonView.setOnClickListener(null);
    rejectButtonView = null;
    acceptButtonView.setOnClickListener(null);
    acceptButtonView = null;
  }
}
