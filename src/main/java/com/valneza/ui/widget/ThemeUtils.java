package com.valneza.ui.widget;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Reads the colours a themed widget needs from the context's theme.
 */
public final class ThemeUtils {

    /** The theme colours of one context. */
    public static final class ThemeColors {
        public final int colorAccent;
        public final int windowBackground;
        public final boolean dark;

        ThemeColors(int colorAccent, int windowBackground, boolean dark) {
            this.colorAccent = colorAccent;
            this.windowBackground = windowBackground;
            this.dark = dark;
        }
    }

    private ThemeUtils() {
    }

    /**
     * colorAccent (colorPrimary where it has none) and the window background of the theme; a theme
     * is dark when its isLightTheme attribute is false.
     */
    public static ThemeColors resolveTheme(Resources resources, Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{
                android.support.v7.appcompat.R.attr.colorPrimary,
                android.support.v7.appcompat.R.attr.colorAccent,
                android.R.attr.colorBackground,
                android.support.v7.appcompat.R.attr.isLightTheme});
        try {
            int primary = a.getColor(0, Color.DKGRAY);
            int accent = a.getColor(1, primary);
            int background = a.getColor(2, Color.WHITE);
            boolean light = a.getBoolean(3, true);
            return new ThemeColors(accent, background, !light);
        } finally {
            a.recycle();
        }
    }

    public static boolean isDark(ThemeColors theme) {
        return theme.dark;
    }
}
