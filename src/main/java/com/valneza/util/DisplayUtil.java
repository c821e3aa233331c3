package com.valneza.util;

import android.content.Context;

/**
 * Sizes from a context's display metrics.
 */
public final class DisplayUtil {

    private DisplayUtil() {
    }

    /** Not rounded: callers cast the result, which truncates. */
    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
