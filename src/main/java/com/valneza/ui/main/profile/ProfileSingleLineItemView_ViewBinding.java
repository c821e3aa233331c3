/*
 * Finds the three child views of an inflated ProfileSingleLineItemView and stores them in its
 * fields; unbind clears them again. The binding holds its target until unbind, and a second unbind
 * throws IllegalStateException, so unbind is called at most once.
 */
package com.valneza.ui.main.profile;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valneza.R;

/**
 * icon and primary text are required. The detail text is optional: rows without it get null,
 * which ProfileSingleLineItemView.bind checks for.
 */
public class ProfileSingleLineItemView_ViewBinding implements Unbinder {
  private ProfileSingleLineItemView target;

  public ProfileSingleLineItemView_ViewBinding(ProfileSingleLineItemView target, View source) {
    this.target = target;

    // A required lookup throws if the id is missing or the view has another type; the quoted field
    // name goes into that error message.
    target.iconView = Utils.findRequiredViewAsType(source, R.id.profile_item_icon, "field 'iconView'", ImageView.class);
    target.primaryTextView = Utils.findRequiredViewAsType(source, R.id.profile_item_primary_text, "field 'primaryTextView'", TextView.class);
    target.detailTextView = Utils.findOptionalViewAsType(source, R.id.profile_item_detail_text, "field 'detailTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    ProfileSingleLineItemView target = this.target;
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    // Clearing the target before the fields makes any later unbind fail the check above.
    this.target = null;

    target.iconView = null;
    target.primaryTextView = null;
    target.detailTextView = null;
  }
}
