package com.valneza.ui.store;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valneza.R;
import com.valneza.ui.call.GiftItem;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * One row of the store: a heart pack, a free offer or a message pack (or a gift in a call), with
 * its icon, title, a detail line and the price. The root of R.layout.in_app_item_view.
 */
public class InAppItemView extends LinearLayout {

    private static final int[] FREE_OFFER_ICONS = {R.drawable.ic_play_circle_white_36dp, R.drawable.ic_gift_white_36dp};

    private ImageView icon;
    private TextView title;
    private TextView detail;
    private TextView price;
    private View badge;

    public InAppItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        icon = findViewById(R.id.icon);
        title = findViewById(R.id.title);
        detail = findViewById(R.id.detail);
        price = findViewById(R.id.price);
        badge = findViewById(R.id.badge);
    }

    public void bindPurchaseItem(HeartProduct product) {
        icon.setImageResource(R.drawable.ic_heart_white_36dp);
        title.setText(product.titleRes);
        setDetail(product.bonus > 0 ? getContext().getString(R.string.hearts_bonus, product.bonus) : null);
        price.setText(product.formatPrice(Locale.getDefault()));
        badge.setVisibility(product.featured ? VISIBLE : GONE);
    }

    /** Offer 0 is the video placement, offer 1 the offer wall. */
    public void bindFreeOffer(int index) {
        String[] titles = getResources().getStringArray(R.array.free_offer_titles);
        String[] details = getResources().getStringArray(R.array.free_offer_details);
        icon.setImageResource(FREE_OFFER_ICONS[index]);
        title.setText(titles[index]);
        setDetail(details[index]);
        price.setText(R.string.free);
        badge.setVisibility(GONE);
    }

    /** A pack of message credits paid with hearts. */
    public void bindTokenPack(StoreItem item) {
        bindPricedInHearts(R.drawable.ic_mail_outline_white_36dp,
                getResources().getQuantityString(R.plurals.message_pack, item.quantity, item.quantity), item.price);
    }

    /** A gift given in a call, paid with hearts. */
    public void bindGift(GiftItem gift) {
        bindPricedInHearts(gift.iconRes, getResources().getString(gift.titleRes), gift.amount);
    }

    private void bindPricedInHearts(int iconRes, String titleText, int hearts) {
        icon.setImageResource(iconRes);
        title.setText(titleText);
        setDetail(null);
        price.setText(getContext().getString(R.string.price_in_hearts, NumberFormat.getInstance().format(hearts)));
        badge.setVisibility(GONE);
    }

    private void setDetail(String text) {
        detail.setText(text);
        detail.setVisibility(text == null ? GONE : VISIBLE);
    }
}
