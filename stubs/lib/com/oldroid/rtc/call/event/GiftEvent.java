// Stand-in for the maker's call library (com.oldroid.rtc, not obtainable): an EventBus event that CallService posts.
package com.oldroid.rtc.call.event;

import com.valneza.ui.call.GiftItem;

/** A gift in the current call: sent by this user (sent = true) or chosen by the other side. */
public class GiftEvent {
    public final GiftItem gift;
    public final boolean sent;

    public GiftEvent(GiftItem gift, boolean sent) {
        this.gift = gift;
        this.sent = sent;
    }
}
