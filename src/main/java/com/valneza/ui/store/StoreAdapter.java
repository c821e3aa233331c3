/*
 * Feeds a RecyclerView a fixed store list laid out purely by position: a hearts header, one row
 * per hearts product, a spacer, an earn-hearts header, two free-offer rows, a spacer, an items
 * header, then one row per coin pack. getItemViewType and onBindViewHolder both derive a row's
 * kind from the static position constants. Each bound row forwards its click to the StoreListener
 * with the product, offer index or store item it shows.
 */
package com.valneza.ui.store;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valneza.R;
import com.valneza.data.Catalog.StoreItems;
import com.valneza.ui.main.more.settings.SettingsHeaderView;
import com.valneza.ui.widget.SpacerView;

/**
 * Adapter for the store. Handles headers and spacers.
 */
public class StoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_IMAGE = 2;
    private static final int TYPE_SPACER = 3;

    /**
     * With 3 hearts products and 2 coin packs the layout is: 0 header, 1–3 hearts, 4 spacer
     * (productsStart), 5 earn header, 6–7 free offers, 8 spacer (secondSectionStart), 9 items
     * header, 10–11 coins, so lastPosition is 11.
     */
    public static final int productsStart = StoreItems.hearts.length + 1;
    public static final int earnHeaderPosition = productsStart + 1;
    /**
     * The +3 steps past the earn header's two free-offer rows and lands on the spacer that closes
     * that section.
     */
    public static final int secondSectionStart = earnHeaderPosition + 3;
    public static final int secondSectionHeader = secondSectionStart + 1;
    public static final int lastPosition = secondSectionHeader + StoreItems.coins.length;

    private static int sIdCounter = 0;

    final StoreListener listener;

    public StoreAdapter(StoreListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // TYPE_ITEM and TYPE_IMAGE rows both use the inflated InAppItemView; they differ only in
        // which bind method onBindViewHolder later calls.
        if (viewType != TYPE_HEADER) {
            if (viewType == TYPE_SPACER) {
                SpacerView spacer = new SpacerView(parent.getContext());
                return new SpacerViewHolder(spacer);
            }

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            InAppItemView view = (InAppItemView) inflater.inflate(R.layout.in_app_item_view, parent, false);
            return new InAppItemViewHolder(view);
        }

        SettingsHeaderView header = new SettingsHeaderView(parent.getContext());

        return new HeaderViewHolder(header);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof StoreAdapter.HeaderViewHolder) {
            // Any header that is neither position 0 nor earnHeaderPosition is the one at
            // secondSectionHeader, which gets the items title.
            int header = position == 0 ? R.string.hearts : (
                    position == earnHeaderPosition ? R.string.earn_hearts_header : R.string.items);
            ((HeaderViewHolder) holder).setTitle(header);

        } else if (holder instanceof InAppItemViewHolder) {

            // Indexes are rebased per section: hearts rows start at 1, so position 1 maps to
            // hearts[0]; the two free offers map to 0 and 1; coin rows start after
            // secondSectionHeader, so in the example layout position 10 maps to coins[0].
            if (position < productsStart) {
                ((InAppItemViewHolder) holder).bindProduct(StoreItems.hearts[position - 1]);
            } else if (position < secondSectionStart) {
                ((InAppItemViewHolder) holder).bindIndex(position - earnHeaderPosition - 1);
            } else {
                ((InAppItemViewHolder) holder).bindStoreItem(StoreItems.coins[position - secondSectionHeader - 1]);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Positions run from 0 to lastPosition inclusive, so the count is one more.
        return lastPosition + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0 || position == secondSectionHeader || position == earnHeaderPosition) {
            return TYPE_HEADER;
        }

        // Only hearts product rows get TYPE_ITEM; the free-offer and coin rows fall through to
        // TYPE_IMAGE.
        if (position > 0 && position < productsStart) {
            return TYPE_ITEM;
        }

        if (position == productsStart || position == secondSectionStart) {
            return TYPE_SPACER;
        }

        return TYPE_IMAGE;
    }


    public final class HeaderViewHolder extends RecyclerView.ViewHolder {

        final TextView titleView;

        public HeaderViewHolder(TextView textView) {
            super(textView);
            titleView = textView;
        }

        public void setTitle(int titleRes) {
            titleView.setText(titleRes);
        }
    }

    final class SpacerViewHolder extends RecyclerView.ViewHolder {

        public SpacerViewHolder(View itemView) {
            super(itemView);
        }
    }

    public final class InAppItemViewHolder extends RecyclerView.ViewHolder {

        public final InAppItemView item;

        public InAppItemViewHolder(InAppItemView itemView) {
            super(itemView);
            this.item = itemView;
        }

        /**
         * The click reports the offer's index within its section, 0 or 1, not the adapter
         * position.
         */
        public void bindIndex(final int index) {
            item.bindFreeOffer(index);
            item.setOnClickListener((view) -> onIndexClicked(index, view));
        }

        private void onIndexClicked(int index, View view) {
            listener.onIndexSelected(index);
        }


        public void bindProduct(final HeartProduct product) {
            item.bindPurchaseItem(product);
            item.setOnClickListener((view) -> onProductClicked(product, view));
        }

        private void onProductClicked(HeartProduct product, View view) {
            listener.onProductSelected(product);
        }

        public void bindStoreItem(final StoreItem storeItem) {
            item.bindTokenPack(storeItem);
            item.setOnClickListener((view) -> onStoreItemClicked(storeItem, view));
        }

        private void onStoreItemClicked(StoreItem storeItem, View view) {
            listener.onStoreItemSelected(storeItem);
        }
    }

    public interface StoreListener {
        void onProductSelected(HeartProduct product);
        void onIndexSelected(int item);
        void onStoreItemSelected(StoreItem product);
    }
}
