package com.valneza.util;

import android.content.res.Resources;
import android.text.TextUtils;

import com.valneza.R;
import com.valneza.data.Catalog;
import com.valneza.data.model.realm.Message;
import com.valneza.ui.call.GiftItem;

/**
 * The one-line text of a chat message, as the chat list and the message notifications show it:
 * the text itself, or a label for a photo, call, gift or system line.
 */
public final class MessageTextFormatter {

    private MessageTextFormatter() {
    }

    /**
     * received tells whether the message came from the other side; it picks the wording of a
     * gift ("received" or "sent").
     */
    public static String format(Resources res, int type, String content, boolean received) {
        switch (type) {
            case 0:
                return content != null ? content : "";
            case 1:
                // Line breaks would split a list row or a notification line.
                return content != null ? content.replace('\n', ' ') : "";
            case 4:
                return res.getString(R.string.message_photo);
            case 5:
            case 6:
                return Message.getCallPrefix(res, type == 6) + formatCall(res, content);
            case 7:
                String gift = res.getString(getGiftTitleRes(content));
                return received
                        ? res.getString(R.string.gift_received_message, gift)
                        : res.getString(R.string.gift_sent_message, gift);
            case 9:
                return res.getString(R.string.message_chat_unlocked, content);
            default:
                return res.getString(R.string.message_unsupported);
        }
    }

    /**
     * A call line's outcome: its length for a connected call, otherwise the outcome code's text
     * (0 or empty calling, -1 missed, -2 cancelled, -3 no answer, -4 busy, -5 rejected).
     */
    private static String formatCall(Resources res, String content) {
        int duration = ConvertUtils.toInteger(content, 0);
        if (duration > 0) {
            return Message.formatDuration(duration);
        }
        switch (duration) {
            case 0:
                return res.getString(R.string.calling);
            case -1:
                return res.getString(R.string.missed_call);
            case -2:
                return res.getString(R.string.call_cancelled);
            case -3:
                return res.getString(R.string.no_answer);
            case -4:
                return res.getString(R.string.line_is_busy);
            case -5:
                return res.getString(R.string.call_rejected);
            default:
                return res.getString(R.string.unknown);
        }
    }

    /**
     * The name of the gift whose code the message carries, or the unknown-gift name.
     */
    private static int getGiftTitleRes(String code) {
        if (!TextUtils.isEmpty(code)) {
            for (GiftItem item : Catalog.gifts) {
                if (item.code.equals(code)) {
                    return item.titleRes;
                }
            }
        }
        return R.string.unknown_gift;
    }
}
