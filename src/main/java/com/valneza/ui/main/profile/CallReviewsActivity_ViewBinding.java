/*
 * Finds the toolbar, list, progress bar and empty-message text in the activity's content view and
 * assigns them to its fields, throwing if one is missing or has the wrong type. unbind nulls all
 * four fields and releases the activity.
 */
package com.valneza.ui.main.profile;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valneza.R;

public class CallReviewsActivity_ViewBinding implements Unbinder {
  private CallReviewsActivity target;

  public CallReviewsActivity_ViewBinding(CallReviewsActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", RecyclerView.class);
    target.progress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progress'", ProgressBar.class);
    target.emptyText = Utils.findRequiredViewAsType(source, R.id.empty_title, "field 'emptyText'", TextView.class);
  }

  @Override
  public void unbind() {
    // target is nulled before the fields are cleared, so a second unbind finds it null and throws
    // IllegalStateException.
    CallReviewsActivity target = this.target;
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    target.toolbar = null;
    target.list = null;
    target.progress = null;
    target.emptyText = null;
  }
}
