package com.valneza.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts. The application context is used, so a toast outlives the screen that showed it.
 */
public final class ToastUtils {

    private ToastUtils() {
    }

    public static void show(Context context, int textRes) {
        Toast.makeText(context.getApplicationContext(), textRes, Toast.LENGTH_SHORT).show();
    }

    public static void show(Context context, String text) {
        Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }
}
