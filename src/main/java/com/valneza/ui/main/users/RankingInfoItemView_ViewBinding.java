/*
 * Fills the three view fields of a RankingInfoItemView by looking up their ids under the source
 * view, and unbind clears them again.
 */
package com.valneza.ui.main.users;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valneza.R;

public class RankingInfoItemView_ViewBinding implements Unbinder {
  private RankingInfoItemView target;

  public RankingInfoItemView_ViewBinding(RankingInfoItemView target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing from the layout or the view has another
    // type, so a layout without these ids fails at bind time.
    target.rankingText = Utils.findRequiredViewAsType(source, R.id.ranking_info_item_text, "field 'rankingText'", TextView.class);
    target.timestampText = Utils.findRequiredViewAsType(source, R.id.ranking_info_item_updated, "field 'timestampText'", TextView.class);
    target.faqButton = Utils.findRequiredViewAsType(source, R.id.ranking_info_item_faq, "field 'faqButton'", ImageButton.class);
  }

  @Override
  public void unbind() {
    RankingInfoItemView target = this.target;
    // unbind may run only once; the next line clears target, so a second call reaches this throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rankingText = null;
    target.timestampText = null;
    target.faqButton = null;
  }
}
