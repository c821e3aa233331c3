/*
 * Connects a UserCardView to its four child views by id under the source view, and unbind releases
 * them.
 */
package com.valneza.ui.main.users;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valneza.R;
import com.valneza.ui.widget.UserStatusImageView;

public class UserCardView_ViewBinding implements Unbinder {
  private UserCardView target;

  public UserCardView_ViewBinding(UserCardView target, View source) {
    this.target = target;

    // Throws if the id is missing or the view is not a UserStatusImageView, so the card's layout
    // must contain that widget type.
    target.profileImage = Utils.findRequiredViewAsType(source, R.id.image, "field 'profileImage'", UserStatusImageView.class);
    target.usernameText = Utils.findRequiredViewAsType(source, R.id.username_text, "field 'usernameText'", TextView.class);
    target.infoText = Utils.findRequiredViewAsType(source, R.id.info_text, "field 'infoText'", TextView.class);
    target.introText = Utils.findRequiredViewAsType(source, R.id.status_message_text, "field 'introText'", TextView.class);
  }

  @Override
  public void unbind() {
    UserCardView target = this.target;
    // A second unbind throws because target was already nulled.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.profileImage = null;
    target.usernameText = null;
    target.infoText = null;
    target.introText = null;
  }
}
