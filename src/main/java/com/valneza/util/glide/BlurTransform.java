/*
 * Blurs a bitmap for Glide. transform shrinks the source by SAMPLING in each dimension, runs three
 * box-blur passes over its pixel array (each a horizontal then a vertical boxBlur), and copies the
 * result into a pooled or new ARGB_8888 bitmap of the shrunken size. getId puts the radius in the
 * cache key.
 */
package com.valneza.util.glide;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Blurs a bitmap with three box-blur passes (close to a Gaussian). The image is scaled down by 4
 * first, which both speeds the blur up and widens it.
 */
public class BlurTransform extends BitmapTransformation {

    private static final int DEFAULT_RADIUS = 25;
    private static final int SAMPLING = 4;

    private final int radius;

    public BlurTransform(Context context) {
        this(context, DEFAULT_RADIUS);
    }

    public BlurTransform(Context context, int radius) {
        super(context);
        // A radius below 1 becomes 1, so each pass has a window of at least 3 pixels.
        this.radius = Math.max(1, radius);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        int width = Math.max(1, toTransform.getWidth() / SAMPLING);
        int height = Math.max(1, toTransform.getHeight() / SAMPLING);
        Bitmap scaled = Bitmap.createScaledBitmap(toTransform, width, height, true);

        int[] pixels = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        // The radius is split over the three passes, e.g. the default 25 gives 8 per pass, a
        // window of 17.
        int passRadius = Math.max(1, radius / 3);
        int[] buffer = new int[pixels.length];
        // Each pass blurs pixels into buffer along rows, then buffer back into pixels along
        // columns, so pixels holds the result when the loop ends.
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, buffer, width, height, passRadius, true);
            boxBlur(buffer, pixels, width, height, passRadius, false);
        }

        Bitmap result = pool.get(width, height, Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        // createScaledBitmap returns the source itself when the size is unchanged, as for an image
        // 1 pixel wide and high; only a separate copy is recycled.
        if (scaled != toTransform) {
            scaled.recycle();
        }
        return result;
    }

    /**
     * One box-blur pass along rows (horizontal) or columns, from src into dst; edges are clamped.
     */
    private static void boxBlur(int[] src, int[] dst, int width, int height, int r, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int window = r * 2 + 1;
        for (int line = 0; line < lines; line++) {
            // The sums start with the window centred on position 0. Clamping counts pixel 0 again
            // for each position before the start, e.g. r = 1 sums src[0] twice plus src[1].
            int a = 0, red = 0, green = 0, blue = 0;
            for (int i = -r; i <= r; i++) {
                int p = src[index(line, clamp(i, length), width, horizontal)];
                // Alpha uses >>> so the sign bit of a pixel such as 0xFF000000 does not make it
                // negative.
                a += p >>> 24; red += (p >> 16) & 0xff; green += (p >> 8) & 0xff; blue += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                dst[index(line, i, width, horizontal)] =
                        ((a / window) << 24) | ((red / window) << 16) | ((green / window) << 8) | (blue / window);
                // The window slides one step: the pixel at i - r leaves and the one at i + r + 1
                // enters, so each output costs the same work for any r.
                int out = src[index(line, clamp(i - r, length), width, horizontal)];
                int in = src[index(line, clamp(i + r + 1, length), width, horizontal)];
                a += (in >>> 24) - (out >>> 24);
                red += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                green += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                blue += (in & 0xff) - (out & 0xff);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }

    private static int index(int line, int i, int width, boolean horizontal) {
        // Pixels are row-major. For a column pass, line is the column and i the row.
        return horizontal ? line * width + i : i * width + line;
    }

    @Override
    public String getId() {
        return "com.valneza.util.glide.BlurTransform(radius=" + radius + ")";
    }
}
