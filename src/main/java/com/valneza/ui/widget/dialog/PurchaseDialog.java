/*
 * Offers paid items over a live call as a list dialog of InAppItemView rows, either heart packs or
 * gifts. Each instance holds an icon, a row count and a RowBinder that fills a row from the
 * matching Catalog array. The public constructor builds the hearts variant, and gifts() builds the
 * gift variant. show() builds a BaseAdapter over those values, puts it in a dialog with a cancel
 * button, and passes the tapped position to the listener.
 */
package com.valneza.ui.widget.dialog;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valneza.R;
import com.valneza.data.Catalog;
import com.valneza.ui.store.InAppItemView;
import com.valneza.util.DialogUtils;

/**
 * What is paid for over a live call, as a dialog of store rows: the heart packs to buy, or the
 * gifts to give (gifts). The listener hears the position tapped, which indexes
 * Catalog.StoreItems.hearts, or Catalog.gifts.
 */
public class PurchaseDialog {

    public interface OnItemSelectedListener {
        void onItemSelected(int position);
    }

    /** Binds the row of a position. */
    private interface RowBinder {
        /**
         * Fills the row for a position from one catalog array. position runs from 0 to count - 1.
         */
        void bind(InAppItemView view, int position);
    }

    private final Context context;
    private final int iconRes;
    /**
     * The catalog length is read once here, so rows shown later follow the array's length at
     * construction time.
     */
    private final int count;
    private final RowBinder binder;
    private OnItemSelectedListener listener;

    public PurchaseDialog(Context context) {
        this(context, R.drawable.ic_heart_white_36dp, Catalog.StoreItems.hearts.length,
                (view, position) -> view.bindPurchaseItem(Catalog.StoreItems.hearts[position]));
    }

    /**
     * Both variants share this constructor; only the icon, count and binder differ.
     */
    private PurchaseDialog(Context context, int iconRes, int count, RowBinder binder) {
        this.context = context;
        this.iconRes = iconRes;
        this.count = count;
        this.binder = binder;
    }

    /** The gifts to give in a call, with their prices in hearts. */
    public static PurchaseDialog gifts(Context context) {
        return new PurchaseDialog(context, R.drawable.ic_gift_white_36dp, Catalog.gifts.length,
                (view, position) -> view.bindGift(Catalog.gifts[position]));
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public void show() {
        // A new adapter is built on each show(), so the same instance can be shown again.
        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return count;
            }

            @Override
            public Object getItem(int position) {
                // No model object is stored; the item and its id are just the position.
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled view is reused only when it is already an InAppItemView. Otherwise a
                // row is inflated from in_app_item_view, which must have an InAppItemView as its
                // root or the cast fails.
                InAppItemView view = convertView instanceof InAppItemView ? (InAppItemView) convertView
                        : (InAppItemView) LayoutInflater.from(parent.getContext()).inflate(R.layout.in_app_item_view, parent, false);
                binder.bind(view, position);
                return view;
            }
        };
        AlertDialog.Builder builder = DialogUtils.builder(context, iconRes);
        // which is the tapped row's position. The listener is read at tap time, so a listener set
        // after show() still hears the tap.
        builder.setAdapter(adapter, (dialog, which) -> {
            if (listener != null) {
                listener.onItemSelected(which);
            }
        });
        // Cancel closes the dialog without calling the listener.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }
}
