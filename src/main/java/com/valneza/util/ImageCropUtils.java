package com.valneza.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;

import com.valneza.R;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;

/**
 * A profile photo from the camera or the gallery, cropped square with UCrop. Files live in the
 * cache's "photos" folder; the camera writes through the app's FileProvider.
 */
public final class ImageCropUtils {

    /** onActivityResult code of a camera capture. */
    public static final int REQUEST_TAKE_PHOTO = 815;
    /** onActivityResult code of a gallery pick. */
    public static final int REQUEST_PICK_IMAGE = 1583;

    private static final int MAX_SIZE = 1080;

    private ImageCropUtils() {
    }

    /** A new file for a crop result. */
    public static File createTempFile(Context context) {
        return newFile(context, "crop_", ".jpg");
    }

    /** A new file for a photo's thumbnail. */
    public static File createThumbFile(Context context) {
        return newFile(context, "thumb_", ".webp");
    }

    /** Crops in the app's accent colours. */
    public static void startCrop(Activity activity, Uri source, Uri destination) {
        startCrop(activity, source, destination,
                ContextCompat.getColor(activity, R.color.primaryAccent),
                ContextCompat.getColor(activity, R.color.primaryAccentDark));
    }

    /**
     * Opens the crop screen; the result comes back under UCrop.REQUEST_CROP.
     */
    public static void startCrop(Activity activity, Uri source, Uri destination, int color, int toolbarColor) {
        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setCompressionQuality(90);
        options.setToolbarColor(toolbarColor);
        options.setStatusBarColor(toolbarColor);
        options.setActiveWidgetColor(color);
        UCrop.of(source, destination)
                .withAspectRatio(1, 1)
                .withMaxResultSize(MAX_SIZE, MAX_SIZE)
                .withOptions(options)
                .start(activity);
    }

    /**
     * Opens the camera on a new file and returns the file, which holds the photo once the result
     * comes back OK under REQUEST_TAKE_PHOTO; null when there is no camera app.
     */
    public static File takePhoto(Activity activity) {
        File file = newFile(activity, "photo_", ".jpg");
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivityForResult(intent, REQUEST_TAKE_PHOTO);
        } catch (ActivityNotFoundException e) {
            file.delete();
            ToastUtils.show(activity, R.string.error_no_camera);
            return null;
        }
        return file;
    }

    /** Opens the gallery; the picked image's Uri comes back under REQUEST_PICK_IMAGE. */
    public static void pickFromGallery(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.set_profile_picture)),
                    REQUEST_PICK_IMAGE);
        } catch (ActivityNotFoundException e) {
            ToastUtils.show(activity, R.string.error_no_gallery);
        }
    }

    private static File newFile(Context context, String prefix, String suffix) {
        File dir = new File(context.getCacheDir(), "photos");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IllegalStateException("Cannot create " + dir);
        }
        try {
            return File.createTempFile(prefix, suffix, dir);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot create a file in " + dir, e);
        }
    }
}
