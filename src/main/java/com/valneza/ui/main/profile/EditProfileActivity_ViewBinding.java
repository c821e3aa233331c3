/*
 * Assigns EditProfileActivity's toolbar, list, app bar and profile image to its fields. Clicks on
 * the profile image are routed to onProfileClick through a DebouncingOnClickListener, which
 * ignores clicks that follow too closely on an accepted one. The image view is kept in clickTarget
 * so unbind can remove that listener. unbind clears the fields and detaches the listener, and a
 * second call throws IllegalStateException.
 */
package com.valneza.ui.main.profile;

import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valneza.R;

public class EditProfileActivity_ViewBinding implements Unbinder {
  private EditProfileActivity target;

  private View clickTarget;

  public EditProfileActivity_ViewBinding(EditProfileActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", RecyclerView.class);
    target.appBarLayout = Utils.findRequiredViewAsType(source, R.id.appbar, "field 'appBarLayout'", AppBarLayout.class);
    View view;
    // One lookup serves both the profileImage field and the click source; the description names
    // both uses, so a missing view is reported for each.
    target.profileImage = Utils.castView(view = Utils.findRequiredView(source, R.id.profile_image, "field 'profileImage' and method 'onProfileClick'"), R.id.profile_image, "field 'profileImage'", ImageView.class);
    // Holding the view here lets unbind detach the listener even after target.profileImage has
    // been nulled.
    clickTarget = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onProfileClick();
      }
    });
  }

  @Override
  public void unbind() {
    EditProfileActivity target = this.target;
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    target.toolbar = null;
    target.list = null;
    target.appBarLayout = null;
    target.profileImage = null;

    // Removing the listener drops the anonymous listener's reference to the activity.
    clickTarget.setOnClickListener(null);
    clickTarget = null;
  }
}
