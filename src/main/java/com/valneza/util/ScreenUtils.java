package com.valneza.util;

import android.content.res.Resources;

/**
 * Sizes from the system display metrics, for code with no Context at hand.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    public static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
