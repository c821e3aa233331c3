/*
 * Renders one ranking row: avatar, rank badge with crown, level icon and name, formatted score,
 * and rank change. The constructor prepares a reused circle transformation and highlight color,
 * onFinishInflate binds the child views and tints the score icon, and bindUser then fills every
 * view from a RankingUser. bindUser sets each visual state in both branches of every choice, so a
 * recycled row never keeps styling from an earlier user.
 */
package com.valneza.ui.main.users;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.TextViewCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.valneza.R;
import com.valneza.data.model.type.UserUtils;
import com.valneza.backend.proto.ranking.messages.RankingData;
import com.valneza.ui.widget.AvatarDrawable;
import com.valneza.util.AvatarLoader;
import com.valneza.util.ColorUtils;
import com.valneza.util.DrawableUtils;
import com.valneza.util.glide.CircleTransform;

import java.text.NumberFormat;

/**
 * Custom view showing one user's ranking entry.
 */
public class RankingUserItemView extends RelativeLayout {

    /**
     * Built once in the constructor and passed to every Glide load in bindUser, rather than
     * creating a new one per bind.
     */
    private final CircleTransform profileTransformation;
    /**
     * The accent color adjusted by ColorUtils, used as the rank text color for rankings of 3 or
     * less.
     */
    private int highlightColor;

    @BindView(R.id.ranking_user_item_crown)
    ImageView crownView;

    @BindView(R.id.ranking_user_item_profile)
    ImageView profileView;

    @BindView(R.id.ranking_user_item_ranking)
    TextView rankingText;

    @BindView(R.id.ranking_user_item_difference)
    TextView differenceText;

    @BindView(R.id.ranking_user_item_user)
    TextView userText;

    @BindView(R.id.ranking_user_item_score)
    TextView scoreText;

    @BindView(R.id.ranking_user_item_call)
    ImageButton callButton;

    @BindView(R.id.ranking_user_item_collect_call)
    ImageButton collectCallButton;

    public RankingUserItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        profileTransformation = new CircleTransform(context);
        highlightColor = ColorUtils.adjustColor(ContextCompat.getColor(context, R.color.accent));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        ButterKnife.bind(this);

        // Index 0 of getCompoundDrawables is the left drawable, so the layout must give scoreText
        // one there for the tint to apply.
        DrawableCompat.setTint(scoreText.getCompoundDrawables()[0],
                ResourcesCompat.getColor(getResources(), R.color.primary, getContext().getTheme()));
    }

    public void bindUser(RankingData.RankingUser user) {
        RankingData.CallInfo callInfo = user.callInfo;

        // set profile image.
        AvatarDrawable avatarFallback = new AvatarDrawable();
        // One fallback drawable serves as placeholder, error image and the image shown when no
        // photo is loaded.
        avatarFallback.setUserInfo(callInfo.name, callInfo.color, true);

        // The remote photo is used only when a path exists, the status is not blocked and the
        // status allows the photo to be seen.
        boolean isStable = !TextUtils.isEmpty(callInfo.photoPath)
                && !UserUtils.isBlocked(callInfo.status) && UserUtils.isPhotoVisible(callInfo.status);

        if (isStable) {
            String url = AvatarLoader.getPhotoUrl(getContext(), callInfo.photoPath);
            Context context = getContext();
            Glide.with(context)
                    .load(url)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .placeholder(avatarFallback)
                    .error(avatarFallback)
                    .bitmapTransform(profileTransformation)
                    .into(profileView);
        } else {
            // Clearing cancels any pending request on this view, so an earlier load for a recycled
            // row cannot replace the fallback afterwards.
            Glide.clear(profileView);
            profileView.setImageDrawable(avatarFallback);
        }

        // 상위 3등일 때는 왕관 보여주고, 나머지는 안 보여줌.
        if (user.ranking <= 3) {
            // Every ranking of 3 or less takes this branch, including 0 or negatives; 1 and 2 get
            // their own tint and any other value here gets the third tint.
            rankingText.setBackgroundResource(R.drawable.ranking_top_white_background);
            crownView.setVisibility(View.VISIBLE);

            if (user.ranking == 1) {
                crownView.setColorFilter(0xffffd700);// gold
            } else if (user.ranking == 2) {
                crownView.setColorFilter(0xffc0c0c0);// silver
            } else {
                crownView.setColorFilter(0xff8c7853);// bronze
            }

            rankingText.setTextColor(highlightColor);

        } else {
            // Resets the crown, background and text color that a previous top-three user may have
            // left on this recycled view.
            crownView.setVisibility(View.GONE);
            rankingText.setBackgroundResource(R.drawable.ranking_normal_window_background);
            rankingText.setTextColor(Color.WHITE);
        }

        rankingText.setText(String.valueOf(user.ranking));

        // 레벨 아이콘
        int levelIcon = DrawableUtils.getLevelIconRes(getContext(), user.callInfo.level);
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(userText, levelIcon, 0, 0, 0);
        userText.setText(user.callInfo.name);
        // NumberFormat uses the default locale, so in an English locale 12345 shows as "12,345".
        scoreText.setText(NumberFormat.getInstance().format(user.score));

        if (user.isNew) {
            // A new entry shows no arrow icon, so any icon from an earlier bind is cleared first.
            differenceText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            differenceText.setText("NEW");
            // 텍스트 색
            differenceText.setTextColor(getResources().getColor(R.color.md_green_500));
        } else {
            // An unchanged rank shows "0" with the grey same-rank icon.
            if (user.difference == 0) {
                differenceText.setText(String.valueOf(user.difference));
                // 아이콘 설정. (회색)
                differenceText.setCompoundDrawablesWithIntrinsicBounds(
                        getResources().getDrawable(R.drawable.ic_rank_same_grey500_12dp), null, null, null);

                // 텍스트 색
                differenceText.setTextColor(getResources().getColor(R.color.md_grey_500));
            } else {
                // 절대값 표시
                differenceText.setText(String.valueOf(Math.abs(user.difference)));

                // 음수면 내려갔으므로 파란색 아래 화살표.
                Drawable icon;
                // The sign selects icon and color while the text shows the absolute value: -3
                // shows "3" with the blue down icon, +2 shows "2" with the red up icon.
                int color;
                if (user.difference < 0) {
                    icon = getResources().getDrawable(R.drawable.ic_rank_down_blue500_12dp);
                    color = getResources().getColor(R.color.md_blue_500);
                } else {
                    icon = getResources().getDrawable(R.drawable.ic_rank_up_red500_12dp);
                    color = getResources().getColor(R.color.md_red_500);
                }
                // 아이콘 설정.
                differenceText.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                // 텍스트 색
                differenceText.setTextColor(color);
            }
        }
    }
}
