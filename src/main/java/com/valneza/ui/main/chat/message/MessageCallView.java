/*
 * Draws a call record as a text bubble with a video-camera icon, reading the call outcome from the
 * message content as an integer. bind applies the width and background, runs the base layout, then
 * sets padding, colors and text. A positive value is a duration in seconds shown as mm:ss. Zero or
 * a negative value selects a status string.
 */
package com.valneza.ui.main.chat.message;

import android.content.Context;
import android.graphics.ColorFilter;
import android.util.AttributeSet;
import android.widget.ImageView;

import butterknife.BindView;

import com.valneza.R;
import com.valneza.data.model.realm.Message;
import com.valneza.data.model.realm.User;
import com.valneza.util.ConvertUtils;

public class MessageCallView extends BaseMessageTextView {
    @BindView(R.id.message_call)
    ImageView messageCall;

    int iconColor;

    public MessageCallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallStyle(int basePadding, int extraPadding, int sidePadding, int verticalPadding,
                             int textColor, ColorFilter bubbleColor, int maxWidth, int iconColor) {
        super.setBubbleStyle(basePadding, extraPadding, sidePadding, verticalPadding,
                textColor, bubbleColor);
        this.maxWidth = maxWidth;
        this.iconColor = iconColor;
    }

    @Override
    public void bind(Message message, User user, User hostUser, boolean you, boolean arrow) {
        messageText.setMaxWidth(maxWidth);
        setBubbleBackground(bubbleView, you, arrow);

        super.bind(message, user, hostUser, you, arrow);

        if (you) {
            // The extra padding appears only on arrowed bubbles. It goes on the left for you rows
            // and on the right for the others.
            bubbleView.setPadding(arrow ? sidePadding + extraPadding : sidePadding, verticalPadding, sidePadding, verticalPadding);
            messageText.setTextColor(textColor);
        } else {
            bubbleView.setPadding(sidePadding, verticalPadding, arrow ? sidePadding + extraPadding : sidePadding, verticalPadding);
            // Other rows use a fixed dark text color instead of textColor.
            messageText.setTextColor(0xFF212121);
        }

        int imageId = R.drawable.ic_videocam_white_24dp;
        messageCall.setImageResource(imageId);
        // A result of 0 is shown as the calling state, so whatever ConvertUtils returns for
        // unreadable content decides how that row reads.
        Integer duration = ConvertUtils.toInteger(message.getContent(), 0);
        if (you) {
            messageCall.setColorFilter(textColor);
        } else {
            messageCall.setColorFilter(iconColor);
        }

        // Type 6 selects the video prefix and every other type the plain one, while the icon stays
        // the video camera in both cases.
        boolean video = message.getType() == 6;
        if (duration > 0) {
            messageCall.setAlpha(1.0f);
            // Example: 125 seconds gives 125/60 = 2 and 125%60 = 5, shown as 02:05. Minutes are
            // not capped at 59, so 3725 shows 62:05.
            messageText.setText(Message.getCallPrefix(getResources(), video) + String.format("%02d:%02d", duration / 60, duration % 60));
        } else {
            // A call without a positive duration dims the icon to 70 percent opacity.
            messageCall.setAlpha(0.7f);
            switch (duration) {
                case 0:
                    messageText.setText(Message.getCallPrefix(getResources(), video) + getResources().getString(R.string.calling));
                    break;
                case -1:
                    messageText.setText(Message.getCallPrefix(getResources(), video) + getResources().getString(R.string.missed_call));
                    break;
                case -2:
                    messageText.setText(Message.getCallPrefix(getResources(), video) + getResources().getString(R.string.call_cancelled));
                    break;
                case -3:
                    messageText.setText(Message.getCallPrefix(getResources(), video) + getResources().getString(R.string.no_answer));
                    break;
                case -4:
                    messageText.setText(Message.getCallPrefix(getResources(), video) + getResources().getString(R.string.line_is_busy));
                    break;
                case -5:
                    messageText.setText(Message.getCallPrefix(getResources(), video) + getResources().getString(R.string.call_rejected));
                    break;
                // Values below -5 fall through to the unknown string.
                default:
                    messageText.setText(Message.getCallPrefix(getResources(), video) + getResources().getString(R.string.unknown));
                    break;
            }
        }
    }
}
