/*
 * Shows the current user's avatar, name and status message, with shortcuts to the store, exchange,
 * settings and profile screens, an attendance check-in and an external store link. The injected
 * SessionManager supplies the user when the view is created, and ProfileEvents from the EventBus
 * re-run the matching bind method for as long as the fragment lives. A tap on attendance starts
 * one ItemSyncRequest at a time, and attendanceSubscription doubles as the in-flight flag.
 * ButterKnife fills the view fields in onCreateView and nulls them in onDestroyView, so the bind
 * methods and callbacks check them for null.
 */
package com.valneza.ui.main.more;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.valneza.App;
import com.valneza.R;
import com.valneza.data.SessionManager;
import com.valneza.data.event.ProfileEvent;
import com.valneza.data.model.realm.User;
import com.valneza.observable.request.ItemSyncRequest;
import com.valneza.backend.proto.ranking.messages.RankingData;
import com.valneza.ui.base.fragment.BaseFragment;
import com.valneza.ui.exchange.ExchangeActivity;
import com.valneza.ui.main.more.settings.SettingsActivity;
import com.valneza.ui.main.profile.EditProfileActivity;
import com.valneza.ui.store.StoreActivity;
import com.valneza.util.AvatarLoader;
import com.valneza.util.ErrorMessages;
import com.valneza.util.NameUtils;
import com.valneza.util.glide.CircleTransform;

import io.grpc.Status;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class MoreFragment extends BaseFragment {
    /**
     * Package-visible so MoreFragment_MembersInjector can assign it, and null until onCreate runs
     * the component's inject.
     */
    SessionManager userManager;

    @BindView(R.id.store) TextView storeText;
    @BindView(R.id.exchange) TextView exchangeText;
    @BindView(R.id.settings) TextView settingsText;
    @BindView(R.id.profile_image) ImageView profileImage;
    @BindView(R.id.display_name) TextView displayName;
    @BindView(R.id.status_message) TextView statusMessage;
    @BindView(R.id.attendance_message) TextView attendanceMessage;

    public static MoreFragment newInstance() {
        return new MoreFragment();
    }

    private Unbinder unbinder;
    private Subscription attendanceSubscription;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Injection runs before registering with the EventBus, so that profile events arriving
        // later find userManager already set.
        App.get(getContext()).getComponent().inject(this);

        // Registering in onCreate rather than onCreateView means events can arrive while no view
        // exists, and the null checks on view fields in the bind methods cover that window.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.more_fragment, container, false);
        unbinder = ButterKnife.bind(this, view);

        int primaryColor = ResourcesCompat.getColor(getContext().getResources(), R.color.primary,
                getContext().getTheme());

        // getCompoundDrawables returns left, top, right, bottom, so index 1 tints the top icon.
        // The layout must give each of these three texts a top drawable, or setColorFilter throws
        // a NullPointerException.
        storeText.getCompoundDrawables()[1].setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        exchangeText.getCompoundDrawables()[1].setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        settingsText.getCompoundDrawables()[1].setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView, so the ButterKnife fields are set by now and each bind method
        // fills its view from the current user.
        bindProfileImage();
        bindDisplayName();
        bindStatusMessage();
    }

    private void bindProfileImage() {
        if (userManager == null || profileImage == null) {
            return;
        }

        User user = userManager.getUser();

        // getContext() is null once the fragment is detached, which can happen when a profile
        // event arrives late, and CircleTransform needs a context.
        if (profileImage != null && user != null && getContext() != null) {
            AvatarLoader.load(
                    profileImage,
                    user.getName(),
                    user.getColor(),
                    user.getPhotoPath(),
                    new CircleTransform(getContext()));
        }
    }

    private void bindDisplayName() {
        //get user name
        if (userManager != null && displayName != null && statusMessage != null) {
            if (userManager.getUser() != null) {
                User user = userManager.getUser();
                displayName.setText(user.getName());
            }
        }
    }

    private void bindStatusMessage() {
        if (userManager != null) {
            User user = userManager.getUser();

            if (user != null && statusMessage != null) {
                AvatarLoader.setStatusMessage(statusMessage, user.getStatusMessage());
            }
        }
    }

    @OnClick(R.id.store)
    /* package */ void onStoreClick() {
        StoreActivity.start(getContext());
    }

    @OnClick(R.id.exchange)
    /* package */ void onExchangeClick() {
        ExchangeActivity.start(getContext());
    }

    @OnClick(R.id.settings)
    /* package */ void onSettingsClick() {
        SettingsActivity.start(getContext());
    }

    @OnClick(R.id.profile_holder)
    /* package */ void onProfileClick() {
        EditProfileActivity.launch(getContext());
    }

    @OnClick(R.id.attendance_holder)
    /* package */ void onAttendanceClick() {
        // A non-null subscription means a request is still running, so repeated taps are ignored
        // until success, error or onDestroyView clears it.
        if (attendanceSubscription != null) {
            return;
        }

        attendanceMessage.setText(R.string.wait_for_sec);

        // The cast requires dancing_ellipsis to be an animation-list drawable; start() runs the
        // ellipsis animation until clearDrawable removes it.
        AnimationDrawable animation = (AnimationDrawable) ResourcesCompat.getDrawable(getResources(),
                R.drawable.dancing_ellipsis, getContext().getTheme());
        NameUtils.setDrawable(attendanceMessage, animation);
        animation.start();

        // observeOn moves both callbacks to the main thread, because they touch attendanceMessage.
        attendanceSubscription = ItemSyncRequest.create()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onAttendanceSuccess, this::onAttendanceError);
    }

    private void onAttendanceSuccess(RankingData.PhotoEntry entry) {
        if (attendanceMessage != null) {
            attendanceMessage.setText(R.string.attendance_completed);
            NameUtils.clearDrawable(attendanceMessage);
        }

        // Clearing the field re-enables onAttendanceClick, so the user can check in again or
        // retry.
        attendanceSubscription.unsubscribe();
        attendanceSubscription = null;

        Answers.getInstance().logCustom(new CustomEvent("Attendance"));
    }

    private void onAttendanceError(Throwable e) {
        // getAttendanceErrorMessage is handed to ErrorMessages as a Status-to-text function; when
        // it is used is decided inside ErrorMessages.
        String message = ErrorMessages.getMessage(getContext(), e, this::getAttendanceErrorMessage);

        if (attendanceMessage != null) {
            attendanceMessage.setText(message);
            NameUtils.clearDrawable(attendanceMessage);
        }

        attendanceSubscription.unsubscribe();
        attendanceSubscription = null;
    }

    private String getAttendanceErrorMessage(Status err) {
        // ALREADY_EXISTS maps to attendance_duplicated, and every other status code falls back to
        // error_unknown.
        if (err.getCode() == Status.Code.ALREADY_EXISTS) {
            return getString(R.string.attendance_duplicated);
        }

        return getString(R.string.error_unknown);
    }

    @OnClick(R.id.app_more_holder)
    /* package */ void onVotoxClick() {
        // ACTION_VIEW on a store URL; the referrer query carries URL-encoded utm parameters that
        // tag the click as coming from this screen.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.partnerapp&referrer=" +
                "utm_source%3Dsampleapp%26utm_medium%3Dcpc%26utm_content%3Dmore"));
        startActivity(intent);

        CustomEvent event = new CustomEvent("House Ad")
                .putCustomAttribute("Name", "PartnerApp");

        Answers.getInstance().logCustom(event);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unsubscribing here keeps the success and error callbacks from running after unbind has
        // nulled attendanceMessage, and lets a recreated view start a fresh request.
        if (attendanceSubscription != null) {
            attendanceSubscription.unsubscribe();
            attendanceSubscription = null;
        }

        // unbind throws IllegalStateException if called twice, so it must stay paired with the
        // single bind in onCreateView.
        unbinder.unbind();
    }

    @Override
    public void onDestroy() {
        // Unregistered here, matching the register in onCreate, so a fragment whose view is
        // recreated keeps receiving profile events.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * MAIN thread mode delivers events on the UI thread, which the bind methods need for touching
     * views. Any type other than 0, 1 or 8 matches no case and is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProfileUpdated(ProfileEvent event) {
        // 0 refreshes the display name, 1 the status message, 8 the profile image
        switch (event.type) {
            case 0:
                bindDisplayName();
                break;
            case 1:
                bindStatusMessage();
                break;
            case 8:
                bindProfileImage();
                break;
        }
    }
}
