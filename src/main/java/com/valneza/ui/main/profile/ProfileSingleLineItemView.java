/*
 * Basic profile row: an icon, a primary line that may be rendered from HTML, and an optional
 * detail line. Child views are bound after inflation, and bind copies one SingleLineItemData into
 * them. ProfileDoubleLineItemView extends this row and calls this bind before adding its second
 * line. SingleLineItemData holds the row's values plus an ItemState that starts at IDLE.
 */
package com.valneza.ui.main.profile;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.valneza.R;

public class ProfileSingleLineItemView extends RelativeLayout {
    @BindView(R.id.profile_item_icon)
    ImageView iconView;
    @BindView(R.id.profile_item_primary_text)
    TextView primaryTextView;
    @BindView(R.id.profile_item_detail_text)
    TextView detailTextView;

    public ProfileSingleLineItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
    }

    public void bind(SingleLineItemData data) {
        iconView.setImageResource(data.iconRes);
        // Html.fromHtml is used only when the item marks its text as HTML; otherwise the string is
        // shown as plain text.
        primaryTextView.setText(data.html ? Html.fromHtml(data.text) : data.text);
        if (detailTextView != null) {
            // A null detail hides the detail line, while any non-null value, even an empty one,
            // shows it.
            if (data.detail != null) {
                detailTextView.setText(data.detail);
                detailTextView.setVisibility(VISIBLE);
            } else {
                detailTextView.setVisibility(GONE);
            }
        }
    }

    public static class SingleLineItemData {
        public ItemState state = ItemState.IDLE;
        public int iconRes;
        public String text;
        public String detail;
        public boolean html;

        /**
         * This constructor leaves html false, so the primary text is shown as plain text.
         */
        public SingleLineItemData(int iconRes, String text, String detail) {
            this.iconRes = iconRes;
            this.text = text;
            this.detail = detail;
        }

        /**
         * This constructor leaves detail null, so bind hides the detail line.
         */
        public SingleLineItemData(int iconRes, String text, boolean html) {
            this.iconRes = iconRes;
            this.text = text;
            this.html = html;
        }

        public SingleLineItemData(int iconRes, String text) {
            this(iconRes, text, false);
        }

        /**
         * This class never reads the state; ProfileDoubleLineItemView uses it to choose the text
         * of its second line.
         */
        public enum ItemState {
            IDLE,
            UPDATING,
            ERROR,
            DONE
        }
    }
}
