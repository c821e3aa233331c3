/*
 * Renders its children into an offscreen layer, then paints a white gradient band over them with
 * SRC_ATOP, so light appears only where the children drew pixels. startShimmer runs an endless
 * linear 0-to-1 animator that stores progress and invalidates. dispatchDraw turns progress into
 * the band's horizontal offset. onSizeChanged rebuilds the gradient one third of the width wide,
 * and detaching stops the shimmer.
 */
package com.valneza.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

/**
 * Sweeps a soft light band across its children from left to right, over and over, while shimmering.
 */
public class ShimmerFrameLayout extends FrameLayout {

    private static final long DURATION_MS = 1500;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    private ValueAnimator animator;
    private float progress;

    public ShimmerFrameLayout(Context context) {
        this(context, null);
    }

    public ShimmerFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShimmerFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
    }

    public void startShimmer() {
        // Calling start while already running does nothing, so a second animator never competes
        // for progress.
        if (animator != null && animator.isStarted()) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION_MS);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            progress = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public void stopShimmer() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Math.max keeps the gradient at least 1 px wide when the width is 0.
        float band = Math.max(1, w / 3f);
        paint.setShader(new LinearGradient(0, 0, band, 0,
                new int[]{0x00ffffff, 0x66ffffff, 0x00ffffff}, null, Shader.TileMode.CLAMP));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Draws the children plainly when not shimmering, when not yet laid out, or before the
        // shader exists.
        if (animator == null || getWidth() == 0 || paint.getShader() == null) {
            super.dispatchDraw(canvas);
            return;
        }
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        super.dispatchDraw(canvas);
        float band = getWidth() / 3f;
        // With width 300, the band is 100. Progress 0 translates by -100, leaving the band just
        // off the left edge; progress 1 translates by 300, just past the right. CLAMP extends the
        // transparent end colours, so nothing shows outside the band.
        matrix.setTranslate(-band + (getWidth() + band) * progress, 0);
        paint.getShader().setLocalMatrix(matrix);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        canvas.restoreToCount(layer);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stopping also nulls the animator, so a later startShimmer creates a new one.
        stopShimmer();
        super.onDetachedFromWindow();
    }
}
