package com.valneza.ui.store;

import com.oldroid.inapp.v3.Product;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/**
 * A pack of hearts sold through the store's billing: hearts plus a bonus, priced in US dollars
 * and in Korean won.
 */
public class HeartProduct implements Product {
    public final String sku;
    public final int hearts;
    public final int bonus;
    public final int titleRes;
    public final int priceUsd;
    public final int priceKrw;
    /** Marked as the pack to pick. */
    public final boolean featured;

    public HeartProduct(String sku, int hearts, int bonus, int titleRes, int priceUsd, int priceKrw, boolean featured) {
        this.sku = sku;
        this.hearts = hearts;
        this.bonus = bonus;
        this.titleRes = titleRes;
        this.priceUsd = priceUsd;
        this.priceKrw = priceKrw;
        this.featured = featured;
    }

    @Override
    public String getSku() {
        return sku;
    }

    /**
     * The price in won for a Korean locale, in dollars elsewhere, e.g. "$5.00" or "₩6,000".
     */
    public String formatPrice(Locale locale) {
        boolean korea = "KR".equals(locale.getCountry());
        NumberFormat format = NumberFormat.getCurrencyInstance(locale);
        format.setCurrency(Currency.getInstance(korea ? "KRW" : "USD"));
        if (korea) {
            format.setMaximumFractionDigits(0);
        }
        return format.format(korea ? priceKrw : priceUsd);
    }
}
