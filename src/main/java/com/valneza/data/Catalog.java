/*
 * Static tables of gift and store items, held as constant arrays so any class can read them
 * through the interface without an instance. Gifts are listed in descending order of their second
 * constructor argument, from 1000 down to 10. Hearts ascend from 50 to 2000 in their second
 * argument, and coins from 4 to 1000 in their third.
 */
package com.valneza.data;

import com.valneza.R;
import com.valneza.ui.call.GiftItem;
import com.valneza.ui.store.HeartProduct;
import com.valneza.ui.store.StoreItem;

public interface Catalog {

    /**
     * Interface fields are implicitly public, static and final, so every reader shares this one
     * array.
     */
    GiftItem[] gifts = new GiftItem[]{
            new GiftItem("g.v2.watch", 1000, R.string.gift_watch, R.drawable.ic_watch_24dp),
            new GiftItem("g.v2.ring", 500, R.string.gift_ring, R.drawable.ic_heart_ring_24dp),
            new GiftItem("g.v2.martini", 200, R.string.gift_martini, R.drawable.ic_martini_24dp),
            new GiftItem("g.v2.tiramisu", 100, R.string.gift_tiramisu, R.drawable.ic_tiramisu_24dp),
            new GiftItem("g.v2.sundae", 50, R.string.gift_ice_cream, R.drawable.ic_ice_cream_24dp),
            new GiftItem("g.v2.cherry", 30, R.string.gift_cherry, R.drawable.ic_cherry_24dp),
            new GiftItem("g.v2.cookie", 10, R.string.gift_cookie, R.drawable.ic_cookie_24dp)
    };

    /**
     * A class nested in an interface is implicitly public and static, so these are reached as
     * Catalog.StoreItems.hearts and Catalog.StoreItems.coins.
     */
    class StoreItems {

        public static final HeartProduct[] hearts = new HeartProduct[]{
                new HeartProduct("h.50", 50, 0, R.string.hearts_50, 5, 6000, false),
                new HeartProduct("h.100", 100, 4, R.string.hearts_100, 10, 12000, false),
                new HeartProduct("h.200", 200, 10, R.string.hearts_200, 20, 24000, false),
                new HeartProduct("h.500", 500, 40, R.string.hearts_500, 50, 60000, false),
                new HeartProduct("h.1000", 1000, 100, R.string.hearts_1000, 100, 120000, false),
                new HeartProduct("h.2000", 2000, 250, R.string.hearts_2000, 200, 240000, false)
        };

        public static final StoreItem[] coins = new StoreItem[]{
                new StoreItem("m.4", 1, 4),
                new StoreItem("m.50", 10, 50),
                new StoreItem("m.300", 50, 300),
                new StoreItem("m.1000", 100, 1000)
        };
    }

}
