package com.valneza.util;

import android.content.res.Resources;

/**
 * Converts dp to pixels with the system display metrics, for code that has no Context at hand.
 */
public final class DimensionUtils {

    private DimensionUtils() {
    }

    public static int dpToPx(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
