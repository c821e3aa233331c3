package com.valneza.util;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.TextUtils;

/**
 * Colour arithmetic for user colours and tints.
 */
public final class ColorUtils {

    private ColorUtils() {
    }

    /**
     * Relative luminance above one half counts as light.
     */
    public static boolean isLight(int color) {
        return android.support.v4.graphics.ColorUtils.calculateLuminance(color | 0xff000000) > 0.5;
    }

    /**
     * Black-ish text on light colours, white on dark ones.
     */
    public static int getContrastTextColor(int color) {
        return isLight(color) ? 0xde000000 : Color.WHITE;
    }

    /**
     * The colour made 15% darker when light and 15% lighter when dark, so a tint stands out from a
     * background of the same colour.
     */
    public static int adjustColor(int color) {
        int alpha = Color.alpha(color);
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        if (isLight(color)) {
            hsv[2] = Math.max(0f, hsv[2] * 0.85f);
        } else {
            hsv[2] = Math.min(1f, hsv[2] + (1f - hsv[2]) * 0.15f);
        }
        return Color.HSVToColor(alpha, hsv);
    }

    /**
     * A pressed-state ripple: the contrast colour at 25% alpha.
     */
    public static int getRippleColor(int color) {
        return (getContrastTextColor(color) & 0x00ffffff) | 0x40000000;
    }

    public static ColorFilter getColorFilter(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * HTML for text drawn in the colour, e.g. formatColor("#FF0000", "#FF0000").
     */
    public static String formatColor(String color, String text) {
        return "<font color=\"" + color + "\">" + TextUtils.htmlEncode(text) + "</font>";
    }
}
