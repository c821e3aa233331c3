/*
 * Profile row that adds a second line of text below the primary one. bind first lets the parent
 * fill the icon, primary text and detail. It then picks the second line from the item's state: a
 * progress message with an animated ellipsis while updating, fixed messages when done or failed,
 * and otherwise the item's own text or its default. DoubleLineItemData adds the default and
 * secondary strings to the parent's item data.
 */
package com.valneza.ui.main.profile;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.valneza.R;

public class ProfileDoubleLineItemView extends ProfileSingleLineItemView {
    @BindView(R.id.profile_item_secondary_text)
    TextView secondaryTextView;

    public ProfileDoubleLineItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
    }

    public void bind(DoubleLineItemData data) {
        super.bind(data);

        if (data.state == SingleLineItemData.ItemState.UPDATING) {
            // The drawable is loaded each time bind sees UPDATING, placed after the text and
            // started so the dots animate.
            AnimationDrawable ellipsis = (AnimationDrawable) getResources().getDrawable(R.drawable.dancing_ellipsis);
            secondaryTextView.setText(R.string.profile_update_in_progress);
            secondaryTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, ellipsis, null);

            ellipsis.start();
        } else {
            // Clearing the end drawable in every other state keeps a reused row from still showing
            // the ellipsis.
            secondaryTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            if (data.state == SingleLineItemData.ItemState.DONE) {
                secondaryTextView.setText(R.string.profile_updated);
            } else if (data.state == SingleLineItemData.ItemState.ERROR) {
                secondaryTextView.setText(R.string.profile_update_error);
            } else {
                // An empty or null secondaryText shows the default text.
                if (!TextUtils.isEmpty(data.secondaryText)) {
                    secondaryTextView.setText(data.secondaryText);
                } else {
                    secondaryTextView.setText(data.defaultText);
                }
            }
        }
    }

    public static class DoubleLineItemData extends SingleLineItemData {
        public final String defaultText;
        public String secondaryText;

        public DoubleLineItemData(int iconRes, String primaryText, String defaultText) {
            this(iconRes, primaryText, defaultText, false);
        }

        public DoubleLineItemData(int iconRes, String primaryText, String defaultText, boolean html) {
            // The html flag is passed through to the parent, where it controls only how the
            // primary text is rendered.
            super(iconRes, primaryText, html);
            this.defaultText = defaultText;
            // The secondary text starts equal to the default. defaultText is final, so it remains
            // the fallback when secondaryText is later emptied or set to null.
            this.secondaryText = defaultText;
        }
    }
}
