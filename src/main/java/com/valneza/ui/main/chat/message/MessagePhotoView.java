/*
 * Shows a photo message inside a chat bubble and chooses where to load the image from, based on
 * the message state. Messages with status 0 or -1 load straight from the URI in their content.
 * Others use a downloaded file whose path is stored on the message; if there is none, Glide
 * downloads the file, displays it and records its path through a Realm transaction. Views are
 * recycled, so each bind cancels the download started by the previous bind. The progress ring
 * follows these states.
 */
package com.valneza.ui.main.chat.message;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.signature.StringSignature;
import com.valneza.R;
import com.valneza.data.model.realm.Message;
import com.valneza.data.model.realm.User;
import com.valneza.ui.widget.RadialProgressView;
import com.valneza.util.AvatarLoader;
import com.valneza.util.RealmTransactions;

import io.realm.Realm;
import timber.log.Timber;

import java.io.File;
import java.util.Arrays;

public class MessagePhotoView extends BaseMessageView {

    @BindView(R.id.message_image)
    public ImageView messageImage;

    @BindView(R.id.progress)
    public RadialProgressView progressBar;

    /**
     * Uuid of the message currently bound.
     */
    public String uuid;

    /**
     * Download started by the last bind, if any; it is cleared so a recycled view does not receive
     * an older photo.
     */
    Target<File> pendingTarget;

    public MessagePhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // ButterKnife fills messageImage and progressBar here, so they are null until inflation
        // finishes.
        ButterKnife.bind(this);
    }

    @Override
    public void setBubbleStyle(int avatarSize, int arrowWidth, int paddingSide, int paddingTop, int maxWidth, ColorFilter bubbleFilter) {
        super.setBubbleStyle(avatarSize, arrowWidth, paddingSide, paddingTop, maxWidth, bubbleFilter);
    }

    @Override
    public void bind(final Message message, User currentUser, User chatUser, boolean outgoing, boolean isFirstInSeries) {
        this.uuid = message.getUuid();
        // The background is set before the base bind and the padding after it, so the padding
        // written here is the one that stays.
        setBubbleBackground(bubbleView, outgoing, isFirstInSeries);
        super.bind(message, currentUser, chatUser, outgoing, isFirstInSeries);
        if (outgoing) {
            // 3 px on every side, plus extraPadding when first in series, on the left for outgoing
            // and on the right otherwise; extraPadding 10 gives 13 on that side.
            bubbleView.setPadding(isFirstInSeries ? extraPadding + 3 : 3, 3, 3, 3);
        } else {
            bubbleView.setPadding(3, 3, isFirstInSeries ? extraPadding + 3 : 3, 3);
        }
        // Status 0 shows an empty ring without animation; any other status hides it until a
        // download starts.
        if (message.getStatus() == 0) {
            progressBar.setVisibility(VISIBLE);
            progressBar.setProgress(0.0F, false);
        } else {
            progressBar.setVisibility(GONE);
        }
        // Clearing the earlier request stops its callbacks from overwriting this bind's image.
        if (pendingTarget != null) {
            Glide.clear(pendingTarget);
            pendingTarget = null;
        }
        // createdAt is the cache signature and disk caching is off, so each of these loads reads
        // the source again.
        if (message.getStatus() == 0 || message.getStatus() == -1) {
            Glide.with(getContext()).load(Uri.parse(message.getContent()))
                    .signature(new StringSignature(String.valueOf(message.getCreatedAt())))
                    .error(R.drawable.photo_message_error)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(messageImage);
        } else if (message.getLocalPath() != null && message.getLocalPath().length > 0 && new File(new String(message.getLocalPath())).exists()) {
            // Reached only when localPath holds bytes and that file still exists; the decoded
            // result may be disk cached.
            Glide.with(getContext())
                    .load(new File(new String(message.getLocalPath())))
                    .error(R.drawable.photo_message_error)
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(messageImage);
        } else {
            // Copied locally so the callbacks log this bind's uuid even after the view is rebound.
            final String uuid = this.uuid;
            // Download the photo file and remember where it was stored
            pendingTarget = Glide.with(getContext())
                    .load(AvatarLoader.getPhotoUrl(getContext(), message.getContent()))
                    .downloadOnly(new SimpleTarget<File>() {
                        @Override
                        public void onLoadStarted(Drawable placeholder) {
                            super.onLoadStarted(placeholder);
                            progressBar.setVisibility(VISIBLE);
                            // Resets the ring to 0 with animation when the download begins.
                            progressBar.setProgress(0.0F, true);
                            Timber.d("onLoadStarted uuid=%s", uuid);
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            super.onLoadFailed(e, errorDrawable);
                            Timber.d("onLoadFailed uuid=%s", uuid);
                            // On failure the error image replaces the photo and the ring is
                            // hidden.
                            messageImage.setImageResource(R.drawable.photo_message_error);
                            progressBar.setVisibility(GONE);
                        }

                        @Override
                        public void onResourceReady(File resource, GlideAnimation<? super File> transition) {
                            Timber.d("onResourceReady uuid=%s resource=%s", uuid, resource);
                            // The downloaded file is displayed through a second Glide load.
                            Glide.with(getContext())
                                    .load(resource)
                                    .into(messageImage);
                            // Writes the path only when none is stored or the stored bytes differ,
                            // which skips a Realm transaction when the file is fetched again.
                            if (message.getLocalPath() == null ||
                                    !Arrays.equals(message.getLocalPath(), resource.getAbsolutePath().getBytes())) {
                                RealmTransactions.execute(realm -> {
                                    saveLocalPath(message, resource, realm);
                                });
                            }
                            progressBar.setVisibility(GONE);
                        }

                        private void saveLocalPath(Message message, File resource, Realm realm) {
                            // Stored as getBytes output in the platform default charset, the same
                            // charset new String uses when the local-file branch reads it back.
                            message.setLocalPath(resource.getAbsolutePath().getBytes());
                        }
                    });
        }
    }
}
