/*
 * Looks up the profile screen's views in source, stores them in the activity's fields and clears
 * them again in unbind. The fab also gets a DebouncingOnClickListener that calls onFabClick. The
 * fab view is held in its own field so unbind can detach that listener after the activity's fields
 * are nulled. unbind may run only once; a second call throws.
 */
package com.valneza.ui.main.profile;

import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valneza.R;

/**
 * Binds the collapsing header, tabs, pager, both toolbars, the photo and its cover. The fab also
 * forwards taps to onFabClick.
 */
public class UserProfileActivity_ViewBinding implements Unbinder {
  /**
   * Null after unbind, which is how a second unbind is detected.
   */
  private UserProfileActivity target;

  /**
   * Kept only so unbind can remove the click listener.
   */
  private View fabClickTarget;

  public UserProfileActivity_ViewBinding(UserProfileActivity target, View source) {
    this.target = target;

    target.appBarLayout = Utils.findRequiredViewAsType(source, R.id.app_bar, "field 'appBarLayout'", AppBarLayout.class);
    target.collapsingToolbar = Utils.findRequiredViewAsType(source, R.id.collapsing_toolbar, "field 'collapsingToolbar'", CollapsingToolbarLayout.class);
    target.tabs = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'tabs'", TabLayout.class);
    target.pager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'pager'", ViewPager.class);
    View view;
    // findRequiredView keeps the raw view in view for the listener, and castView stores it in the
    // field as a FloatingActionButton; the description names both the field and the method, for
    // the error raised when the id is missing.
    target.fab = Utils.castView(view = Utils.findRequiredView(source, R.id.fab, "field 'fab' and method 'onFabClick'"), R.id.fab, "field 'fab'", FloatingActionButton.class);
    fabClickTarget = view;
    // DebouncingOnClickListener drops taps that arrive before the previous one has been handled,
    // so a quick burst of taps runs onFabClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFabClick();
      }
    });
    target.profileToolbar = Utils.findRequiredViewAsType(source, R.id.profileToolbar, "field 'profileToolbar'", Toolbar.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.profileImage = Utils.findRequiredViewAsType(source, R.id.profile_image, "field 'profileImage'", ImageView.class);
    // cover is stored as a plain View, so there is no cast and no type check.
    target.cover = Utils.findRequiredView(source, R.id.cover, "field 'cover'");
  }

  @Override
  public void unbind() {
    UserProfileActivity target = this.target;
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    target.appBarLayout = null;
    target.collapsingToolbar = null;
    target.tabs = null;
    target.pager = null;
    target.fab = null;
    target.profileToolbar = null;
    target.toolbar = null;
    target.profileImage = null;
    target.cover = null;

    // The saved view is used because target.fab is already null here; removing the listener stops
    // taps from reaching the activity after unbind.
    fabClickTarget.setOnClickListener(null);
    fabClickTarget = null;
  }
}
