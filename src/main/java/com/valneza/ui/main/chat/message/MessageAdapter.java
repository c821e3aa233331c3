/*
 * Feeds a chat's message list into a RecyclerView, picks an item view for each message type, and
 * sends clicks back to the hosting ChatActivity. The list arrives through setMessages, or through
 * call, which lets the adapter be subscribed as an Rx action; either way the whole list is
 * replaced and every row redrawn. createHolder inflates and sizes a view from the type that
 * getItemViewType returns. bindHolder then gives each message holder the message, a direction flag
 * and whether the message starts a run from one sender. Pixel sizes are computed once in the
 * constructor and shared by every holder.
 */
package com.valneza.ui.main.chat.message;

import android.graphics.ColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valneza.R;
import com.valneza.data.model.realm.Message;
import com.valneza.data.model.realm.User;
import com.valneza.ui.main.chat.ChatActivity;
import com.valneza.util.DialogUtil;
import com.valneza.util.DisplayUtil;

import java.util.Collections;
import java.util.List;

import rx.functions.Action1;

public class MessageAdapter extends RecyclerView.Adapter implements Action1 {

    /**
     * Starts empty so getItemCount is 0 until a list is supplied; setMessages stores the reference
     * it is given.
     */
    private List<Message> messages = Collections.emptyList();
    private final ColorFilter bubbleFilter;
    private final int avatarSize;
    private final int arrowWidth;
    private final int textPaddingSide;
    private final int textPaddingTop;
    private final int textMaxWidth;
    private final int photoWidth;
    private final int callWidth;
    private final int textContentWidth;
    /**
     * Receives message and avatar clicks; it is the activity passed to the constructor.
     */
    private final MessageClickListener listener;
    private User currentUser;
    private User otherUser;

    /**
     * Resolves every dimension resource once, so holder creation only passes stored values;
     * callWidth and photoWidth come from the caller instead of resources.
     */
    public MessageAdapter(ChatActivity activity, User currentUser, User mate, ColorFilter bubbleFilter, int callWidth, int photoWidth) {
        this.listener = activity;
        this.currentUser = currentUser;
        this.otherUser = mate;
        int displayWidth = DisplayUtil.getScreenWidth(activity);

        avatarSize = activity.getResources().getDimensionPixelSize(R.dimen.message_avatar_size);
        arrowWidth = activity.getResources().getDimensionPixelSize(R.dimen.message_bubble_arrow_width);
        textPaddingSide = activity.getResources().getDimensionPixelSize(R.dimen.message_text_left_right_padding);
        textPaddingTop = activity.getResources().getDimensionPixelOffset(R.dimen.message_text_top_padding);
        this.callWidth = callWidth;
        this.bubbleFilter = bubbleFilter;
        this.photoWidth = photoWidth;
        // For a 1080 px screen and an offset resource of 200 px, text bubbles may be at most 880
        // px wide.
        textMaxWidth = displayWidth - activity.getResources().getDimensionPixelOffset(R.dimen.message_text_max_width_offset);
        // Gift and call views get 32 dp less: if dpToPx turns 32 into 96 px, 880 becomes 784.
        textContentWidth = (int) (textMaxWidth - DisplayUtil.dpToPx(activity, 32.0F));

        // Ids come from getItemId, so RecyclerView can match views to messages across whole-list
        // refreshes.
        setHasStableIds(true);
    }

    /**
     * Replaces the list and redraws every row with no diffing, so any change costs a full rebind.
     */
    public void setMessages(List<Message> messages) {
        this.messages = messages;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // The id is the hash of the message uuid, so a message keeps its id when the list is
        // replaced.
        return messages.get(position).getUuid().hashCode();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BaseHolder) holder, position);
    }

    // viewType is the message type returned by getItemViewType
    public BaseHolder createHolder(ViewGroup parent, final int viewType) {
        // Type 1 gets the plain text view, limited to textMaxWidth.
        if (viewType == 1) {
            MessageTextView messageView = (MessageTextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.message_text_item_view, parent, false);
            messageView.setTextStyle(avatarSize, arrowWidth, textPaddingSide, textPaddingTop, photoWidth, bubbleFilter, textMaxWidth);
            return new MessageHolder(messageView);
        } else if (viewType == 7) {
            // Type 7 gets the gift view, which receives the narrower textContentWidth together
            // with callWidth.
            MessageGiftView messageView = (MessageGiftView) LayoutInflater.from(parent.getContext()).inflate(R.layout.message_gift_item_view, parent, false);
            messageView.setGiftStyle(avatarSize, arrowWidth, textPaddingSide, textPaddingTop, photoWidth, bubbleFilter, textContentWidth, callWidth);
            return new MessageHolder(messageView);
        } else if (viewType == 5 ||
                viewType == 6) {
            // Types 5 and 6 share the call layout and sizing.
            MessageCallView messageView = (MessageCallView) LayoutInflater.from(parent.getContext()).inflate(R.layout.message_call_item_view, parent, false);
            messageView.setCallStyle(avatarSize, arrowWidth, textPaddingSide, textPaddingTop, photoWidth, bubbleFilter, textContentWidth, callWidth);
            return new MessageHolder(messageView);
        } else if (viewType == 0 ||
                viewType == 9) {
            // Types 0 and 9 become system rows in a SystemHolder, which carry no click handling.
            MessageSystemView systemView = (MessageSystemView) LayoutInflater.from(parent.getContext()).inflate(R.layout.message_system_item_view, parent, false);
            return new SystemHolder(systemView);
        } else if (viewType == 4) {
            // Type 4 gets the photo view, which is styled with the bubble settings only.
            MessagePhotoView messageView = (MessagePhotoView) LayoutInflater.from(parent.getContext()).inflate(R.layout.message_photo_item_view, parent, false);
            messageView.setBubbleStyle(avatarSize, arrowWidth, textPaddingSide, textPaddingTop, photoWidth, bubbleFilter);
            return new MessageHolder(messageView);
        }  else {
            // Any type not matched above falls back to the unsupported view, whose holder shows an
            // info dialog on tap.
            MessageUnsupportedView messageView = (MessageUnsupportedView) LayoutInflater.from(parent.getContext()).inflate(R.layout.message_unsupported_item_view, parent, false);
            messageView.setTextStyle(avatarSize, arrowWidth, textPaddingSide, textPaddingTop, photoWidth, bubbleFilter, textMaxWidth);
            return new UnsupportedHolder(messageView);
        }
    }

    public void bindHolder(BaseHolder holder, int position) {
        Message message = messages.get(position);
        // SystemHolder is the only holder built outside BaseMessageHolder, so the else branch
        // casts to it.
        if (holder instanceof BaseMessageHolder) {
            // previous is null for row 0, which makes that row first in its series.
            Message previous = position - 1 >= 0 ? messages.get(position - 1) : null;
            // outgoing is true when the current user sent the message; the flag handed to bind is
            // its negation.
            boolean outgoing = message.isSentBy(currentUser.getId());
            // A new series starts when the sender id differs from the row above; for senders A, A,
            // B, rows 0 and 2 are first in series.
            boolean isFirstInSeries = previous == null ||
                    previous.getSenderId() != message.getSenderId();
            ((BaseMessageHolder) holder).bind(message, !outgoing, isFirstInSeries);
        } else {
            ((SystemHolder) holder).bind(message);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The stored message type is used directly as the view type that createHolder switches on.
        return messages.get(position).getType();
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public void call(Object o) {
        setMessages((List<Message>) o);
    }

    public abstract class BaseHolder extends RecyclerView.ViewHolder {
        public BaseHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Keeps the typed view so bind can pass it the adapter's current and other user.
     */
    public abstract class BaseMessageHolder extends BaseHolder {

        protected final BaseMessageView messageView;

        public BaseMessageHolder(BaseMessageView itemView) {
            super(itemView);
            messageView = itemView;
        }

        public void bind(Message message, boolean outgoing, boolean isFirstInSeries) {
            messageView.bind(message, currentUser, otherUser, outgoing, isFirstInSeries);
        }
    }

    public final class MessageHolder extends BaseMessageHolder {

        /**
         * Photo views take taps on the image and every other MessageHolder view takes them on the
         * bubble; all of them also take avatar taps.
         */
        public MessageHolder(final BaseMessageView itemView) {
            super(itemView);
            if (itemView instanceof MessagePhotoView) {
                ((MessagePhotoView)itemView).messageImage.setOnClickListener(v -> {
                    onPhotoClick(itemView, v);
                });
            } else {
                itemView.bubbleView.setOnClickListener(v -> {
                    onBubbleClick(itemView, v);
                });
            }
            itemView.avatarView.setOnClickListener(this::onAvatarClick);
        }

        private void onPhotoClick(BaseMessageView messageView, View v) {
            // Position is read at click time, not captured at creation, because the holder is
            // reused for different rows.
            int position = getLayoutPosition();
            Message message = messages.get(position);
            listener.onMessageClick(message, messageView, position);
        }

        private void onBubbleClick(BaseMessageView messageView, View v) {
            int position = getLayoutPosition();
            Message message = messages.get(position);
            listener.onMessageClick(message, messageView, position);
        }

        private void onAvatarClick(View v) {
            // Passes only the message, without the view or position.
            int position = getLayoutPosition();
            Message message = messages.get(position);
            listener.onAvatarClick(message);
        }
    }

    public final class UnsupportedHolder extends BaseMessageHolder {

        /**
         * Unsupported rows answer bubble taps with an info dialog and get no avatar listener.
         */
        public UnsupportedHolder(final BaseMessageView itemView) {
            super(itemView);
            itemView.bubbleView.setOnClickListener(v -> {
                handleUnsupportedClick(itemView, v);
            });
        }

        private void handleUnsupportedClick(BaseMessageView messageView, View v) {
            DialogUtil.showUnsupportedMessageInfo(messageView.getContext());
        }
    }

    public final class SystemHolder extends BaseHolder {

        final MessageSystemView systemView;

        public SystemHolder(MessageSystemView itemView) {
            super(itemView);
            this.systemView = itemView;
        }

        /**
         * System rows are bound without user or direction data.
         */
        public void bind(Message message) {
            systemView.bindMessage(message);
        }
    }

    /**
     * The constructor assigns a ChatActivity to this type, so ChatActivity implements it.
     */
    public interface MessageClickListener {
        void onMessageClick(Message message, BaseMessageView view, int position);

        void onAvatarClick(Message message);
    }
}
