/*
 * Looks up the photo view's image and progress children by id and assigns them to its fields,
 * after the base binding has bound its own. unbind clears them and then the base bindings. A
 * second unbind throws IllegalStateException.
 */
package com.valneza.ui.main.chat.message;

import android.view.View;
import android.widget.ImageView;

import butterknife.internal.Utils;

import com.valneza.R;
import com.valneza.ui.widget.RadialProgressView;

public class MessagePhotoView_ViewBinding extends BaseMessageView_ViewBinding {
  private MessagePhotoView target;

  public MessagePhotoView_ViewBinding(MessagePhotoView target, View source) {
    super(target, source);

    this.target = target;

    target.messageImage = Utils.findRequiredViewAsType(source, R.id.message_image, "field 'messageImage'", ImageView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progressBar'", RadialProgressView.class);
  }

  @Override
  public void unbind() {
    MessagePhotoView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.messageImage = null;
    target.progressBar = null;

    super.unbind();
  }
}
