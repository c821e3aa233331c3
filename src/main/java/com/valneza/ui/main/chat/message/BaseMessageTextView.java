/*
 * Adds a message text field and a maximum width to the shared bubble view, for bubbles that show
 * text. ButterKnife binds the views once inflation finishes. setTextStyle records the width along
 * with the bubble style, and subclasses apply maxWidth to messageText themselves when binding.
 */
package com.valneza.ui.main.chat.message;

import android.content.Context;
import android.graphics.ColorFilter;
import android.util.AttributeSet;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.valneza.R;

public abstract class BaseMessageTextView extends BaseMessageView {
    @BindView(R.id.message_text)
    protected TextView messageText;

    /**
     * Package-visible, so subclasses with their own style setters assign it directly.
     */
    int maxWidth;

    public BaseMessageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
    }

    public void setTextStyle(int basePadding, int extraPadding, int sidePadding, int verticalPadding,
                             int textColor, ColorFilter bubbleColor, int maxWidth) {
        super.setBubbleStyle(basePadding, extraPadding, sidePadding, verticalPadding, textColor, bubbleColor);
        this.maxWidth = maxWidth;
    }
}
