/*
 * View pager whose swiping is off by default and is turned on with setDisable(false). Once
 * enabled, both onInterceptTouchEvent and onTouchEvent record where a touch went down and on which
 * page. When blockSwipeLeft is set and the touch began on page 0, a move more than 10 pixels to
 * the left snaps back to page 0 and is not consumed.
 */
package com.valneza.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The view pager class for valneza. Disables swipe and possibility to block swipe left.
 *
 */

public class ValnezaViewPager extends ViewPager {

    private float touchDownX;
    private int touchDownPage;
    private boolean swipeDisabled = true;
    private boolean blockSwipeLeft = false;

    public ValnezaViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While disabled, the pager neither intercepts nor handles touches.
        if (swipeDisabled) {
            return false;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownX = event.getX();
            // The down point is recorded in both touch methods, since either one may be the method
            // that sees the down event.
            touchDownPage = getCurrentItem();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && touchDownPage == 0 && blockSwipeLeft && isSwipeLeft(event)) {
            setCurrentItem(0);
            return false;
        }

        boolean result;
        try {
            result = super.onTouchEvent(event);
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException ignored) {
            result = false;
        }
        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (swipeDisabled) {
            return false;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownX = event.getX();
            touchDownPage = getCurrentItem();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && touchDownPage == 0 && blockSwipeLeft && isSwipeLeft(event)) {
            setCurrentItem(0);
            return false;
        }
        return super.onInterceptTouchEvent(event);
    }

    private boolean isSwipeLeft(MotionEvent event) {
        try {
            float touchX = event.getX();
            float touchDelta = touchX - touchDownX;
            float absTouchDelta = Math.abs(touchDelta);
            // Only a leftward move (towards the next page) of more than 10 pixels from the down
            // point counts.
            if (absTouchDelta > 10 && touchDelta < 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setDisable(boolean isDisable) {
        swipeDisabled = isDisable;
    }

    public void setBlockSwipeLeft(boolean blockSwipeLeft) {
        this.blockSwipeLeft = blockSwipeLeft;
    }


}
