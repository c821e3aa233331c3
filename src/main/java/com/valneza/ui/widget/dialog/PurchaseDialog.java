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
 * The heart packs to buy, as a dialog over a live call. The listener hears the position tapped,
 * which indexes Catalog.StoreItems.hearts.
 */
public class PurchaseDialog {

    public interface OnItemSelectedListener {
        void onItemSelected(int position);
    }

    private final Context context;
    private OnItemSelectedListener listener;

    public PurchaseDialog(Context context) {
        this.context = context;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public void show() {
        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return Catalog.StoreItems.hearts.length;
            }

            @Override
            public Object getItem(int position) {
                return Catalog.StoreItems.hearts[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                InAppItemView view = convertView instanceof InAppItemView ? (InAppItemView) convertView
                        : (InAppItemView) LayoutInflater.from(parent.getContext()).inflate(R.layout.in_app_item_view, parent, false);
                view.bindPurchaseItem(Catalog.StoreItems.hearts[position]);
                return view;
            }
        };
        AlertDialog.Builder builder = DialogUtils.builder(context, R.drawable.ic_heart_white_36dp);
        builder.setAdapter(adapter, (dialog, which) -> {
            if (listener != null) {
                listener.onItemSelected(which);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }
}
