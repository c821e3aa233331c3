package com.valneza.ui.widget;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.widget.TextView;

import com.valneza.R;

/**
 * The inverted button scheme: the theme's background colour as the fill and its accent for the
 * text, with the app's button corners.
 */
public class ButtonColors {

    private final float cornerRadius;

    public ButtonColors(Resources resources) {
        cornerRadius = resources.getDimension(R.dimen.state_button_corner_radius);
    }

    /**
     * Fills the view with the theme's background colour; a TextView also gets the text colour.
     */
    public void apply(View view, ThemeUtils.ThemeColors theme) {
        if (view == null) {
            return;
        }
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(cornerRadius);
        background.setColor(theme.windowBackground);
        ViewCompat.setBackground(view, background);
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(ColorStateList.valueOf(getTextColor(theme)));
        }
    }

    public int getTextColor(ThemeUtils.ThemeColors theme) {
        return theme.colorAccent;
    }
}
