/*
 * Makes a square WEBP thumbnail of an image file and emits the written target file. The source is
 * decoded, scaled to size by size, and written to the target at quality 80. Both bitmaps are
 * recycled along the way. Failures while writing are logged and reported with onError.
 */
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
import timber.log.Timber;

public class ThumbnailGenerator implements Observable.OnSubscribe {

    private final File source;
    private final File target;
    /**
     * Width and height of the output in pixels; the image is scaled to this square whatever its
     * aspect ratio.
     */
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
     * Uses a 160-pixel square and subscribes on the IO scheduler, so decoding and writing run off
     * the caller's thread.
     */
    public static Observable<File> thumbnail(File source, File target){
        return Observable.create(new ThumbnailGenerator(source, target, 160))
                .subscribeOn(Schedulers.io());
    }

    public void generate(Subscriber<? super File> subscriber) {
        // A null source is not treated as an error: the subscriber gets a single null item and
        // then completes.
        if (source == null) {
            Timber.d("source is null");
            subscriber.onNext(null);
            subscriber.onCompleted();
            return;
        }
        Bitmap original = BitmapFactory.decodeFile(source.getAbsolutePath());
        // Filtering is on for smoother downscaling. Example: a 1200x800 photo becomes 160x160,
        // stretched to fit the square.
        Bitmap thumbnail = Bitmap.createScaledBitmap(original, size, size, true);
        // The original is recycled right after scaling, since only the thumbnail is needed from
        // here on.
        original.recycle();

        try {
            if (!target.exists()) {
                target.createNewFile();
            }
            OutputStream outStream = null;
            try {
                outStream = new BufferedOutputStream(new FileOutputStream(target));
                thumbnail.compress(Bitmap.CompressFormat.WEBP, 80, outStream);
                thumbnail.recycle();
                Timber.d("output=%s", target.getAbsolutePath());
                subscriber.onNext(target);
                subscriber.onCompleted();
            } catch (Exception e) {
                // Passed on to the outer catch, which logs it and ends the subscriber with onError.
                throw e;

            } finally {
                // The stream is closed whether or not compression succeeded; an error while
                // closing also reaches the outer catch.
                if (outStream != null) {
                    outStream.close();
                }
            }

        } catch (Exception e) {
            Timber.e(e, "Failed to make a thumbnail");
            subscriber.onError(e);
        }

    }

}
