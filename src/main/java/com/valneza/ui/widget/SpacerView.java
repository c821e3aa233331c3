package com.valneza.ui.widget;

import android.content.Context;
import android.view.View;

import com.valneza.R;

/**
 * An empty gap between list sections, as wide as the list and R.dimen.spacer_height high.
 */
public class SpacerView extends View {

    public SpacerView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                getResources().getDimensionPixelSize(R.dimen.spacer_height));
    }
}
