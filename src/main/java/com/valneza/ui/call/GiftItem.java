package com.valneza.ui.call;

/**
 * A gift that can be sent during a call. code is what a gift message carries as its content;
 * amount is its price, stored as the gift message's payload.
 */
public class GiftItem {
    public final String code;
    public final int amount;
    public final int titleRes;
    public final int iconRes;

    public GiftItem(String code, int amount, int titleRes, int iconRes) {
        this.code = code;
        this.amount = amount;
        this.titleRes = titleRes;
        this.iconRes = iconRes;
    }
}
