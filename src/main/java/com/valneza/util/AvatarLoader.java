package com.valneza.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.StringSignature;
import com.valneza.R;
import com.valneza.ui.widget.AvatarDrawable;
import com.valneza.ui.widget.AvatarPlaceholderDrawable;
import com.valneza.util.glide.CircleTransform;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Binds a user's avatar and profile texts. Photos are files on the image host
 * (R.string.photo_base_url) named by the user's photo path.
 */
public final class AvatarLoader {

    private AvatarLoader() {
    }

    /** The full URL of a photo path the server gave. */
    public static String getPhotoUrl(Context context, String photoPath) {
        return context.getString(R.string.photo_base_url) + photoPath;
    }

    /**
     * The photo through transform, with the letter avatar of name and color while it loads, when
     * it fails, and instead of it when photo is empty.
     */
    public static void load(ImageView imageView, String name, int color, String photo, Transformation<Bitmap> transform) {
        AvatarDrawable avatar = new AvatarDrawable();
        avatar.setUserInfo(name, color, transform instanceof CircleTransform);
        if (TextUtils.isEmpty(photo)) {
            Glide.clear(imageView);
            imageView.setImageDrawable(avatar);
            return;
        }
        Context context = imageView.getContext();
        Glide.with(context)
                .load(getPhotoUrl(context, photo))
                .asBitmap()
                .transform(transform)
                .placeholder(avatar)
                .error(avatar)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(imageView);
    }

    /**
     * The photo cropped to a circle over the neutral placeholder. userId keys the cached image, so
     * a new photo of the same path for another user is not mixed up.
     */
    public static void loadAvatar(ImageView imageView, long userId, String photoPath) {
        Context context = imageView.getContext();
        AvatarPlaceholderDrawable placeholder = new AvatarPlaceholderDrawable(context);
        if (TextUtils.isEmpty(photoPath)) {
            Glide.clear(imageView);
            imageView.setImageDrawable(placeholder);
            return;
        }
        Glide.with(context)
                .load(getPhotoUrl(context, photoPath))
                .asBitmap()
                .transform(new CircleTransform(context))
                .signature(new StringSignature(String.valueOf(userId)))
                .placeholder(placeholder)
                .error(placeholder)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(imageView);
    }

    /**
     * The status message, stored as the index of its option, in words; hidden when it has none.
     */
    public static void setStatusMessage(TextView textView, String statusIndex) {
        setText(textView, TextUtils.isEmpty(statusIndex) ? null : TextFormatter.format(textView.getContext(), statusIndex));
    }

    /** The text, or the view hidden when the text is empty. */
    public static void setText(TextView textView, String text) {
        if (TextUtils.isEmpty(text)) {
            textView.setText(null);
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        }
    }

    /** e.g. "4.5 (12 reviews)"; "No reviews yet" when there are none. */
    public static void bindReviews(TextView textView, int reviewCount, float reviewScore) {
        if (reviewCount <= 0) {
            textView.setText(R.string.reviews_none);
            return;
        }
        textView.setText(textView.getResources().getQuantityString(R.plurals.reviews_score, reviewCount,
                String.format(Locale.getDefault(), "%.1f", reviewScore),
                NumberFormat.getInstance().format(reviewCount)));
    }

    /** The hearts a minute the callee charges, e.g. "10 hearts / min". */
    public static void bindRate(TextView textView, int rate) {
        textView.setText(textView.getContext().getString(R.string.call_rate_format, rate));
    }
}
