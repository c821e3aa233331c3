/*
 * Text view that passes every setText call through Html.fromHtml, so markup in the string becomes
 * styled spans before the base TextView shows it.
 */
package com.valneza.ui.widget;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view that renders its text as HTML.
 */
public class HtmlTextView extends TextView {

    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // A null text throws NullPointerException here, since toString is called on it directly.
        text = Html.fromHtml(text.toString());
        super.setText(text, type);
    }
}
