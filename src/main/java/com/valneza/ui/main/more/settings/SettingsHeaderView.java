/*
 * Styles a text view as a section title entirely in code: padding from three dimension resources,
 * 14sp bold text and the accent colour. When it is built from code with no attributes, it also
 * gives itself full-width, wrap-height RecyclerView layout params, so it can be returned directly
 * as a list row.
 */
package com.valneza.ui.main.more.settings;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;

import com.valneza.R;

/**
 * The title above a section of a settings or store list: small bold text in the accent colour.
 */
public class SettingsHeaderView extends AppCompatTextView {

    public SettingsHeaderView(Context context) {
        // Passing null attributes sends headers built from code through the layout-params branch
        // below.
        this(context, null);
    }

    public SettingsHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int horizontal = getResources().getDimensionPixelSize(R.dimen.settings_header_padding_horizontal);
        int top = getResources().getDimensionPixelSize(R.dimen.settings_header_padding_top);
        int bottom = getResources().getDimensionPixelSize(R.dimen.settings_header_padding_bottom);
        setPadding(horizontal, top, horizontal, bottom);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // Passing the current typeface keeps its family and only adds bold.
        setTypeface(getTypeface(), Typeface.BOLD);
        setTextColor(ContextCompat.getColor(context, R.color.accent));
        // When the view is inflated from XML, attrs is non-null and the parent supplies layout
        // params from the layout file, so none are forced here.
        if (attrs == null) {
            setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
