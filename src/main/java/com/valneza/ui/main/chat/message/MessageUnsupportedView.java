/*
 * Shows a bubble laid out like a text message, but its body is always the unsupported_message
 * string parsed as HTML; the message content is not shown.
 */
package com.valneza.ui.main.chat.message;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;

import com.valneza.R;
import com.valneza.data.model.realm.Message;
import com.valneza.data.model.realm.User;

public class MessageUnsupportedView extends BaseMessageTextView {


    public MessageUnsupportedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void bind(Message message, User currentUser, User chatUser, boolean outgoing, boolean isFirstInSeries) {
        // Width, padding and colours follow the same rules as MessageTextView, so a change there
        // may need repeating here.
        messageText.setMaxWidth(maxWidth);
        setBubbleBackground(bubbleView, outgoing, isFirstInSeries);
        super.bind(message, currentUser, chatUser, outgoing, isFirstInSeries);
        if (outgoing) {
            bubbleView.setPadding(isFirstInSeries ? sidePadding + extraPadding : sidePadding, verticalPadding, sidePadding, verticalPadding);
            messageText.setTextColor(textColor);
        } else {
            bubbleView.setPadding(sidePadding, verticalPadding, isFirstInSeries ? sidePadding + extraPadding : sidePadding, verticalPadding);
            messageText.setTextColor(0xFF212121);
        }
        // Html.fromHtml lets the resource string carry markup.
        messageText.setText(Html.fromHtml(getContext().getString(R.string.unsupported_message)));
    }
}
