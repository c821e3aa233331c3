/*
 * Draws a rotating progress arc over a circle drawable, and can cross-fade a second drawable
 * against that circle. Each onDraw paints the drawables and the arc, then calls updateAnimation.
 * That method advances rotation, progress and fade by the wall-clock time since the previous frame
 * and calls invalidate to request the next frame, so the animation keeps itself going while
 * anything is still changing. setProgress only sets start and target values; the interpolation
 * happens frame by frame.
 */
package com.valneza.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.valneza.R;
import com.valneza.util.ScreenUtils;

/**
 * Circular load indicator.
 */
public class RadialProgressView extends View {

    private long lastFrameTime = 0;

    private Drawable currentDrawable;
    private Drawable circleDrawable;

    private float currentAngle = 0;
    private float currentProgress = 0;
    private float targetProgress = 0f;
    private float startProgress = 0;
    private long progressAnimTime = 0;

    private RectF drawableBounds = new RectF();
    private RectF arcBounds = new RectF();

    private float drawableAlpha = 1.0f;
    private boolean progressVisible;
    private boolean hideCurrentDrawable;

    private final float strokeWidth;
    private int progressColor = Color.WHITE;


    /**
     * Shared by every instance and created by the first one, so the stroke width comes from that
     * instance; color and alpha are reset on each draw.
     */
    private static DecelerateInterpolator interpolator = null;
    private static Paint paint = null;

    private boolean running;

    public RadialProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        strokeWidth = ScreenUtils.dpToPx(2f);
        if (interpolator == null) {
            interpolator = new DecelerateInterpolator();
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(strokeWidth);
        }

        running = true;
        lastFrameTime = System.currentTimeMillis();
        circleDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.circle_48dp, context.getTheme());
        currentDrawable = null;
        progressVisible = false;
    }

    private void updateAnimation(boolean progressAnimation) {

        long newTime = System.currentTimeMillis();
        long dt = newTime - lastFrameTime;
        lastFrameTime = newTime;

        if (progressAnimation) {
            if (currentProgress != 1) {
                // Spins at 360 degrees per 3000 ms, one turn every three seconds, until progress
                // is exactly 1.
                currentAngle += 360 * dt / 3000.0f;
                // Progress eases toward the target over 300 ms, only while the target is above the
                // start; e.g. start 0.2, target 0.6, after 150 ms the default
                // DecelerateInterpolator gives 0.75, so progress is 0.2 + 0.4 × 0.75 = 0.5.
                if (targetProgress > startProgress) {
                    progressAnimTime += dt;
                    if (progressAnimTime >= 300) {
                        currentProgress = targetProgress;
                        startProgress = targetProgress;
                        progressAnimTime = 0;
                    } else {
                        currentProgress = startProgress + (targetProgress - startProgress) * interpolator.getInterpolation(progressAnimTime / 300.0f);
                    }
                }

                invalidate();
            }

            if (currentProgress >= 1.0f && currentDrawable != null) {
                // Alpha drops by dt/200, so a full fade takes 200 ms; at zero the drawable is
                // dropped.
                drawableAlpha -= dt / 200.0f;
                if (drawableAlpha <= 0) {
                    drawableAlpha = 0;
                    currentDrawable = null;
                }
                invalidate();
            }
        } else {
            if (currentDrawable != null) {
                drawableAlpha -= dt / 200.0f;
                if (drawableAlpha <= 0) {
                    drawableAlpha = 0;
                    currentDrawable = null;
                }
                invalidate();
            }
        }
    }

    public void setProgressColor(int color) {
        progressColor = color;
    }

    public void setHideCurrentDrawable(boolean value) {
        hideCurrentDrawable = value;
    }

    /**
     * Without animation, current and start both jump to the value; with animation, easing restarts
     * from wherever the arc currently is.
     */
    public void setProgress(float value, boolean animated) {
        if (!animated) {
            currentProgress = value;
            startProgress = value;
        } else {
            startProgress = currentProgress;
        }
        targetProgress = value;
        progressAnimTime = 0;
        invalidate();
    }

    @Override
    public float getAlpha() {
        // Reports the fade level while either drawable exists, and 0 when neither does.
        if (currentDrawable != null || circleDrawable != null) {
            return drawableAlpha;
        }
        return 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (currentDrawable != null) {
            currentDrawable.setAlpha((int) (drawableAlpha * 255));
            currentDrawable.setBounds((int) drawableBounds.left, (int) drawableBounds.top, (int) drawableBounds.right, (int) drawableBounds.bottom);
            currentDrawable.draw(canvas);
        }

        if (!hideCurrentDrawable && circleDrawable != null) {
            if (currentDrawable != null) {
                // The circle fades in as the current drawable fades out, their alphas summing to
                // roughly 255.
                circleDrawable.setAlpha((int) ((1f - drawableAlpha) * 255));
            } else {
                circleDrawable.setAlpha(255);
            }
            circleDrawable.setBounds((int) drawableBounds.left, (int) drawableBounds.top, (int) drawableBounds.right, (int) drawableBounds.bottom);
            circleDrawable.draw(canvas);
        }

        if (running || progressVisible) {
            // setColor also sets the paint's alpha, so setAlpha has to come after it.
            paint.setColor(progressColor);
            if (progressVisible) {
                paint.setAlpha((int) (drawableAlpha * 255));
            } else {
                paint.setAlpha(255);
            }
            // The -90 offset starts the arc at twelve o'clock, and the 4-degree minimum keeps a
            // dot visible at zero progress.
            canvas.drawArc(arcBounds, currentAngle - 90, Math.max(4, 360 * currentProgress), false, paint);

            // Updating after drawing means the next frame shows the new state, and the invalidate
            // calls inside keep the redraw loop running.
            updateAnimation(true);
        } else {
            updateAnimation(false);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        drawableBounds.set(0, 0, w, h);
        // The stroke is centered on the arc path, so insetting by half its width keeps it entirely
        // inside the view.
        float inset = strokeWidth * 0.5f;
        arcBounds.set(inset, inset, w - inset, h - inset);
    }
}
