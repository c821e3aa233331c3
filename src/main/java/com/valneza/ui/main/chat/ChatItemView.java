package com.valneza.ui.main.chat;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.valneza.R;
import com.valneza.data.model.realm.CallHistory;
import com.valneza.util.AvatarLoader;
import com.valneza.util.glide.CircleTransform;

import java.text.DateFormat;
import java.util.Date;

/**
 * Row of the chat list: the peer's avatar and name, the last line, when it came, the unread count
 * and a star for starred chats. Child views are bound in onFinishInflate, so the row must be
 * inflated from R.layout.chat_item_view.
 */
public class ChatItemView extends RelativeLayout {

    @BindView(R.id.chat_avatar) ImageView avatarView;
    @BindView(R.id.chat_name) TextView nameText;
    @BindView(R.id.chat_last_message) TextView lastMessageText;
    @BindView(R.id.chat_updated) TextView updatedText;
    @BindView(R.id.chat_unread) TextView unreadText;
    @BindView(R.id.chat_star) ImageView starView;

    private final CircleTransform circleTransform;

    public ChatItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        circleTransform = new CircleTransform(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
    }

    /**
     * Sets every child on each call, so a recycled row keeps nothing of the previous chat.
     */
    public void bind(CallHistory chat) {
        String name = TextUtils.isEmpty(chat.getName())
                ? getContext().getString(R.string.unknown_user)
                : chat.getName();
        AvatarLoader.load(avatarView, name, chat.getColor(), chat.getPhoto(), circleTransform);
        nameText.setText(name);
        lastMessageText.setText(chat.getLastMessage());

        Date updated = chat.getUpdated();
        if (updated != null) {
            // Today's chats show the time, older ones the date.
            updatedText.setText(DateUtils.formatSameDayTime(updated.getTime(), System.currentTimeMillis(),
                    DateFormat.SHORT, DateFormat.SHORT));
            updatedText.setVisibility(View.VISIBLE);
        } else {
            updatedText.setVisibility(View.GONE);
        }

        int unread = chat.getUnreadCount();
        if (unread > 0) {
            unreadText.setText(unread > 99 ? "99+" : String.valueOf(unread));
            unreadText.setVisibility(View.VISIBLE);
        } else {
            unreadText.setVisibility(View.GONE);
        }

        starView.setVisibility(chat.isStarred() ? View.VISIBLE : View.GONE);
    }
}
