/*
 * Shows a user's profile with a message box and sends the typed text through MessageSender.
 * Sending needs message credits and, for chat-restricted users, enough points. The user and a
 * hideProfile flag come from the arguments; when the flag is set, the name is masked and only a
 * blurred photo is shown. The credit count comes from an async Realm query on the CounterRecord
 * with item 1. The Realm is opened in onCreate, the query is subscribed in onCreateView, and both
 * are closed in onDestroyView. onSend checks credits, then the restriction, then empty input, in
 * that order.
 */
package com.valneza.ui.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.TextViewCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.valneza.R;
import com.valneza.data.model.type.UserUtils;
import com.valneza.data.model.realm.CounterRecord;
import com.valneza.data.model.realm.User;
import com.valneza.backend.proto.ranking.messages.RankingData.CallInfo;
import com.valneza.service.message.MessageSender;
import com.valneza.ui.base.dialog.BaseFragment;
import com.valneza.ui.store.StoreActivity;
import com.valneza.ui.widget.AvatarDrawable;
import com.valneza.ui.widget.UserStatusImageView;
import com.valneza.util.AvatarLoader;
import com.valneza.util.ColorUtils;
import com.valneza.util.DialogUtils;
import com.valneza.util.DrawableUtils;
import com.valneza.util.NameUtils;
import com.valneza.util.PrefsHelper;
import com.valneza.util.glide.BlurTransform;

import io.realm.Realm;
import io.realm.RealmObject;

import java.text.NumberFormat;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

public class MessageDialogFragment extends BaseFragment {

    /**
     * Read in onCreate and used by onViewCreated and onSend, so it must be non-null by then.
     */
    private User user;
    private boolean hideProfile;
    private Realm realm;
    /**
     * Starts at 0, so onSend refuses to send until the Realm query has loaded a positive count.
     */
    private int credits;
    private Unbinder unbinder;
    private Subscription messageSubscription;

    @BindView(R.id.profile_image)
    UserStatusImageView profileImage;

    @BindView(R.id.info_text)
    TextView infoText;

    @BindView(R.id.status_message_text)
    TextView statusMessageText;

    @BindView(R.id.message_text)
    TextView messageText;

    @BindView(R.id.message_input)
    EditText messageInput;

    @BindView(R.id.send_button)
    ImageButton sendButton;

    @BindView(R.id.clear)
    ImageButton clearButton;


    /**
     * Shows the full, unmasked profile under the tag "user_dialog".
     */
    public static void showUserDialog(FragmentManager fm, User user) {
        MessageDialogFragment dialog = MessageDialogFragment.newInstance(user);
        dialog.show(fm, "user_dialog");
    }

    /**
     * Wraps the protobuf CallInfo in a User and opens the dialog with the profile hidden.
     */
    public static void showUserDialogFromProto(FragmentManager fm, CallInfo user) {
        MessageDialogFragment dialog = MessageDialogFragment.newInstance(new User(user), true);
        dialog.show(fm, "user_dialog");
    }

    public static MessageDialogFragment newInstance(Parcelable user) {
        return MessageDialogFragment.newInstance(user, false);
    }

    public static MessageDialogFragment newInstance(Parcelable user, boolean hideProfile) {
        MessageDialogFragment fragment = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("user", user);
        args.putBoolean("hide.profile", hideProfile);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.message_dialog_fragment,
                parent, false);
        unbinder = ButterKnife.bind(this, view);
        // findFirstAsync returns an unloaded placeholder at once; the filter lets through only
        // loaded results, and updateCredits runs on the main thread for each. realm was opened in
        // onCreate, which runs before this method.
        messageSubscription = realm.where(CounterRecord.class)
                .equalTo("item", 1)
                .findFirstAsync().asObservable()
                .filter((Func1<RealmObject, Boolean>) item -> item.isLoaded())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(item -> updateCredits(item));
        sendButton.setColorFilter(ColorUtils.adjustColor(
                ResourcesCompat.getColor(getResources(), R.color.primary,
                getContext().getTheme())));
        return view;
    }

    private void updateCredits(RealmObject item) {
        // With no matching row the result is not valid and credits falls back to 0. A count of
        // 1200 shows as "1,200" in an English locale.
        credits = item.isValid() ? ((CounterRecord)item).getCount() : 0;
        // A delivery can arrive while the views are not bound.
        if (messageText == null) {
            return;
        }
        messageText.setText(NumberFormat.getInstance().format(credits));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        realm = Realm.getDefaultInstance();

        // Arguments take priority; saved state is read only when there are no arguments.
        if (getArguments() != null) {
            user = getArguments().getParcelable("user");
            hideProfile = getArguments().getBoolean("hide.profile");
        } else if (savedInstanceState != null) {
            user = savedInstanceState.getParcelable("user");
            hideProfile = savedInstanceState.getBoolean("hide.profile");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (hideProfile) {
            // Hidden mode masks the name, shows only the country icon, and forces status 1 in
            // place of the user's own.
            infoText.setText(NameUtils.maskName(user.getName()));
            infoText.setCompoundDrawablesWithIntrinsicBounds(
                    DrawableUtils.getCountryDrawable(getContext(), user.getCountryCode()), null, null, null);
            AvatarLoader.setStatusMessage(statusMessageText, user.getStatusMessage());
            profileImage.setUserStatus(1);
            AvatarDrawable avatar = new AvatarDrawable();
            avatar.setUserInfo(user.getName(), user.getColor(), true);
            // The blurred photo is fetched only if a path exists and the user's status allows
            // photos; otherwise the initials avatar stays.
            if (!TextUtils.isEmpty(user.getPhotoPath()) && UserUtils.isPhotoVisible(user.getStatus())) {
                Glide.with(getContext())
                        .load(AvatarLoader.getPhotoUrl(getContext(), user.getPhotoPath()))
                        .bitmapTransform(new Transformation[]{new BlurTransform(getContext())})
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .placeholder(avatar)
                        .error(avatar)
                        .listener(new RequestListener<String, GlideDrawable>() {

                            @Override
                            public boolean onException(Exception e, String model,
                                    Target<GlideDrawable> target,
                                    boolean isFirstResource) {
                                // The callback can arrive after unbind, when profileImage is null.
                                if (profileImage != null) {
                                    profileImage.setImageDrawable(avatar);
                                }

                                // Returning false lets Glide go on with its own error handling on
                                // the target.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource,
                                    String model,
                                    Target<GlideDrawable> target,
                                    boolean isFromMemoryCache,
                                    boolean isFirstResource) {
                                if (profileImage != null) {
                                    profileImage.setImageDrawable(resource);
                                }

                                // Returning false also lets Glide set the resource on the target
                                // itself.
                                return false;
                            }
                        })
                        .into(profileImage);
            } else {
                profileImage.setImageDrawable(avatar);
            }
        } else {
            // Gives " Ana,  25" when there is an age, and " Ana" when getAge returns null.
            StringBuilder builder = new StringBuilder(" ");
            builder.append(user.getName());
            Integer age = user.getAge();
            if (age != null) {
                builder.append(",  ").append(age);
            }
            infoText.setText(builder.toString());
            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(infoText,
                    DrawableUtils.getCountryIconRes(getContext(), user.getCountryCode()), 0,
                    user.getGenderIcon(), 0);
            AvatarLoader.setStatusMessage(statusMessageText, user.getStatusMessage());
            profileImage.setUserStatus(user.getStatus());
            AvatarLoader.loadAvatar(profileImage, user.getId(), user.getPhotoPath());
        }

        // Restores the last saved draft and puts the cursor after its last character.
        messageInput.setText(PrefsHelper.getLastMessage(getContext()));
        messageInput.setSelection(messageInput.getText().length());
        // Setting null leaves the input empty.
        clearButton.setOnClickListener(v -> messageInput.setText(null));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Opens the keyboard with the dialog; getDialog is non-null only when the fragment is
        // shown as a dialog.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Views are unbound before the subscription ends, which is why updateCredits checks
        // messageText.
        unbinder.unbind();

        if (messageSubscription != null) {
            messageSubscription.unsubscribe();
            messageSubscription = null;
        }

        if (realm != null) {
            // Closes the Realm opened in onCreate.
            realm.close();
        }
    }

    @OnClick(R.id.close_button)
    void onClose() {
        dismiss();
    }

    @OnClick(R.id.send_button)
    void onSend() {
        String message = messageInput.getText().toString();

        // With credits at 0, the buy prompt shows and nothing is sent, even when text is typed.
        if (credits <= 0) {
            DialogUtils.builder(getContext(), R.drawable.ic_mail_outline_white_36dp)
                .setMessage(R.string.not_enough_message_to_start)
                .setPositiveButton(R.string.buy, (di, i) -> onBuyCredits(di, i))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
            return;
        }

        // Example: with 3 credits, a restricted user who requires 10 hearts, and 5 saved points,
        // the hearts prompt shows. The name in it is masked when the profile is hidden.
        if (UserUtils.isChatRestricted(user.getStatus())
                && PrefsHelper.getPoint(getContext())
                    < user.getRequiredHearts()) {
            DialogUtils.builder(getContext(), R.drawable.ic_heart_white_36dp)
                .setMessage(getString(R.string.chat_restricted,
                        hideProfile ? NameUtils.maskName(user.getName()) :
                                user.getName(), user.getRequiredHearts()))
                .setPositiveButton(R.string.buy, (di, i) -> onBuyRestricted(di, i))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
            return;
        }

        // Only zero length counts as empty; text made only of spaces is sent.
        if (message.length() == 0) {
            Snackbar.make(messageInput, R.string.type_a_message, Snackbar.LENGTH_SHORT).show();
        } else {
            // Enqueues the message for this user and closes the dialog; on empty input the dialog
            // stays open and shows a snackbar.
            MessageSender.enqueueMessage(getActivity(), user, 1, message);
            dismiss();
        }
    }

    /**
     * Both buy paths close the alert and open the store.
     */
    private void onBuyCredits(DialogInterface di, int i) {
        di.dismiss();
        StoreActivity.start(getContext());
    }

    private void onBuyRestricted(DialogInterface di, int i) {
        di.dismiss();
        StoreActivity.start(getContext());
    }
}
