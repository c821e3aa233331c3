/*
 * Shows the outgoing-call waiting screen and starts the call. onCreate copies the peer user and
 * the collect-call flag from the OutgoingCallActivity host. onViewCreated then fills in the name,
 * age, country and gender icons, a round avatar and a blurred backdrop, starts the ripple
 * animation, and schedules a one-shot 600 ms timer. That timer's tick asks CallService to start
 * either a collect call or an ordinary outgoing call. Hang-up runs only once: it cancels the
 * timer, disconnects the peer connection, tells the service and finishes the activity.
 * onDestroyView cancels the image loads and unbinds the views.
 */
package com.valneza.ui.call;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.TextViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.oldroid.rtc.call.PeerConnectionClient;
import com.valneza.R;
import com.valneza.data.model.realm.Message;
import com.valneza.data.model.realm.User;
import com.valneza.data.model.type.Gender;
import com.valneza.service.call.CallService;
import com.valneza.ui.base.fragment.BaseFragment;
import com.valneza.ui.widget.AvatarDrawable;
import com.valneza.util.DrawableUtils;
import com.valneza.util.RippleAnimator;
import com.valneza.util.SdkVersion;
import com.valneza.util.glide.BlurTransform;
import com.valneza.util.glide.CircleTransform;
import timber.log.Timber;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class CallingFragment extends BaseFragment {
    @BindView(R.id.root) View root;
    @BindViews({R.id.layer1, R.id.layer2, R.id.layer3}) List<View> rippleLayers;
    @BindView(R.id.info_text) TextView infoText;
    @BindView(R.id.progress_text) TextView progressText;
    @BindView(R.id.profile_image) ImageView profileImage;
    @BindView(R.id.card_holder) View cardHolder;

    private Unbinder unbinder;

    private User remoteUser;
    private boolean collectCall;
    /**
     * Pending 600 ms timer; it is nulled on hangup, so placeCall's guard ignores a late tick.
     */
    private Subscription tickSubscription;
    private static long elapsedTicks;
    /**
     * Kept so onDestroyView can cancel both image loads.
     */
    private Target<Bitmap> avatarRequest;
    private Target<Bitmap> backgroundRequest;
    /**
     * Latches the first hangup so later clicks return early.
     */
    private boolean hungUp;

    public static CallingFragment newInstance() {
        return new CallingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.calling_fragment, container, false);
        unbinder = ButterKnife.bind(this, view);
        Timber.d("onCreateView");
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before the view exists, so remoteUser and collectCall are already set when
        // updateCallInfo runs. Any other host makes this cast fail.
        OutgoingCallActivity host = (OutgoingCallActivity)getActivity();
        remoteUser = host.user;
        collectCall = host.collectCall;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The UI is filled in only while the host activity exists and is not finishing; on API 17
        // and up it also must not be destroyed.
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (SdkVersion.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR1) && !getActivity().isDestroyed()) {
                updateCallInfo();
                Timber.d("UI has been setup");
            } else {
                updateCallInfo();
            }
        } else {
            Timber.d("UI is not initailized due to its parent activity");
        }
    }

    private void updateCallInfo() {
        StringBuilder sb = new StringBuilder();
        // Yields e.g. " Ann,  25" for name "Ann" at age 25, or just " Ann" when the age is
        // null.
        sb.append(" ");
        sb.append(remoteUser.getName());
        Integer age = remoteUser.getAge();
        if (age != null) {
            sb.append(",  ");
            sb.append(age);
        }
        // For a collect call, the call prefix is put in front of the existing progress text.
        if (collectCall) {
            progressText.setText(Message.getCallPrefix(getResources(), true) + progressText.getText());
        }
        infoText.setText(sb.toString());
        // The start icon is the country flag and the end icon shows gender: a gender equal to
        // MALE's ordinal gets the male icon, and any other value gets the female one.
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(infoText, DrawableUtils.getCountryIconRes(getContext(), remoteUser.getCountryCode()), 0, remoteUser.getGender() == Gender.MALE.ordinal() ? R.drawable.ic_gender_male_white_24dp : R.drawable.ic_gender_female_white_24dp, 0);

        // This initials avatar, drawn locally, shows at once and doubles as the placeholder and
        // error image for the photo load.
        AvatarDrawable avatarDrawable = new AvatarDrawable();
        avatarDrawable.setUserInfo(remoteUser.getName(), remoteUser.getColor(), true);
        Bitmap bitmap = avatarDrawable.createBitmap(getResources().getDimensionPixelSize(R.dimen.user_dialog_avatar_size));
        profileImage.setImageBitmap(bitmap);

        // Without a photo path, only the initials avatar shows and the card keeps its layout
        // background.
        if (remoteUser.getPhotoPath() != null) {
            String path = "http://cdn.videochat.example/" + remoteUser.getPhotoPath();
            // The same source is loaded twice: circle-cropped into the avatar, and blurred with
            // strength 15 as the card background. Caching the source data lets the second request
            // reuse the downloaded file.
            avatarRequest = Glide.with(this)
                    .load(path)
                    .asBitmap()
                    .format(DecodeFormat.PREFER_ARGB_8888)
                    .placeholder(avatarDrawable)
                    .error(avatarDrawable)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .transform(new Transformation[]{new CircleTransform(getContext())})
                    .into(profileImage);
            backgroundRequest = Glide.with(this)
                    .load(path)
                    .asBitmap()
                    .dontAnimate()
                    .transform(new Transformation[]{new BlurTransform(getContext(), 15)})
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            // The load can finish after unbind has nulled cardHolder.
                            if (cardHolder != null) {
                                cardHolder.setBackground(new BitmapDrawable(getResources(), resource));
                            }
                        }
                    });
        }

        // Each ripple layer's background must be a GradientDrawable or the cast throws. Each is
        // painted white at alpha 50 out of 255.
        RippleAnimator.start(rippleLayers, 1.135f, 1900, -2.0f);
        for (View rippleLayer : rippleLayers) {
            GradientDrawable drawable = (GradientDrawable)rippleLayer.getBackground();
            drawable.setColor(Color.WHITE);
            rippleLayer.getBackground().setAlpha(50);
        }

        // Emits once after 600 ms and is delivered on the main thread, where placeCall uses the
        // context.
        tickSubscription = Observable.timer(600L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> placeCall(tick));
    }

    private void placeCall(Long tick) {
        // Acts only while the timer is still live and a peer is known; hangup unsubscribes and
        // nulls tickSubscription.
        if (tickSubscription != null && !tickSubscription.isUnsubscribed() && remoteUser != null) {
            if (collectCall) {
                Answers.getInstance().logCustom(new CustomEvent("Collect Call"));
                // A collect call passes only the peer id, while an ordinary call also passes the
                // peer's call rate.
                CallService.startCollectCall(getContext(), remoteUser.getId());
            } else {
                Answers.getInstance().logCustom(new CustomEvent("Outgoing Call"));
                CallService.startOutgoingCall(getContext(), remoteUser.getId(), remoteUser.getCallRate());
            }
        }
    }

    public void showConnecting() {
        // Overwrites the progress text, including any collect-call prefix, and turns the
        // background black.
        progressText.setText(getString(R.string.connecting_to_peer, remoteUser.getName()));
        root.setBackgroundColor(Color.BLACK);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the targets stops pending loads from delivering into views that are about to be
        // unbound.
        if (avatarRequest != null) {
            Glide.clear(avatarRequest);
        }
        if (backgroundRequest != null) {
            Glide.clear(backgroundRequest);
        }
        unbinder.unbind();
        Timber.d("onDestroyView");
    }

    @OnClick(R.id.hangup)
    void onHangup() {
        if (hungUp) return;
        hungUp = true;
        // The timer is cancelled before disconnecting, so the call cannot start after hangup.
        if (tickSubscription != null) {
            tickSubscription.unsubscribe();
            tickSubscription = null;
        }
        Timber.d("onHangup");
        PeerConnectionClient.getInstance().disconnect();
        // After the peer connection drops, the service is told to hang up and the screen closes.
        CallService.hangup(getContext(), 0);
        getActivity().finish();
    }
}
