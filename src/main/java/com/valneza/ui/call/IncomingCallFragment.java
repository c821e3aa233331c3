/*
 * Runs the ringing UI for an incoming call and decides whether the call is answered or denied.
 * onCreate copies the caller, collect-call flag and call id from the hosting IncomingCallActivity.
 * setupViews then fills in the caller's details, loads a round avatar and a blurred card
 * background, starts the ripple animation, and arms a 35-second timeout. callState starts at
 * ringing and moves to connecting on answer, or to finished on deny, timeout or a host call to
 * setCallState. denyCall and answerCall act only from ringing, so each call is answered or denied
 * at most once. Accept first passes through IncomingCallPermissions.
 */
package com.valneza.ui.call;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.TextViewCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.valneza.R;
import com.valneza.data.model.type.Gender;
import com.valneza.data.model.realm.CallHistory;
import com.valneza.data.model.realm.Message;
import com.valneza.data.model.realm.User;
import com.valneza.service.call.CallService;
import com.valneza.ui.base.fragment.BaseFragment;
import com.valneza.ui.widget.AvatarDrawable;
import com.valneza.ui.widget.ShimmerFrameLayout;
import com.valneza.util.AvatarLoader;
import com.valneza.util.DialogUtils;
import com.valneza.util.DrawableUtils;
import com.valneza.util.RealmTransactions;
import com.valneza.util.RippleAnimator;
import com.valneza.util.SdkVersion;
import com.valneza.util.glide.BlurTransform;
import com.valneza.util.glide.CircleTransform;

import timber.log.Timber;

import io.realm.Realm;

import java.util.List;
import java.util.concurrent.TimeUnit;

import permissions.dispatcher.PermissionRequest;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.Subscription;

public class IncomingCallFragment extends BaseFragment {

  /**
   * Only CALL_RINGING lets denyCall and answerCall act; the host sets the other two through
   * setCallState.
   */
  private static final int CALL_RINGING = 0;
  static final int CALL_CONNECTING = 1;
  static final int CALL_FINISHED = -1;

  private User user;
  private String callId;

  @BindView(R.id.profile_image) ImageView profileImage;
  @BindView(R.id.info_text) TextView infoText;
  @BindView(R.id.collect_call_holder) View collectCallHolder;
  @BindView(R.id.rate_text) TextView rateText;
  @BindView(R.id.reviews_text) TextView reviewsText;
  @BindView(R.id.progress_text) TextView progressText;
  @BindView(R.id.call_card_holder) LinearLayout callCardHolder;
  @BindView(R.id.incoming_call_controls) View incomingCallControls;
  @BindView(R.id.btn_call_reject) ImageButton rejectButton;
  @BindView(R.id.btn_call_accept) ImageButton acceptButton;
  @BindView(R.id.shimmer) ShimmerFrameLayout shimmer;

  @BindViews({ R.id.layer1, R.id.layer2, R.id.layer3 }) List<View> rippleLayers;

  /**
   * Set to null once the timer is cancelled, so cancelling twice does nothing.
   */
  private Subscription timeoutSubscription;
  private boolean collectCall;
  private Unbinder unbinder;

  private int callState = CALL_RINGING;
  /**
   * Both targets are kept so onDestroyView can cancel their loads.
   */
  private Target<Bitmap> profileRequest;
  private Target<Bitmap> cardRequest;

  public static IncomingCallFragment newInstance() {
    return new IncomingCallFragment();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Timber.d("onCreate");
    // These casts throw ClassCastException under any host other than IncomingCallActivity, which
    // must set these fields before adding this fragment.
    user = ((BaseCallActivity) getActivity()).user;
    collectCall = ((IncomingCallActivity) getActivity()).collectCall;
    callId = ((IncomingCallActivity) getActivity()).callId;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Timber.d("onCreateView");
    View view = inflater.inflate(R.layout.incoming_call_fragment, container, false);
    unbinder = ButterKnife.bind(this, view);
    return view;
  }

  @Override
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    Timber.d("onViewCreated");
    // Views are left empty when the host is gone or already finishing, as happens when it closes
    // at once in onCreate.
    if (getActivity() == null || getActivity().isFinishing()) {
      Timber.d("UI is not initailized due to its parent activity");
      return;
    }

    // Either branch runs setupViews; only the log line differs.
    if (SdkVersion.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR1) && !getActivity().isDestroyed()) {
      setupViews();
      Timber.d("UI has been setup");
    } else {
      setupViews();
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    Timber.d("onStart");
    // The shimmer runs only between onStart and onStop.
    shimmer.startShimmer();
  }

  @Override
  public void onStop() {
    super.onStop();
    Timber.d("onStop");
    shimmer.stopShimmer();
  }

  private void setupViews() {
    String name = user.getName();
    String age = String.valueOf(user.getAge());
    // A name N with age 27 gives " N,  27".
    infoText.setText(" " + name + ",  " + age);

    // The prefix depends on the collect-call flag. Next, the country icon goes at the start and
    // the gender icon at the end; any gender value other than MALE's ordinal shows the female
    // icon.
    progressText.setText(Message.getCallPrefix(getResources(), collectCall) + getString(R.string.incoming_call));

    //set compound drawable for gender

    TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(infoText,
        DrawableUtils.getCountryIconRes(getContext(), user.getCountryCode()), 0,
        user.getGender() == Gender.MALE.ordinal()
            ? R.drawable.ic_gender_male_white_24dp : R.drawable.ic_gender_female_white_24dp, 0);

    // The reviews and rate row appears only for collect calls; otherwise the holder keeps its
    // layout visibility.
    if (collectCall) {
      AvatarLoader.bindReviews(reviewsText, user.getReviewCount(), user.getReviewScore());
      AvatarLoader.bindRate(rateText, user.getCallRate());
      collectCallHolder.setVisibility(View.VISIBLE);
    }

    // add default avatar
    AvatarDrawable avatarDrawable = new AvatarDrawable();
    // The generated avatar shows at once and also serves as Glide's placeholder and error image.
    avatarDrawable.setUserInfo(user.getName(), user.getColor(), true);
    profileImage.setImageDrawable(avatarDrawable);

    // With an empty or null photo path, the screen keeps the generated avatar and no card
    // background.
    if (!TextUtils.isEmpty(user.getPhotoPath())) {
      // The avatar loads as an ARGB_8888 bitmap, cropped to a circle, with the source kept in the
      // disk cache.
      profileRequest = Glide.with(this)
          .load("http://cdn.app.example/" + user.getPhotoPath() + "&t=0")
          .asBitmap()
          .format(DecodeFormat.PREFER_ARGB_8888)
          .placeholder(avatarDrawable)
          .error(avatarDrawable)
          .diskCacheStrategy(DiskCacheStrategy.SOURCE)
          .transform(new CircleTransform(getContext()))
          .into(profileImage);

      // A second, blurred load of the same photo becomes the card background once it is ready,
      // with no fade animation.
      cardRequest = Glide.with(this)
          .load("http://cdn.app.example/" + user.getPhotoPath())
          .asBitmap()
          .dontAnimate()
          .transform(new BlurTransform(getContext(), 15))
          .diskCacheStrategy(DiskCacheStrategy.SOURCE)
          .into(new SimpleTarget<Bitmap>() {
            @Override public void onResourceReady(Bitmap resource,
                GlideAnimation<? super Bitmap> glideAnimation) {
              callCardHolder.setBackground(new BitmapDrawable(getResources(), resource));
            }
          });
    }

    RippleAnimator.start(rippleLayers, 1.135f, 1900, -2.0f);
    // Each ripple layer's background must be a GradientDrawable, or the cast throws. Each one is
    // tinted white at alpha 50 of 255.
    for (View view : rippleLayers) {
      GradientDrawable drawable = (GradientDrawable) view.getBackground();
      drawable.setColor(Color.WHITE);
      view.getBackground().setAlpha(50);
    }

    // close the incoming call screen if it is not answered in time
    timeoutSubscription =
        Observable.timer(35L, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(timeout -> onTimeout(timeout), e -> ignoreError(e));
  }

  /**
   * The call is disconnected before its stored parameters are removed and it is dropped, and then
   * the host closes.
   */
  private void onTimeout(Long timeout) {
    CallService.disconnectCall(getContext(), callId, System.currentTimeMillis(), collectCall);
    // No longer ringing, so the host's onDestroy does not deny the call a second time.
    callState = CALL_FINISHED;

    CallService.removeIncomingParams(callId);
    CallService.dropCall(getContext(), callId);
    getActivity().finish();
  }

  /**
   * The message with uuid equal to callId gets content "-1", and its history entry gets the
   * missed-call text. If the message is missing, nothing changes. If the history entry is missing,
   * only the message changes.
   */
  private void markCallMissed(Realm realm) {
    // It changes managed Realm objects, so it must run inside a write transaction.
    Message message =
        realm.where(Message.class).equalTo("uuid", callId).findFirst();
    if (message != null) {
      message.setContent("-1");

      CallHistory callHistory = realm.where(CallHistory.class)
          .equalTo("id", message.getChatId())
          .findFirst();
      if (callHistory != null) {
        callHistory.setLastMessage(getString(R.string.missed_call));
      }
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    Timber.d("onDestroyView");
    // Pending loads are cleared before the views are unbound, so no bitmap lands on a released
    // view.
    if (profileRequest != null) {
      Glide.clear(profileRequest);
    }
    if (cardRequest != null) {
      Glide.clear(cardRequest);
    }
    unbinder.unbind();
  }

  @OnClick(R.id.btn_call_reject) void onHangup() {
    denyCall(true);
  }

  /**
   * The timer is cancelled even when the state is no longer ringing. The button null check covers
   * the host's onDestroy call, which can come after onDestroyView has unbound the views. The host
   * passes false because it is already finishing.
   */
  public void denyCall(boolean andFinishActivity) {
    if (timeoutSubscription != null) {
      timeoutSubscription.unsubscribe();
      timeoutSubscription = null;
    }
    if (callState != CALL_RINGING) {
      return;
    }
    callState = CALL_FINISHED;
    if (rejectButton != null && acceptButton != null) {
      rejectButton.setVisibility(View.GONE);
      acceptButton.setVisibility(View.GONE);
    }
    if (callId != null) {
      CallService.denyCall(getActivity(), callId);
    }
    Answers.getInstance().logCustom(new CustomEvent("Incoming Call").putCustomAttribute("State", "Deny"));
    if (andFinishActivity) {
      getActivity().finish();
    }
  }

  /**
   * The host uses this to leave the ringing state, which turns later denyCall and answerCall calls
   * into no-ops.
   */
  public void setCallState(int state) {
    callState = state;
  }

  /**
   * The timeout is cancelled before the permission check, so a pending permission dialog is not
   * cut off by it.
   */
  @OnClick(R.id.btn_call_accept) void onAccept() {
    if (timeoutSubscription != null) {
      timeoutSubscription.unsubscribe();
      timeoutSubscription = null;
    }
    IncomingCallPermissions.answerCallWithCheck(this);
  }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    IncomingCallPermissions.onRequestPermissionsResult(this, requestCode, grantResults);
  }

  /**
   * The buttons hide and "connecting" shows before the ids are checked. If the id or user is
   * missing, the state stays connecting, so the host's onDestroy sends no deny.
   */
  void answerCall() {
    if (callState != CALL_RINGING) { return; }
    callState = CALL_CONNECTING;
    progressText.setText(R.string.connecting);
    rejectButton.setVisibility(View.GONE);
    acceptButton.setVisibility(View.GONE);
    if (callId == null || user == null) {
      Toast.makeText(getContext(), R.string.error_bad_request, Toast.LENGTH_SHORT).show();
      getActivity().finish();
    } else {
      CallService.answerCall(getContext(), callId);
      Answers.getInstance().logCustom(new CustomEvent("Incoming Call").putCustomAttribute("State", "Answer"));
    }
  }

  /**
   * No dialog opens once the host is gone or finishing. Continue proceeds with the permission
   * request; "Not now" cancels it.
   */
  void showPermissionRationale(final PermissionRequest request) {
    if (getActivity() == null || getActivity().isFinishing()) return;
    DialogUtils.permissionBuilder(getContext(), R.drawable.ic_photo_camera_white_36dp,
        R.drawable.ic_mic_white_36dp)
        .setMessage(R.string.permission_video_call)
        .setPositiveButton(R.string.btn_continue, (d, w) -> onPermissionContinue(request, d, w))
        .setNegativeButton(R.string.btn_not_now, (d, w) -> onPermissionNotNow(request, d, w))
        .show();
  }

  private static void onPermissionContinue(PermissionRequest request, DialogInterface d, int w) {
    request.proceed();
  }

  private static void onPermissionNotNow(PermissionRequest request, DialogInterface d, int w) {
    request.cancel();
  }

  void showPermissionDeniedNotice() {
    // The rationale text and the never-show text are joined with one space.
    DialogUtils.builder(getContext(),
        R.drawable.ic_photo_camera_white_36dp,
        R.drawable.ic_mic_white_36dp)
        .setMessage(getString(R.string.permission_video_call)
            + " "
            + getString(R.string.permission_video_call_never_show))
        .show();
  }

  /**
   * Passing an error callback keeps RxJava from raising OnErrorNotImplementedException when the
   * timer fails.
   */
  private static void ignoreError(Throwable ignored) {
  }
}
