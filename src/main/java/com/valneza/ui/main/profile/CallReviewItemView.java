/*
 * Shows one call review as a row: a circular avatar, the caller's name or an anonymous label, a
 * formatted duration, optional review text and a relative timestamp. Child views are bound once
 * inflation finishes, and bind then fills them from a single review. bind writes to the bound
 * fields, so it must run after onFinishInflate. One DurationFormatter is created per view and
 * handed to NameUtils.applyDurationFormatter along with the duration text. bind then sets each
 * review's rate on that formatter, so a reused row picks up the new review's rate.
 */
package com.valneza.ui.main.profile;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.valneza.R;
import com.valneza.data.model.realm.Message;
import com.valneza.data.model.type.UserUtils;
import com.valneza.proto.api.call.model.CallProto;
import com.valneza.backend.proto.ranking.messages.RankingData;
import com.valneza.ui.widget.DurationFormatter;
import com.valneza.util.AvatarLoader;
import com.valneza.util.NameUtils;
import com.valneza.util.glide.CircleTransform;

public class CallReviewItemView extends LinearLayout {
    @BindView(R.id.review_item_profile)
    ImageView profileView;
    @BindView(R.id.review_item_display_name)
    TextView displayNameText;
    @BindView(R.id.review_item_duration)
    TextView durationText;
    @BindView(R.id.review_item_content)
    TextView contentText;
    @BindView(R.id.review_item_timestamp)
    TextView timestampText;

    /**
     * Built once per view and reused for every avatar load, rather than created on each bind.
     */
    private final CircleTransform transform;
    private final DurationFormatter durationFormatter;

    public CallReviewItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        transform = new CircleTransform(context);
        durationFormatter = new DurationFormatter(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);

        NameUtils.applyDurationFormatter(durationText, durationFormatter);
    }

    public void bind(CallProto.Review review) {
        RankingData.CallInfo caller = review.call;

        // The avatar URL is passed only when UserUtils.isPhotoVisible allows it for this caller.
        // Otherwise null is passed, leaving just the name and color.
        AvatarLoader.load(profileView, caller.name, caller.color,
                UserUtils.isPhotoVisible(caller.status) ? caller.photoPath : null, transform);
        // The rate goes onto the formatter that was handed over with the duration text at
        // inflation, and it is set before the duration text below.
        durationFormatter.setRate(review.rate);

        // The visibility is set in both branches because a reused row may arrive hidden from an
        // earlier review that had no text.
        if (TextUtils.isEmpty(review.content)) {
            contentText.setVisibility(GONE);
        } else {
            contentText.setVisibility(VISIBLE);
            contentText.setText(review.content);
        }

        // A call id of zero or less shows the anonymous label instead of the caller's name;
        // review.call is the same object as caller.
        displayNameText.setText(review.call.id > 0 ? caller.name : getContext().getString(R.string.anonymous_user));
        durationText.setText(Message.formatDuration(review.durationSeconds));
        // Measured from the current time at second resolution with abbreviated units, so the text
        // is fixed when bind runs and does not update while the row stays on screen.
        timestampText.setText(DateUtils.getRelativeTimeSpanString(
                review.createdAt, System.currentTimeMillis(),
                DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL));
    }
}
