package com.valneza.ui.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.valneza.util.ColorUtils;

import java.util.Locale;

/**
 * A letter avatar: the first letter of the name on the user's colour, in a circle or filling the
 * bounds. Shown until a photo loads, and instead of one when there is none.
 */
public class AvatarDrawable extends Drawable {

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect textBounds = new Rect();
    private final RectF rect = new RectF();
    private String letter = "";
    private boolean round = true;

    public AvatarDrawable() {
        backgroundPaint.setStyle(Paint.Style.FILL);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * color is the user's ARGB colour; an alpha of 0 is taken as opaque. round draws a circle,
     * otherwise the colour fills the bounds.
     */
    public void setUserInfo(String name, int color, boolean round) {
        if ((color & 0xff000000) == 0) {
            color |= 0xff000000;
        }
        this.letter = TextUtils.isEmpty(name) ? ""
                : name.substring(0, name.offsetByCodePoints(0, 1)).toUpperCase(Locale.getDefault());
        this.round = round;
        backgroundPaint.setColor(color);
        textPaint.setColor(ColorUtils.getContrastTextColor(color));
        invalidateSelf();
    }

    /**
     * A size by size bitmap of this avatar.
     */
    public Bitmap createBitmap(int size) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, size), Math.max(1, size), Bitmap.Config.ARGB_8888);
        Rect old = new Rect(getBounds());
        setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        draw(new Canvas(bitmap));
        setBounds(old);
        return bitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty()) {
            return;
        }
        rect.set(bounds);
        float size = Math.min(bounds.width(), bounds.height());
        if (round) {
            canvas.drawCircle(rect.centerX(), rect.centerY(), size / 2f, backgroundPaint);
        } else {
            canvas.drawRect(rect, backgroundPaint);
        }
        if (!letter.isEmpty()) {
            textPaint.setTextSize(size * 0.45f);
            textPaint.getTextBounds(letter, 0, letter.length(), textBounds);
            canvas.drawText(letter, rect.centerX(), rect.centerY() + textBounds.height() / 2f, textPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        backgroundPaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        backgroundPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return round ? PixelFormat.TRANSLUCENT : PixelFormat.OPAQUE;
    }
}
