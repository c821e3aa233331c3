/*
 * Binds a plain text message into a bubble, setting the width limit, background, padding and text
 * colour from the direction and series position.
 */
package com.valneza.ui.main.chat.message;

import android.content.Context;
import android.util.AttributeSet;

import com.valneza.data.model.realm.Message;
import com.valneza.data.model.realm.User;

public class MessageTextView extends BaseMessageTextView {

    public MessageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void bind(Message message, User currentUser, User chatUser, boolean outgoing, boolean isFirstInSeries) {
        // Reapplied on every bind because views are recycled.
        messageText.setMaxWidth(maxWidth);

        setBubbleBackground(bubbleView, outgoing, isFirstInSeries);
        super.bind(message, currentUser, chatUser, outgoing, isFirstInSeries);

        if (outgoing) {
            // The first of a series gets extraPadding added on one side: left for outgoing, right
            // otherwise; sidePadding 12 and extraPadding 8 give 20 there.
            bubbleView.setPadding(isFirstInSeries ? sidePadding + extraPadding : sidePadding, verticalPadding, sidePadding, verticalPadding);
            messageText.setTextColor(textColor);
        } else {
            bubbleView.setPadding(sidePadding, verticalPadding, isFirstInSeries ? sidePadding + extraPadding : sidePadding, verticalPadding);
            // Incoming text uses a fixed colour and outgoing text uses textColor.
            messageText.setTextColor(0xFF212121);
        }
        messageText.setText(message.getContent());
    }
}
