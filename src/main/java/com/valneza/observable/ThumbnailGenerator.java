package com.valneza.observable;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

/**
 * Writes a square WEBP thumbnail of the source image to target, scaled to size by size pixels.
 */
public class ThumbnailGenerator implements Observable.OnSubscribe {

    private final File source;
    private final File target;
    private final int size;

    @Override
    public void call(Object o) {
        generate((Subscriber) o);
    }

    public ThumbnailGenerator(File source, File target, int size) {
        this.source = source;
        this.target = target;
        this.size = size;
    }

    /**
     * Thumbnails are 160 by 160 pixels.
     */
    public static Observable<File> thumbnail(File source, File target){
        return Observable.create(new ThumbnailGenerator(source, target, 160))
                .b(Schedulers.io());
    }

    /**
     * A null source is not an error: the subscriber gets a null file instead.
     */
    public void generate(Subscriber<? super File> subscriber) {
        if (source == null) {
            d.a.a_2.a("source is null");
            subscriber.onNext(null);
            subscriber.B_();
            return;
        }
        Bitmap original = BitmapFactory.decodeFile(source.getAbsolutePath());
        // Aspect ratio is not kept; a 1600 by 900 image becomes 160 by 160. Filtering is on.
        Bitmap thumbnail = Bitmap.createScaledBitmap(original, size, size, true);
        // The original is recycled once the scaled copy exists and must not be used after this.
        original.recycle();

        try {
            if (!target.exists()) {
                target.createNewFile();
            }
            OutputStream outStream = null;
            try {
                outStream = new BufferedOutputStream(new FileOutputStream(target));
                // Quality is 80 out of 100.
                thumbnail.compress(Bitmap.CompressFormat.WEBP, 80, outStream);
                thumbnail.recycle();
                d.a.a_2.a("output=%s", target.getAbsolutePath());
                subscriber.onNext(target);
                subscriber.B_();
            } catch (Exception e) {

            } finally {
                if (outStream != null) {
                    outStream.close();
                }
            }

        } catch (Exception e) {
            d.a.a_2.a(e, "Failed to make a thumbnail");
            subscriber.onError(e);
        }

    }

}
