package com.valneza.util;

import android.support.design.widget.Snackbar;
import android.view.View;

/**
 * Snackbars anchored on any view of the screen.
 */
public final class SnackbarUtils {

    private SnackbarUtils() {
    }

    /**
     * duration is a Snackbar length: -1 short, 0 long, -2 indefinite.
     */
    public static void show(View anchor, int textRes, int duration) {
        if (anchor == null) {
            return;
        }
        Snackbar.make(anchor, textRes, duration).show();
    }
}
