/*
 * Finds the list, progress bar and empty-message text inside the fragment's inflated view and
 * assigns them to its fields, throwing if one is missing or has the wrong type. unbind nulls the
 * three fields and releases the fragment.
 */
package com.valneza.ui.main.profile;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valneza.R;

public class CallReviewsFragment_ViewBinding implements Unbinder {
  private CallReviewsFragment target;

  public CallReviewsFragment_ViewBinding(CallReviewsFragment target, View source) {
    this.target = target;

    target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", RecyclerView.class);
    target.progress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progress'", ProgressBar.class);
    target.emptyText = Utils.findRequiredViewAsType(source, R.id.empty_title, "field 'emptyText'", TextView.class);
  }

  @Override
  public void unbind() {
    // Nulling target first makes a second unbind throw IllegalStateException instead of clearing
    // the fields twice.
    CallReviewsFragment target = this.target;
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    target.list = null;
    target.progress = null;
    target.emptyText = null;
  }
}
