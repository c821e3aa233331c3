/*
 * A FrameLayout that builds its own two children: a centred all-caps TextView holding the
 * android:text value, and a fixed-size indeterminate ProgressBar that starts hidden. setupTheme
 * resolves the theme once. It fills a rounded background with the accent colour, then picks the
 * text colour and spinner drawable by the accent's lightness. setLoading swaps which child is
 * visible and disables the view while loading.
 */
package com.valneza.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valneza.R;
import com.valneza.util.ColorUtils;

/**
 * A button in the theme's accent colour that can show progress in place of its text while an
 * action runs. The text comes from android:text.
 */
public class StateButton extends FrameLayout {

    ThemeUtils.ThemeColors theme;
    ButtonColors colors;
    /** The label. */
    TextView contentView;
    private final ProgressBar progressView;
    private boolean loading;

    public StateButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StateButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        contentView = new TextView(context);
        contentView.setGravity(Gravity.CENTER);
        contentView.setAllCaps(true);
        // Only android:text is read from the XML attributes, and the TypedArray is recycled
        // straight after.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        contentView.setText(a.getText(0));
        a.recycle();
        // The label fills the whole button, so its centred gravity centres the text across the
        // full width.
        addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        // The spinner's size comes from its own dimension, not from the button's size.
        int size = getResources().getDimensionPixelSize(R.dimen.state_button_progress_size);
        progressView = new ProgressBar(context);
        progressView.setIndeterminate(true);
        progressView.setVisibility(GONE);
        addView(progressView, new LayoutParams(size, size, Gravity.CENTER));

        // Makes the FrameLayout take taps and show pressed state like a button.
        setClickable(true);
        setupTheme(context);
    }

    /** The accent fill with contrasting text. */
    void setupTheme(Context context) {
        theme = ThemeUtils.resolveTheme(getResources(), context.getTheme());
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(getResources().getDimension(R.dimen.state_button_corner_radius));
        background.setColor(theme.colorAccent);
        ViewCompat.setBackground(this, background);
        updateColors();
        updateProgress();
    }

    int getTextColor() {
        return ColorUtils.getContrastTextColor(theme.colorAccent);
    }

    Drawable getProgressDrawable() {
        // A light accent gets the dark spinner and a dark accent the light one, matching the
        // contrast chosen for the text.
        return getResources().getDrawable(ColorUtils.isLight(theme.colorAccent) ? R.drawable.progress_dark : R.drawable.progress_light);
    }

    void updateColors() {
        contentView.setTextColor(getTextColor());
    }

    void updateProgress() {
        // Only swaps the drawable once the progress bar exists.
        if (progressView != null) {
            progressView.setIndeterminateDrawable(getProgressDrawable());
        }
    }

    public void setText(CharSequence text) {
        contentView.setText(text);
    }

    public void setText(int textRes) {
        contentView.setText(textRes);
    }

    /**
     * While loading the progress replaces the text and taps are ignored.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
        // INVISIBLE rather than GONE keeps the label's space, so the button does not change size
        // when the spinner replaces it.
        contentView.setVisibility(loading ? INVISIBLE : VISIBLE);
        progressView.setVisibility(loading ? VISIBLE : GONE);
        setEnabled(!loading);
    }

    public boolean isLoading() {
        return loading;
    }
}
