/*
 * Fills the six child-view fields of a ChatItemView from a source view. Each view is looked up by
 * id and checked to be the expected widget type. unbind nulls those fields again and forgets its
 * target, so it can run only once.
 */
package com.valneza.ui.main.chat;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valneza.R;

/**
 * Binds the chat row's views by id; a missing id fails with its description. Clicks and the
 * context menu are wired by ChatAdapter.
 */
public class ChatItemView_ViewBinding implements Unbinder {
    private ChatItemView target;

    /**
     * There is no one-argument form, so the caller always supplies the view to search. For a row
     * bound to itself, that view is the row.
     */
    public ChatItemView_ViewBinding(ChatItemView target, View source) {
        this.target = target;

        target.avatarView = Utils.findRequiredViewAsType(source, R.id.chat_avatar, "field 'avatarView'", ImageView.class);
        target.nameText = Utils.findRequiredViewAsType(source, R.id.chat_name, "field 'nameText'", TextView.class);
        target.lastMessageText = Utils.findRequiredViewAsType(source, R.id.chat_last_message, "field 'lastMessageText'", TextView.class);
        target.updatedText = Utils.findRequiredViewAsType(source, R.id.chat_updated, "field 'updatedText'", TextView.class);
        target.unreadText = Utils.findRequiredViewAsType(source, R.id.chat_unread, "field 'unreadText'", TextView.class);
        target.starView = Utils.findRequiredViewAsType(source, R.id.chat_star, "field 'starView'", ImageView.class);
    }

    @Override
    public void unbind() {
        ChatItemView target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Once the target is nulled, any later unbind throws at the check above.
        this.target = null;

        target.avatarView = null;
        target.nameText = null;
        target.lastMessageText = null;
        target.updatedText = null;
        target.unreadText = null;
        target.starView = null;
    }
}
