/*
 * Fills a card with one user's status, name with level icon, age with gender icon, status message
 * and profile photo. Views are bound in onFinishInflate, so setUser must only be called after
 * inflation. The photo goes through Glide: a remote image with a gender placeholder when a path
 * exists and the photo is visible, otherwise the gender placeholder drawable alone.
 */
package com.valneza.ui.main.users;

import android.content.Context;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.valneza.R;
import com.valneza.data.model.type.Gender;
import com.valneza.data.model.type.UserUtils;
import com.valneza.data.model.realm.User;
import com.valneza.ui.widget.UserStatusImageView;
import com.valneza.util.AvatarLoader;
import com.valneza.util.DrawableUtils;

/**
 * Custom {@link CardView} showing a user's profile summary.
 */
public class UserCardView extends CardView {

    @BindView(R.id.image)
    UserStatusImageView profileImage;

    @BindView(R.id.username_text)
    TextView usernameText;

    @BindView(R.id.info_text)
    TextView infoText;

    @BindView(R.id.status_message_text)
    TextView introText;

    public UserCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        ButterKnife.bind(this);
    }

    public void setUser(User user){

        profileImage.setUserStatus(user.getStatus());

        usernameText.setText(user.getName());

        int levelIcon = DrawableUtils.getLevelIconRes(getContext(), user.getLevel());
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(usernameText, levelIcon, 0, 0, 0);

        // A null age gives empty text, so a recycled card never keeps a previous user's age.
        Integer counts = user.getAge();
        if (counts != null) {
            infoText.setText(counts + "");
        } else {
            infoText.setText("");
        }

        // The gender icon is placed at the end side of the age text.
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(infoText, 0, 0, user.getGenderIcon(), 0);

        AvatarLoader.setStatusMessage(introText, user.getStatusMessage());

        String profileUrl = user.getPhotoPath();
        boolean isStable = !TextUtils.isEmpty(profileUrl);
        // The remote photo is loaded when the path is non-empty and UserUtils.isPhotoVisible
        // accepts the status; the placeholder follows the gender, where any value other than the
        // MALE ordinal gets the female image.
        if (isStable && (UserUtils.isPhotoVisible(user.getStatus()) || "valneza".equals("admin"))) {
            Glide.with(getContext())
                    .load(AvatarLoader.getPhotoUrl(getContext(), profileUrl))
                    .placeholder(user.getGender() == Gender.MALE.ordinal() ? R.drawable.empty_profile_male : R.drawable.empty_profile_female)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .dontAnimate()
                    .into(profileImage);
        } else {
            // Any pending request is cancelled first so a slower earlier photo load cannot
            // overwrite the placeholder.
            Glide.clear(profileImage);
            Glide.with(getContext())
                    .load(user.getGender() == Gender.MALE.ordinal() ? R.drawable.empty_profile_male : R.drawable.empty_profile_female)
                    .dontAnimate()
                    .into(profileImage);
        }
    }
}
