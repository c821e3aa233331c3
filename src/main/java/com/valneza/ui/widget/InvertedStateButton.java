/*
 * StateButton variant that overrides theme setup, text color and progress drawable. setupTheme
 * resolves the theme, builds a ButtonColors from the resources and applies it to both the button
 * and its content view, then refreshes colors and progress. getTextColor reads from those same
 * colors. getProgressDrawable picks the light spinner on a dark theme and the dark one otherwise.
 */
package com.valneza.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.valneza.R;

/**
 * StateButton with inverted colors.
 */
public class InvertedStateButton extends StateButton {

    public InvertedStateButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InvertedStateButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    void setupTheme(Context context) {
        theme = ThemeUtils.resolveTheme(getResources(), context.getTheme());
        colors = new ButtonColors(getResources());
        colors.apply(this, theme);
        colors.apply(contentView, theme);
        updateColors();
        updateProgress();
    }

    @Override
    int getTextColor() {
        return colors.getTextColor(theme);
    }

    @Override
    Drawable getProgressDrawable() {
        if (ThemeUtils.isDark(theme)) {
            return getResources().getDrawable(R.drawable.progress_light);
        }
        return getResources().getDrawable(R.drawable.progress_dark);
    }
}
