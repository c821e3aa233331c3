/*
 * Extends the parent binding for ProfileDoubleLineItemView: the parent constructor finds the
 * single-line views, then this constructor adds the secondary text view. unbind clears its own
 * field and then lets the parent clear the rest.
 */
package com.valneza.ui.main.profile;

import android.view.View;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.valneza.R;

public class ProfileDoubleLineItemView_ViewBinding extends ProfileSingleLineItemView_ViewBinding {
  private ProfileDoubleLineItemView target;

  public ProfileDoubleLineItemView_ViewBinding(ProfileDoubleLineItemView target, View source) {
    super(target, source);

    this.target = target;

    target.secondaryTextView = Utils.findRequiredViewAsType(source, R.id.profile_item_secondary_text, "field 'secondaryTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    ProfileDoubleLineItemView target = this.target;
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    // Nulling target first means a second unbind throws here before the parent's unbind runs
    // again.
    this.target = null;

    target.secondaryTextView = null;

    super.unbind();
  }
}
