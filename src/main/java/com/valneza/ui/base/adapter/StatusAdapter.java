package com.valneza.ui.base.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * The status-message options for a spinner: the chosen one in the spinner, all of them in its
 * drop-down list.
 */
public class StatusAdapter extends ArrayAdapter<String> {

    public StatusAdapter(Context context, String[] options) {
        super(context, android.R.layout.simple_spinner_item, options);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
