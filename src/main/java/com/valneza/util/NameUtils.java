package com.valneza.util;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.TextView;

import com.valneza.ui.widget.DurationFormatter;

/**
 * Display helpers for names and the small drawables set next to text.
 */
public final class NameUtils {

    private static final String MASK = "\u2022\u2022\u2022\u2022";

    private NameUtils() {
    }

    /**
     * Keeps only the first letter, e.g. "Anna" becomes "A••••". An empty name is all mask.
     */
    public static String maskName(String name) {
        if (TextUtils.isEmpty(name)) {
            return MASK;
        }
        return name.substring(0, name.offsetByCodePoints(0, 1)) + MASK;
    }

    /**
     * Puts the drawable at the end of the text, in its own bounds.
     */
    public static void setDrawable(TextView textView, Drawable drawable) {
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        textView.setCompoundDrawables(null, null, drawable, null);
    }

    public static void clearDrawable(TextView textView) {
        textView.setCompoundDrawables(null, null, null, null);
    }

    /**
     * Shows the text of the view through the formatter, which adds the review rating to the call
     * duration; set once, the formatter then applies to every later setText.
     */
    public static void applyDurationFormatter(TextView textView, DurationFormatter formatter) {
        textView.setTransformationMethod(formatter);
    }
}
