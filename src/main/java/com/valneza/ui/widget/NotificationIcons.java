/*
 * Each factory method builds a new SymbolDrawable; the methods differ only in the opaque ARGB fill
 * colour and the symbol string they pass. SymbolDrawable turns textSize from sp into pixels with
 * the display metrics. It uses that value as the white text size and twice it, rounded, as both
 * intrinsic dimensions. draw fills the largest circle that fits the current bounds and centres the
 * symbol inside it.
 */
package com.valneza.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

/**
 * Icons of the notification list, one per notification group: a coloured circle with a symbol.
 * textSize is the symbol size in sp; the circle is twice as wide.
 */
public class NotificationIcons {

    public static Drawable trendingRankingIcon(Context context, int textSize) {
        // Every call returns a fresh instance, so bounds, alpha or a filter set on one icon never
        // affect another.
        return new SymbolDrawable(context, textSize, 0xffff7043, "\u2191");
    }

    public static Drawable dailyRankingIcon(Context context, int textSize) {
        return new SymbolDrawable(context, textSize, 0xffffa000, "\u2605");
    }

    public static Drawable friendIcon(Context context, int textSize) {
        return new SymbolDrawable(context, textSize, 0xff43a047, "+");
    }

    public static Drawable reviewIcon(Context context, int textSize) {
        return new SymbolDrawable(context, textSize, 0xff1e88e5, "\u270e");
    }

    public static Drawable reportIcon(Context context, int textSize) {
        return new SymbolDrawable(context, textSize, 0xffe53935, "!");
    }

    public static Drawable noticeIcon(Context context, int textSize) {
        return new SymbolDrawable(context, textSize, 0xff546e7a, "i");
    }

    public static Drawable heartIcon(Context context, int textSize) {
        return new SymbolDrawable(context, textSize, 0xffe91e63, "\u2665");
    }

    public static Drawable messageIcon(Context context, int textSize) {
        return new SymbolDrawable(context, textSize, 0xff8e24aa, "\u2709");
    }

    public static Drawable cashIcon(Context context, int textSize) {
        return new SymbolDrawable(context, textSize, 0xff2e7d32, "$");
    }

    public static Drawable payoutIcon(Context context, int textSize) {
        return new SymbolDrawable(context, textSize, 0xff00897b, "\u21e5");
    }

    public static Drawable defaultIcon(Context context, int textSize) {
        return new SymbolDrawable(context, textSize, 0xff795548, "\u2022");
    }

    private static class SymbolDrawable extends Drawable {
        private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String symbol;
        private final int size;

        SymbolDrawable(Context context, int textSize, int color, String symbol) {
            this.symbol = symbol;
            // COMPLEX_UNIT_SP follows the user's font scale. For example, textSize 12 at a scaled
            // density of 2 gives 24 px text and a 48 px icon.
            float textPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize,
                    context.getResources().getDisplayMetrics());
            // The rounded intrinsic size only matters when callers size the drawable from
            // getIntrinsicWidth/Height. draw itself always works from the bounds actually set.
            size = Math.round(textPx * 2);
            circlePaint.setColor(color);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(textPx);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float cx = bounds.exactCenterX();
            float cy = bounds.exactCenterY();
            // For bounds that are not square, the circle fits the shorter side and stays centred.
            canvas.drawCircle(cx, cy, Math.min(bounds.width(), bounds.height()) / 2f, circlePaint);
            // Centre the symbol vertically on its ascent and descent.
            float baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2f;
            // Ascent is negative and descent positive. With ascent -22 and descent 6, the baseline
            // is cy + 8, which puts the glyph's middle on cy.
            canvas.drawText(symbol, cx, baseline, textPaint);
        }

        @Override
        public int getIntrinsicWidth() {
            return size;
        }

        @Override
        public int getIntrinsicHeight() {
            return size;
        }

        @Override
        public void setAlpha(int alpha) {
            circlePaint.setAlpha(alpha);
            textPaint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            circlePaint.setColorFilter(colorFilter);
            // Only the circle takes the filter, so the symbol keeps its white.
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            // Translucent, because the corners outside the circle stay transparent.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
