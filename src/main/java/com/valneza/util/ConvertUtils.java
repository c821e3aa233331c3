package com.valneza.util;

import android.text.TextUtils;

import java.text.NumberFormat;

/**
 * Number conversions for values that travel as text (message contents, notification messages).
 */
public final class ConvertUtils {

    private ConvertUtils() {
    }

    /**
     * The number in text, or defaultValue when the text is empty or not a whole number.
     */
    public static Integer toInteger(String text, int defaultValue) {
        if (TextUtils.isEmpty(text)) {
            return defaultValue;
        }
        try {
            return Integer.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * The number in text with the default locale's digit grouping ("12345" gives "12,345" in
     * English). Text that is not a number is returned as it is.
     */
    public static String formatNumber(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        try {
            return NumberFormat.getInstance().format(Long.parseLong(text.trim()));
        } catch (NumberFormatException e) {
            return text;
        }
    }
}
