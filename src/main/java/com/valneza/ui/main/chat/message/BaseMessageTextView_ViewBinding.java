/*
 * Binds and clears messageText for BaseMessageTextView on top of the base bubble bindings. The
 * parent constructor runs first and the parent unbind runs last.
 */
package com.valneza.ui.main.chat.message;

import android.view.View;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.valneza.R;

public class BaseMessageTextView_ViewBinding extends BaseMessageView_ViewBinding {
  private BaseMessageTextView target;

  public BaseMessageTextView_ViewBinding(BaseMessageTextView target, View source) {
    super(target, source);

    this.target = target;

    target.messageText = Utils.findRequiredViewAsType(source, R.id.message_text, "field 'messageText'", TextView.class);
  }

  @Override
  public void unbind() {
    BaseMessageTextView target = this.target;
    // target is nulled on the first unbind, so a second call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.messageText = null;

    super.unbind();
  }
}
