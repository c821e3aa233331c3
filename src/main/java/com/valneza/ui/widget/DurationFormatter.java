package com.valneza.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

import com.valneza.R;

/**
 * Shown text of a review's duration line: the call duration set on the TextView followed by the
 * review's rating as stars out of five. Attach it once as the TextView's transformation method;
 * setRate before each setText picks the rating for the next text.
 */
public class DurationFormatter implements TransformationMethod {
    private static final int MAX_RATE = 5;

    private final Context context;
    private int rate;

    public DurationFormatter(Context context) {
        this.context = context;
    }

    public void setRate(int rate) {
        this.rate = Math.max(0, Math.min(MAX_RATE, rate));
    }

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        if (source == null) {
            return null;
        }
        StringBuilder stars = new StringBuilder(MAX_RATE);
        for (int i = 0; i < MAX_RATE; i++) {
            stars.append(i < rate ? '\u2605' : '\u2606');
        }
        return context.getString(R.string.review_duration_rate, source, stars);
    }

    @Override
    public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {
    }
}
