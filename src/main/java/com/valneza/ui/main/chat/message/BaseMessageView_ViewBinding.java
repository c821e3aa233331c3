/*
 * Looks up the five views BaseMessageView needs in the inflated source and writes them into its
 * package-visible fields. Utils fails when an id is missing or has the wrong type. unbind nulls
 * the same fields and may run only once.
 */
package com.valneza.ui.main.chat.message;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valneza.R;

public class BaseMessageView_ViewBinding implements Unbinder {
  private BaseMessageView target;

  public BaseMessageView_ViewBinding(BaseMessageView target, View source) {
    this.target = target;

    target.avatarView = Utils.findRequiredViewAsType(source, R.id.message_avatar, "field 'avatarView'", ImageView.class);
    target.messageBubbleContainer = Utils.findRequiredViewAsType(source, R.id.message_content, "field 'messageBubbleContainer'", LinearLayout.class);
    target.leftTimestampText = Utils.findRequiredViewAsType(source, R.id.message_timestamp_left, "field 'leftTimestampText'", TextView.class);
    target.rightTimestampText = Utils.findRequiredViewAsType(source, R.id.message_timestamp_right, "field 'rightTimestampText'", TextView.class);
    // bubbleView is kept as a plain View, so no type check is made for it.
    target.bubbleView = Utils.findRequiredView(source, R.id.message_bubble, "field 'bubbleView'");
  }

  @Override
  public void unbind() {
    BaseMessageView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.avatarView = null;
    target.messageBubbleContainer = null;
    target.leftTimestampText = null;
    target.rightTimestampText = null;
    target.bubbleView = null;
  }
}
