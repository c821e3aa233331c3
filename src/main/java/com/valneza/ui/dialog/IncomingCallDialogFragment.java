/*
 * Shows an incoming call as a dialog that the user can't cancel. It ends in one of four ways: the
 * user accepts, the user hangs up, a 20-second timer runs out, or a sticky CallEndedEvent with the
 * same call id arrives over EventBus. The call is rebuilt from protobuf bytes in the arguments,
 * and the caller's name, age, country and gender fill the header. The photo is loaded twice, once
 * circle-cropped as the avatar and once blurred as the dialog background. Each ending sets
 * responded, and accept, hang-up and remote end also cancel the timer so a late tick does nothing.
 * The CallListener must be set through setListener before any ending, or it is never told.
 */
package com.valneza.ui.dialog;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.widget.TextViewCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.oldroid.rtc.call.event.CallEndedEvent;
import com.valneza.R;
import com.valneza.data.model.type.Gender;
import com.valneza.proto.api.call.model.CallProto.CallCallbacks;
import com.valneza.proto.api.call.model.CallProto.RoomParameters;
import com.valneza.backend.proto.ranking.messages.RankingData.CallInfo;
import com.valneza.ui.base.dialog.BaseFragment;
import com.valneza.ui.widget.AvatarDrawable;
import com.valneza.util.AvatarLoader;
import com.valneza.util.AgeCalculator;
import com.valneza.util.DialogUtils;
import com.valneza.util.DrawableUtils;
import com.valneza.util.RippleAnimator;
import com.valneza.util.glide.BlurTransform;
import com.valneza.util.glide.CircleTransform;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class IncomingCallDialogFragment extends BaseFragment {

    /**
     * Set in onCreate from the arguments and compared with CallEndedEvent.callId to pick out this
     * call's end events.
     */
    private String callId;
    private RoomParameters roomParams;
    /**
     * Becomes true on the first ending; onAccept and onHangup return early once it is set, so a
     * second tap does nothing.
     */
    private boolean responded;
    /**
     * Kept only in this field, not in the arguments, so a recreated fragment has no listener until
     * setListener is called again.
     */
    private CallListener listener;
    /**
     * Holds the 20-second timer; accept, hang-up and remote end unsubscribe it and set it to null,
     * which is what onTimeout checks.
     */
    private Subscription timeoutSubscription;
    private Unbinder unbinder;

    @BindView(R.id.info_text)
    TextView infoText;

    @BindView(R.id.progress_text)
    TextView progressText;

    @BindView(R.id.profile_image)
    ImageView profileImage;

    @BindView(R.id.accept)
    ImageButton acceptButton;

    @BindView(R.id.hangup)
    ImageButton hangupButton;

    /**
     * Ordered layer1, layer2, layer3; each background must be a GradientDrawable because
     * onViewCreated casts it.
     */
    @BindViews({R.id.layer1, R.id.layer2, R.id.layer3})
    List<View> rippleLayers;


    public interface CallListener {
        void onCallAccepted(RoomParameters roomParams);
        void onCallRejected();
        void onCallMissed();
    }


    /**
     * Packs the call into the arguments, with the room parameters serialized to bytes so onCreate
     * can parse them back. setCancelable(false) stops back presses and outside taps from closing
     * the dialog.
     */
    public static IncomingCallDialogFragment newInstance(CallCallbacks callbacks) {
        IncomingCallDialogFragment fragment = new IncomingCallDialogFragment();
        Bundle args = new Bundle();
        args.putString("call.id", callbacks.id);
        args.putLong("chat.id", callbacks.chatId);
        args.putByteArray("room.params", RoomParameters.toByteArray(callbacks.callInfo));
        fragment.setArguments(args);
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.incoming_call_dialog_fragment,
                parent, false);
        unbinder = ButterKnife.bind(this, view);
        // Registered with the view and unregistered in onDestroyView, so events reach the fragment
        // only while its view exists. The sticky subscription also delivers a CallEndedEvent
        // posted before this point.
        EventBus.getDefault().register(this);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Parsed here, before any view exists, because onViewCreated reads roomParams.caller.
            roomParams = RoomParameters.parseFrom(getArguments().getByteArray("room.params"));
            callId = getArguments().getString("call.id");
        } catch (InvalidProtocolBufferNanoException e) {
            dismiss();
        }
    }

    public void setListener(CallListener listener) {
        this.listener = listener;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final CallInfo user = roomParams.caller;
        String name = user.name;
        int age = AgeCalculator.calculateAgeFromString(user.birthDate);
        // Only the MALE ordinal gets the male icon; any other gender value shows the female icon.
        int genderRes = user.gender ==
                Gender.MALE.ordinal() ? R.drawable.ic_gender_male_white_24dp :
                        R.drawable.ic_gender_female_white_24dp;
        // For a caller named Ana aged 25 this gives " Ana,  25", with a leading space and two
        // spaces before the age.
        infoText.setText(" " + name + ",  " + age);
        // Puts the country icon at the start and the gender icon at the end, with nothing above or
        // below.
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(infoText,
                DrawableUtils.getCountryIconRes(getContext(), user.countryCode), 0, genderRes, 0);

        // The initials avatar shows at once and stays if the photo path is empty or the load
        // fails.
        AvatarDrawable avatar = new AvatarDrawable();
        avatar.setUserInfo(user.name, user.color, true);
        profileImage.setImageDrawable(avatar);

        if (!TextUtils.isEmpty(user.photoPath)) {
            Glide.with(this)
                    .load(AvatarLoader.getPhotoUrl(getContext(), user.photoPath))
                    .asBitmap()
                    .transform(new Transformation[]{new CircleTransform(getContext())})
                    .placeholder(avatar)
                    .error(avatar)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(profileImage);

            // A second load of the same URL, blurred with BlurTransform(15). SOURCE disk caching
            // stores the downloaded original, so both requests can share it.
            Glide.with(this)
                    .load(AvatarLoader.getPhotoUrl(getContext(), user.photoPath))
                    .asBitmap()
                    .transform(new Transformation[]{new BlurTransform(getContext(), 15)})
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            View view = getView();
                            // The bitmap may arrive after the view is gone, when getView returns
                            // null.
                            if (view != null) {
                                view.setBackground(new BitmapDrawable(getResources(), resource));
                            }
                        }});
        }

        RippleAnimator.start(rippleLayers, 1.135f, 1900, 2.0f);

        // Tints every ripple layer white at alpha 50 of 255, about 20% opacity.
        for (View v : rippleLayers) {
            ((GradientDrawable)v.getBackground()).setColor(Color.WHITE);
            v.getBackground().setAlpha(50);
        }

        // Gives up on the call if it isn't answered within 20 seconds
        timeoutSubscription = Observable.timer(20L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(l -> onTimeout(l));
    }

    private void onTimeout(Long l) {
        // Accept, hangup and a remote end unsubscribe first, so a tick that races them does nothing.
        // With no listener, the timeout leaves the dialog open.
        if (timeoutSubscription != null && !timeoutSubscription.isUnsubscribed()) {
            if (listener != null) {
                responded = true;
                listener.onCallMissed();
                DialogUtils.dismiss(this);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        unbinder.unbind();
    }

    @Subscribe(sticky = true)
    public void onCallEnded(CallEndedEvent event) {
        // The sticky event is removed before the id check, so one belonging to a different call is
        // cleared as well.
        EventBus.getDefault().removeStickyEvent(event);
        if (event.callId.equals(callId)) {
            // Runs the ending on the UI thread, since the event may be posted from another thread.
            getActivity().runOnUiThread(() -> onRemoteEnded());
        }
    }

    /**
     * Ends the dialog the same way as the other paths, but the listener is not told here.
     */
    private void onRemoteEnded() {
        responded = true;
        if (timeoutSubscription != null) {
            timeoutSubscription.unsubscribe();
            timeoutSubscription = null;
        }
        dismiss();
    }

    @OnClick(R.id.accept)
    void onAccept() {
        if (responded) {
            return;
        }

        responded = true;
        // Hides both buttons and shows the connecting text. Unlike onHangup, this does not
        // dismiss, so the dialog stays open.
        acceptButton.setVisibility(View.GONE);
        hangupButton.setVisibility(View.GONE);
        progressText.setText(R.string.connecting);
        // Cancels the timer so a late tick cannot report a missed call after the call was
        // accepted.
        if (timeoutSubscription != null) {
            timeoutSubscription.unsubscribe();
            timeoutSubscription = null;
        }
        if (listener != null) {
            listener.onCallAccepted(roomParams);
        }
    }

    @OnClick(R.id.hangup)
    void onHangup() {
        if (responded) {
            return;
        }

        responded = true;
        acceptButton.setVisibility(View.GONE);
        hangupButton.setVisibility(View.GONE);
        if (timeoutSubscription != null) {
            timeoutSubscription.unsubscribe();
            timeoutSubscription = null;
        }
        // The listener is told before dismiss, while the fragment is still attached.
        if (listener != null) {
            listener.onCallRejected();
        }
        dismiss();
    }
}
