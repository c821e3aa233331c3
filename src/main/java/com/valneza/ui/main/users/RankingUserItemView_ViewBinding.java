/*
 * Looks up the eight child views of a RankingUserItemView under the source view and assigns them
 * to its fields, and unbind sets all of them back to null. The constructor must run before any
 * RankingUserItemView method touches these fields, and unbind may be called only once per binding.
 */
package com.valneza.ui.main.users;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valneza.R;

public class RankingUserItemView_ViewBinding implements Unbinder {
  private RankingUserItemView target;

  public RankingUserItemView_ViewBinding(RankingUserItemView target, View source) {
    this.target = target;

    // Each lookup throws if the id is absent from the layout or the view is not of the expected
    // class, so a mismatched layout fails here instead of later in bindUser.
    target.crownView = Utils.findRequiredViewAsType(source, R.id.ranking_user_item_crown, "field 'crownView'", ImageView.class);
    target.profileView = Utils.findRequiredViewAsType(source, R.id.ranking_user_item_profile, "field 'profileView'", ImageView.class);
    target.rankingText = Utils.findRequiredViewAsType(source, R.id.ranking_user_item_ranking, "field 'rankingText'", TextView.class);
    target.differenceText = Utils.findRequiredViewAsType(source, R.id.ranking_user_item_difference, "field 'differenceText'", TextView.class);
    target.userText = Utils.findRequiredViewAsType(source, R.id.ranking_user_item_user, "field 'userText'", TextView.class);
    target.scoreText = Utils.findRequiredViewAsType(source, R.id.ranking_user_item_score, "field 'scoreText'", TextView.class);
    target.callButton = Utils.findRequiredViewAsType(source, R.id.ranking_user_item_call, "field 'callButton'", ImageButton.class);
    target.collectCallButton = Utils.findRequiredViewAsType(source, R.id.ranking_user_item_collect_call, "field 'collectCallButton'", ImageButton.class);
  }

  @Override
  public void unbind() {
    RankingUserItemView target = this.target;
    // target is cleared on the next line, so any second unbind call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every field drops the view references held by the item view; it must not be bound to
    // data afterwards.
    target.crownView = null;
    target.profileView = null;
    target.rankingText = null;
    target.differenceText = null;
    target.userText = null;
    target.scoreText = null;
    target.callButton = null;
    target.collectCallButton = null;
  }
}
