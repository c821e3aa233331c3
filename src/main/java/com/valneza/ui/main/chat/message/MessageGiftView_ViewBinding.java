/*
 * Adds the giftIcon lookup to the text-bubble bindings, with the parent binding first and
 * unbinding last.
 */
package com.valneza.ui.main.chat.message;

import android.view.View;
import android.widget.ImageView;

import butterknife.internal.Utils;

import com.valneza.R;

public class MessageGiftView_ViewBinding extends BaseMessageTextView_ViewBinding {
  private MessageGiftView target;

  public MessageGiftView_ViewBinding(MessageGiftView target, View source) {
    super(target, source);

    this.target = target;

    target.giftIcon = Utils.findRequiredViewAsType(source, R.id.message_gift, "field 'giftIcon'", ImageView.class);
  }

  @Override
  public void unbind() {
    MessageGiftView target = this.target;
    // target is cleared first, so a repeated unbind throws instead of nulling the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.giftIcon = null;

    super.unbind();
  }
}
