/*
 * Draws a neutral avatar into whatever bounds it gets: the largest circle that fits, a head circle
 * above the centre, and a shoulder oval clipped to that circle. Every measure is a fraction of the
 * radius r, so the figure scales with the bounds. Both colours are read from resources once, in
 * the constructor.
 */
package com.valneza.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.valneza.R;

/**
 * The avatar before a photo is chosen: a neutral circle with a person's outline.
 */
public class AvatarPlaceholderDrawable extends Drawable {

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint figurePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF body = new RectF();

    public AvatarPlaceholderDrawable(Context context) {
        backgroundPaint.setColor(ContextCompat.getColor(context, R.color.avatar_placeholder_background));
        figurePaint.setColor(ContextCompat.getColor(context, R.color.avatar_placeholder_figure));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Empty bounds draw nothing.
        if (bounds.isEmpty()) {
            return;
        }
        // The circle fits the shorter side. For 100x80 bounds, size is 80 and r is 40, so the head
        // sits at cy - 8.8 with radius 10.4.
        float size = Math.min(bounds.width(), bounds.height());
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        float r = size / 2f;
        canvas.drawCircle(cx, cy, r, backgroundPaint);
        // head
        canvas.drawCircle(cx, cy - r * 0.22f, r * 0.26f, figurePaint);
        // shoulders, cut off by the circle's lower edge
        canvas.save();
        Path clip = new Path();
        clip.addCircle(cx, cy, r, Path.Direction.CW);
        canvas.clipPath(clip);
        // The oval reaches cy + 1.1r, below the circle's bottom edge at cy + r (cy + 44 against cy
        // + 40 when r is 40). The clip set above trims it along the circle's curve.
        body.set(cx - r * 0.5f, cy + r * 0.12f, cx + r * 0.5f, cy + r * 1.1f);
        canvas.drawOval(body, figurePaint);
        // Restoring removes the circular clip, so later drawing on the same canvas is not clipped.
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        backgroundPaint.setAlpha(alpha);
        figurePaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        backgroundPaint.setColorFilter(colorFilter);
        figurePaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent, because everything outside the circle is left transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
