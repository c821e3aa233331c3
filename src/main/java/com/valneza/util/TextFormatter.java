package com.valneza.util;

import android.content.Context;

import com.valneza.R;

/**
 * A status message is stored as the index of its option in R.array.status_message_options; this
 * turns the stored text back into the option's words.
 */
public final class TextFormatter {

    private TextFormatter() {
    }

    /**
     * The option for the stored index; the first option when the text is not a number, and an
     * empty text for an index outside the options.
     */
    public static String format(Context context, String statusIndex) {
        CharSequence[] options = context.getResources().getTextArray(R.array.status_message_options);
        int index;
        try {
            index = statusIndex == null ? 0 : Integer.parseInt(statusIndex.trim());
        } catch (NumberFormatException e) {
            index = 0;
        }
        return index >= 0 && index < options.length ? options[index].toString() : "";
    }
}
