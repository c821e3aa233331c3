/*
 * Finds the five child views of a CallReviewItemView by id and stores them in its package-visible
 * fields, throwing if any view is missing or has the wrong type. unbind clears those fields and
 * releases the held view.
 */
package com.valneza.ui.main.profile;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valneza.R;

public class CallReviewItemView_ViewBinding implements Unbinder {
  private CallReviewItemView target;

  public CallReviewItemView_ViewBinding(CallReviewItemView target, View source) {
    this.target = target;

    target.profileView = Utils.findRequiredViewAsType(source, R.id.review_item_profile, "field 'profileView'", ImageView.class);
    target.displayNameText = Utils.findRequiredViewAsType(source, R.id.review_item_display_name, "field 'displayNameText'", TextView.class);
    target.durationText = Utils.findRequiredViewAsType(source, R.id.review_item_duration, "field 'durationText'", TextView.class);
    target.contentText = Utils.findRequiredViewAsType(source, R.id.review_item_content, "field 'contentText'", TextView.class);
    target.timestampText = Utils.findRequiredViewAsType(source, R.id.review_item_timestamp, "field 'timestampText'", TextView.class);
  }

  @Override
  public void unbind() {
    // target is copied to a local and then the field is nulled, so a second unbind finds null and
    // throws IllegalStateException.
    CallReviewItemView target = this.target;
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    target.profileView = null;
    target.displayNameText = null;
    target.durationText = null;
    target.contentText = null;
    target.timestampText = null;
  }
}
