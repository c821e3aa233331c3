/*
 * Looks up the chat screen's toolbar, message list and text input in a source view and stores them
 * straight into the activity's fields. Taps on the send and photo buttons are passed to
 * onSendClick and onPhotoClick through debouncing listeners, which ignore rapid repeat taps.
 * unbind undoes all of this once, and a second call throws.
 */
package com.valneza.ui.main.chat;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valneza.R;

/**
 * Binds the chat screen's views by id and wires the send and photo buttons.
 */
public class ChatActivity_ViewBinding implements Unbinder {
    private ChatActivity target;
    private View sendButtonView;
    private View photoButtonView;

    public ChatActivity_ViewBinding(ChatActivity target) {
        // The decor view is the root of the whole window, so this constructor finds the views only
        // after the activity has set its content view.
        this(target, target.getWindow().getDecorView());
    }

    public ChatActivity_ViewBinding(ChatActivity target, View source) {
        this.target = target;

        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", RecyclerView.class);
        target.messageInput = Utils.findRequiredViewAsType(source, R.id.message_input, "field 'messageInput'", EditText.class);
        // The button views are kept in fields only so that unbind can detach their listeners
        // later.
        sendButtonView = Utils.findRequiredView(source, R.id.send_button, "method 'onSendClick'");
        sendButtonView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onSendClick();
            }
        });
        photoButtonView = Utils.findRequiredView(source, R.id.photo_button, "method 'onPhotoClick'");
        photoButtonView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onPhotoClick();
            }
        });
    }

    @Override
    public void unbind() {
        ChatActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // The target is cleared before anything else, so a repeated unbind hits the null check
        // above and throws.
        this.target = null;

        target.toolbar = null;
        target.list = null;
        target.messageInput = null;

        // Removing the listeners drops the anonymous classes that hold the activity, so a late tap
        // cannot reach a torn-down screen.
        sendButtonView.setOnClickListener(null);
        sendButtonView = null;
        photoButtonView.setOnClickListener(null);
        photoButtonView = null;
    }
}
