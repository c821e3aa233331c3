/*
 * Round image view that reads a dimension from the design library's FloatingActionButton
 * styleable, using this app's FloatingActionButton widget style as the default style. It then sets
 * its own elevation to that value plus one.
 */
package com.valneza.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.design.R;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;

/**
 * Profile image raised slightly above the floating action button's elevation.
 */
public class ProfileImageView extends RoundImageView {

    public ProfileImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProfileImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FloatingActionButton, defStyleAttr, com.valneza.R.style.Widget_Design_FloatingActionButton);
        // If the attribute is absent the default of 0 applies, giving an elevation of 1.
        final float fabElevation = a.getDimension(3, 0);
        a.recycle();

        ViewCompat.setElevation(this, fabElevation + 1);
    }
}
