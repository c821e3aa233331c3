/*
 * Lays out one chat message row: an avatar, a bubble and a timestamp slot, mirrored by the you
 * flag. Subclasses set paddings, text color and bubble tint through setBubbleStyle, then call bind
 * for each row. bind aligns the bubble and picks what the timestamp slot shows: time, a sending
 * animation or an error icon. It loads the avatar with Glide only on rows drawn with an arrow.
 * Bubble drawables belong to each view, while the error icon is a static shared by all instances.
 */
package com.valneza.ui.main.chat.message;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.valneza.R;
import com.valneza.data.model.realm.Message;
import com.valneza.data.model.realm.User;
import com.valneza.ui.widget.AvatarDrawable;
import com.valneza.util.AvatarLoader;
import com.valneza.util.glide.CircleTransform;

import java.text.DateFormat;

public abstract class BaseMessageView extends FrameLayout {
    /**
     * One instance is shared by all rows and DateFormat is not thread-safe, so it must be used
     * from a single thread only.
     */
    protected static final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

    /**
     * Tinted in setBubbleStyle and used only for you rows; the other side uses fixed drawable
     * resources.
     */
    Drawable bubbleNormal;
    Drawable bubbleNoArrow;
    /**
     * Loaded from the first view's context and reused by every later instance.
     */
    static Drawable errorIcon;

    @BindView(R.id.message_timestamp_left)
    TextView leftTimestampText;

    @BindView(R.id.message_timestamp_right)
    TextView rightTimestampText;

    @BindView(R.id.message_content)
    LinearLayout messageBubbleContainer;

    @BindView(R.id.message_bubble)
    View bubbleView;

    @BindView(R.id.message_avatar)
    ImageView avatarView;

    /**
     * Created on the first row with status 0 and reused for later ones. It is stopped before
     * start, so start begins the animation again from its first frame.
     */
    AnimationDrawable dancingEllipsis;

    int basePadding;
    int extraPadding;
    int sidePadding;
    int verticalPadding;
    int textColor;

    private CircleTransform circleTransform;

    public BaseMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bubbleNormal = context.getResources().getDrawable(R.drawable.msg_bubble_incoming_normal);
        bubbleNoArrow = context.getResources().getDrawable(R.drawable.message_bubble_incoming_no_arrow);
        if (errorIcon == null) {
            errorIcon = context.getResources().getDrawable(R.drawable.ic_message_error);
        }
        circleTransform = new CircleTransform(context);
    }

    protected void setBubbleStyle(int basePadding, int extraPadding, int sidePadding, int verticalPadding,
                                  int textColor, ColorFilter bubbleColor) {
        this.basePadding = basePadding;
        this.extraPadding = extraPadding;
        this.sidePadding = sidePadding;
        this.verticalPadding = verticalPadding;
        this.textColor = textColor;
        bubbleNormal.setColorFilter(bubbleColor);
        bubbleNoArrow.setColorFilter(bubbleColor);
    }

    protected void setBubbleBackground(View e, boolean you, boolean arrow) {
        if (you) {
            e.setBackground(arrow ? bubbleNormal : bubbleNoArrow);
        } else {
            e.setBackgroundResource(arrow ? R.drawable.msg_bubble_input : R.drawable.message_bubble_outgoing_no_arrow);
        }
    }

    public void bind(Message message, User user, User hostUser, boolean you, boolean arrow) {
        if (you) {
            ((FrameLayout.LayoutParams) avatarView.getLayoutParams()).gravity = Gravity.START;
            messageBubbleContainer.setGravity(Gravity.START);
            // Rows without an arrow get extra padding so their bubbles line up with arrowed ones.
            // Example: basePadding 8 and extraPadding 6 give 8 with an arrow and 14 without.
            messageBubbleContainer.setPadding(arrow ? basePadding : basePadding + extraPadding, 0, 0, 0);
            leftTimestampText.setVisibility(GONE);

            if (message.hasTimestamp()) {
                rightTimestampText.setVisibility(VISIBLE);
                rightTimestampText.setText(timeFormat.format(message.getCreatedAt()));
            } else {
                // INVISIBLE, unlike GONE, keeps the slot's space, so the row's width does not
                // shift.
                rightTimestampText.setVisibility(INVISIBLE);
            }
        } else {
              // Status 0 shows the sending animation and -1 the error icon. Any other value falls
              // through to the timestamp check.
              int status = message.getStatus();

            ((FrameLayout.LayoutParams) avatarView.getLayoutParams()).gravity = Gravity.END;
            messageBubbleContainer.setGravity(Gravity.END);
            messageBubbleContainer.setPadding(0, 0, arrow ? basePadding : basePadding + extraPadding, 0);
            rightTimestampText.setVisibility(GONE);

            if (status == 0) {
                if (dancingEllipsis == null) {
                    dancingEllipsis = (AnimationDrawable) getContext().getResources().getDrawable(R.drawable.dancing_ellipsis);
                }
                if (dancingEllipsis.isRunning()) {
                    dancingEllipsis.stop();
                }
                leftTimestampText.setCompoundDrawablesWithIntrinsicBounds(null, null, dancingEllipsis, null);
                // The text becomes a single space, so only the icon is seen in the slot.
                leftTimestampText.setText(" ");
                leftTimestampText.setVisibility(VISIBLE);
                dancingEllipsis.start();
            } else if (status == -1) {
                leftTimestampText.setCompoundDrawablesWithIntrinsicBounds(null, null, errorIcon, null);
                leftTimestampText.setText(" ");
                leftTimestampText.setVisibility(VISIBLE);
            } else if (message.hasTimestamp()) {
                leftTimestampText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                leftTimestampText.setText(timeFormat.format(message.getCreatedAt()));
                leftTimestampText.setVisibility(VISIBLE);
            } else {
                leftTimestampText.setVisibility(INVISIBLE);
            }
        }

        // The layout params are cast to RecyclerView's type, so this view must be a direct
        // RecyclerView child or the cast throws. Rows without an arrow lose the top margin and the
        // avatar, so consecutive bubbles stack tightly.
        if (!arrow) {
            ((RecyclerView.LayoutParams) getLayoutParams()).topMargin = 0;
            avatarView.setVisibility(GONE);
        } else {
            ((RecyclerView.LayoutParams) getLayoutParams()).topMargin = 10;
            avatarView.setVisibility(VISIBLE);

            // hostUser supplies the avatar on you rows and user on the others. Only the chosen one
            // must be non-null.
            User userHost = you ? hostUser : user;
            String avatarLink = userHost.getPhotoPath();
            AvatarDrawable avatarDrawable = new AvatarDrawable();
            avatarDrawable.setUserInfo(userHost.getName(), userHost.getColor(), true);
            // The AvatarDrawable built from name and color is both placeholder and error image, so
            // a failed load still shows it.
            if (!TextUtils.isEmpty(userHost.getPhotoPath())) {
                Glide.with(getContext())
                        .load(AvatarLoader.getPhotoUrl(getContext(), avatarLink))
                        .bitmapTransform(circleTransform)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .skipMemoryCache(false)
                        .placeholder(avatarDrawable)
                        .error(avatarDrawable)
                        .into(avatarView);
            } else {
                // Clearing cancels any Glide load still pending from this view's previous binding,
                // which would otherwise replace this drawable when it finished.
                Glide.clear(avatarView);
                avatarView.setImageDrawable(avatarDrawable);
            }
        }

    }
}
