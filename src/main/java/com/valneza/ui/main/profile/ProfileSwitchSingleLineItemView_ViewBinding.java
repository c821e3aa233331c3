/*
 * Binds the switch of a ProfileSwitchSingleLineItemView on top of the parent's single-line
 * bindings, and clears it again before the parent's own fields on unbind.
 */
package com.valneza.ui.main.profile;

import android.support.v7.widget.SwitchCompat;
import android.view.View;

import butterknife.internal.Utils;

import com.valneza.R;

/**
 * The parent binding handles the single-line fields. This class adds only the switch.
 */
public class ProfileSwitchSingleLineItemView_ViewBinding extends ProfileSingleLineItemView_ViewBinding {
  private ProfileSwitchSingleLineItemView target;

  public ProfileSwitchSingleLineItemView_ViewBinding(ProfileSwitchSingleLineItemView target, View source) {
    super(target, source);

    this.target = target;

    // The parent's fields are bound first by super; findRequiredViewAsType throws if the id is
    // missing from source or the view is not a SwitchCompat.
    target.switchView = Utils.findRequiredViewAsType(source, R.id.profile_item_switch, "field 'switchView'", SwitchCompat.class);
  }

  @Override
  public void unbind() {
    ProfileSwitchSingleLineItemView target = this.target;
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    // Nulling target first makes a second unbind throw above instead of reaching super.unbind
    // again.
    this.target = null;

    target.switchView = null;

    // Called last, so the parent clears its own fields only after the switch has been dropped.
    super.unbind();
  }
}
