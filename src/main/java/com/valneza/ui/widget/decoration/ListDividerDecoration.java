/*
 * Draws the theme's listDivider drawable under the rows of a RecyclerView and reserves space for
 * it. getItemOffsets opens a gap after each row that gets a divider. onDraw then paints the
 * divider into that gap, below the row in a vertical list or to its right in a horizontal one.
 * Both methods use hasDividerAfter to decide which rows get one, so the gaps and the drawing stay
 * in step. Without a listDivider in the theme, neither method adds anything.
 */
package com.valneza.ui.widget.decoration;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the theme's list divider between the rows of a linear list. inset keeps the divider clear
 * of the rows' leading edge (left for vertical lists, top for horizontal ones), e.g. past an
 * avatar. With drawAfterLast false no divider follows the last row.
 */
public class ListDividerDecoration extends RecyclerView.ItemDecoration {

    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};

    private final Drawable divider;
    private final int orientation;
    private final int inset;
    private final boolean drawAfterLast;

    public ListDividerDecoration(Context context, int orientation, int inset, boolean drawAfterLast) {
        TypedArray a = context.obtainStyledAttributes(ATTRS);
        // Can be null when the theme defines no listDivider; onDraw and getItemOffsets both check
        // for that.
        divider = a.getDrawable(0);
        a.recycle();
        this.orientation = orientation;
        this.inset = inset;
        this.drawAfterLast = drawAfterLast;
    }

    /** Each divider follows its row: below it in a vertical list, right of it in a horizontal one. */
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        // Any orientation value other than VERTICAL is laid out as horizontal.
        final boolean vertical = orientation == LinearLayoutManager.VERTICAL;
        final int childCount = parent.getChildCount();
        // Only the attached child views are visited, so dividers are drawn just for rows on
        // screen.
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            if (!hasDividerAfter(parent, child)) {
                continue;
            }
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (vertical) {
                // Adding the translation makes the divider follow a row while it animates. The
                // divider is as tall as the drawable's own height, the same gap that
                // getItemOffsets reserved.
                final int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
                // The inset is on the leading side only. With width 360, padding 16 on each side
                // and inset 72, the divider runs from x=88 to x=344.
                divider.setBounds(parent.getPaddingLeft() + inset, top,
                        parent.getWidth() - parent.getPaddingRight(), top + divider.getIntrinsicHeight());
            } else {
                final int left = child.getRight() + params.rightMargin + Math.round(child.getTranslationX());
                divider.setBounds(left, parent.getPaddingTop() + inset,
                        left + divider.getIntrinsicWidth(), parent.getHeight() - parent.getPaddingBottom());
            }
            divider.draw(c);
        }
    }

    private boolean hasDividerAfter(RecyclerView parent, View child) {
        if (drawAfterLast) {
            return true;
        }
        // Rows being removed report NO_POSITION and get no divider. The last row is at index
        // getItemCount() - 1, so with 5 items only positions 0 to 3 get one.
        final int position = parent.getChildAdapterPosition(child);
        final RecyclerView.Adapter adapter = parent.getAdapter();
        return position != RecyclerView.NO_POSITION && adapter != null
                && position < adapter.getItemCount() - 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Clears outRect, so a row with no divider takes up no extra space.
        if (divider == null || !hasDividerAfter(parent, view)) {
            outRect.set(0, 0, 0, 0);
            return;
        }
        if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }
}
