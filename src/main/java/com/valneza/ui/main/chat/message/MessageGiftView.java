/*
 * Draws a gift message as a text bubble with the gift's icon and title, found by matching the
 * message content against the codes in Catalog.gifts. you rows show a received-gift text under a
 * bold line formatted from the payload. Other rows show only the sent-gift text.
 */
package com.valneza.ui.main.chat.message;

import android.content.Context;
import android.graphics.ColorFilter;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import butterknife.BindView;

import com.valneza.R;
import com.valneza.data.Catalog;
import com.valneza.data.model.realm.Message;
import com.valneza.data.model.realm.User;
import com.valneza.ui.call.GiftItem;

public class MessageGiftView extends BaseMessageTextView {
    @BindView(R.id.message_gift)
    ImageView giftIcon;

    int iconColor;

    public MessageGiftView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGiftStyle(int basePadding, int extraPadding, int sidePadding, int verticalPadding,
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
            bubbleView.setPadding(arrow ? sidePadding + extraPadding : sidePadding, verticalPadding, sidePadding, verticalPadding);
            messageText.setTextColor(textColor);
        } else {
            bubbleView.setPadding(sidePadding, verticalPadding, arrow ? sidePadding + extraPadding : sidePadding, verticalPadding);
            messageText.setTextColor(0xFF212121);
        }

        int imageId = R.drawable.ic_heart_gift_white_24dp;
        int valueId = R.string.unknown_gift;

        // The first gift whose code equals the content wins. With no match, the heart icon and the
        // unknown_gift title remain.
        for(GiftItem item: Catalog.gifts) {
            if (item.code.equals(message.getContent())) {
                imageId = item.iconRes;
                valueId = item.titleRes;
                break;
            }
        }

        giftIcon.setImageResource(imageId);

        if (you) {
            giftIcon.setColorFilter(textColor);
            // The payload bytes are decoded with the platform default charset, then HTML-escaped
            // before going into the markup. A character such as < in them therefore shows as text
            // instead of opening a tag.
            byte[] names = message.getPayload();
            String sender = TextUtils.htmlEncode(new String(names));
            messageText.setText(Html.fromHtml(
                    "<b>" + getContext().getString(R.string.cash_format, sender) + "</b><br>" +
                    getContext().getString(R.string.gift_received_message, getContext().getString(valueId))));
        } else {
            // Sent gifts use plain text, so no HTML is parsed on this path.
            giftIcon.setColorFilter(iconColor);
            messageText.setText(getContext().getString(R.string.gift_sent_message, getContext().getString(valueId)));
        }
    }
}
