package com.valneza.ui.widget.picker;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valneza.R;
import com.valneza.util.DialogUtils;

/**
 * A titled list of options, each with its icon, e.g. camera and gallery for a profile photo. The
 * listener hears the index of the tapped option.
 */
public class PhotoPickerDialog {

    public interface PhotoPickerListener {
        void onItemClick(int option);
    }

    private final Context context;
    private final int titleRes;
    private final String[] options;
    private final int[] icons;
    private PhotoPickerListener listener;

    /** icons[i] goes with option i of the array; options past the icons get none. */
    public PhotoPickerDialog(Context context, int titleRes, int optionsRes, int... icons) {
        this.context = context;
        this.titleRes = titleRes;
        this.options = context.getResources().getStringArray(optionsRes);
        this.icons = icons != null ? icons : new int[0];
    }

    public void setListener(PhotoPickerListener listener) {
        this.listener = listener;
    }

    public void show() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.photo_picker_item, R.id.text, options) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView text = view.findViewById(R.id.text);
                int icon = position < icons.length ? icons[position] : 0;
                text.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
                return view;
            }
        };
        DialogUtils.builder(context)
                .setTitle(titleRes)
                .setAdapter(adapter, (dialog, which) -> {
                    if (listener != null) {
                        listener.onItemClick(which);
                    }
                })
                .show();
    }
}
