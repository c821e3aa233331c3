/*
 * Adds the messageCall icon lookup to the text-bubble bindings. The parent binds first and unbinds
 * last, and a second unbind throws.
 */
package com.valneza.ui.main.chat.message;

import android.view.View;
import android.widget.ImageView;

import butterknife.internal.Utils;

import com.valneza.R;

public class MessageCallView_ViewBinding extends BaseMessageTextView_ViewBinding {
  private MessageCallView target;

  public MessageCallView_ViewBinding(MessageCallView target, View source) {
    super(target, source);

    this.target = target;

    // Construction fails here if the id is missing or the view is not an ImageView.
    target.messageCall = Utils.findRequiredViewAsType(source, R.id.message_call, "field 'messageCall'", ImageView.class);
  }

  @Override
  public void unbind() {
    MessageCallView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.messageCall = null;

    super.unbind();
  }
}
