/*
 * Binds MessageDialogFragment's views by id and wires the send and close buttons to onSend and
 * onClose. Each lookup is required, so a missing id or a wrong view type throws an
 * IllegalStateException naming the field or method. The clear button is bound as a field only; the
 * fragment sets its click handler in onViewCreated. unbind clears the fields and both click
 * listeners, and throws if the bindings were already cleared.
 */
package com.valneza.ui.dialog;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valneza.R;
import com.valneza.ui.widget.UserStatusImageView;

public class MessageDialogFragment_ViewBinding implements Unbinder {
  private MessageDialogFragment target;

  private View sendView;
  private View closeView;

  public MessageDialogFragment_ViewBinding(final MessageDialogFragment target, View source) {
    this.target = target;

    View view;
    target.profileImage = Utils.findRequiredViewAsType(source, R.id.profile_image, "field 'profileImage'", UserStatusImageView.class);
    target.infoText = Utils.findRequiredViewAsType(source, R.id.info_text, "field 'infoText'", TextView.class);
    target.statusMessageText = Utils.findRequiredViewAsType(source, R.id.status_message_text, "field 'statusMessageText'", TextView.class);
    target.messageText = Utils.findRequiredViewAsType(source, R.id.message_text, "field 'messageText'", TextView.class);
    target.messageInput = Utils.findRequiredViewAsType(source, R.id.message_input, "field 'messageInput'", EditText.class);
    view = Utils.findRequiredView(source, R.id.send_button, "field 'sendButton' and method 'onSend'");
    target.sendButton = Utils.castView(view, R.id.send_button, "field 'sendButton'", ImageButton.class);
    sendView = view;
    // Debounced, so a quick double tap calls onSend only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSend();
      }
    });
    target.clearButton = Utils.findRequiredViewAsType(source, R.id.clear, "field 'clearButton'", ImageButton.class);
    // close_button has no field; the view is kept only so unbind can remove its listener.
    view = Utils.findRequiredView(source, R.id.close_button, "method 'onClose'");
    closeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClose();
      }
    });
  }

  @Override
  public void unbind() {
    MessageDialogFragment target = this.target;
    // A second unbind throws rather than clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.profileImage = null;
    target.infoText = null;
    target.statusMessageText = null;
    target.messageText = null;
    target.messageInput = null;
    target.sendButton = null;
    target.clearButton = null;

    // Detaches the listeners so the views stop referencing the fragment.
    sendView.setOnClickListener(null);
    sendView = null;
    closeView.setOnClickListener(null);
    closeView = null;
  }
}
