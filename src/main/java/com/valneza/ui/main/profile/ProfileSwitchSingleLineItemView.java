package com.valneza.ui.main.profile;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.valneza.R;

/**
 * Profile row with a switch at its end. Flipping the switch by hand is reported through
 * OnCheckedChangeListener; bind sets the switch without reporting it.
 */
public class ProfileSwitchSingleLineItemView extends ProfileSingleLineItemView {
    @BindView(R.id.profile_item_switch)
    SwitchCompat switchView;

    private CompoundButton.OnCheckedChangeListener listener;

    public ProfileSwitchSingleLineItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        this.listener = listener;
        switchView.setOnCheckedChangeListener(listener);
    }

    public void bind(SwitchItemData data) {
        super.bind(data);

        // The listener is detached while the stored state is applied, so only the user's own
        // flips reach it.
        switchView.setOnCheckedChangeListener(null);
        switchView.setChecked(data.checked);
        switchView.setOnCheckedChangeListener(listener);
    }

    public static class SwitchItemData extends SingleLineItemData {
        public boolean checked;

        public SwitchItemData(int iconRes, String text, boolean checked) {
            super(iconRes, text);
            this.checked = checked;
        }
    }
}
