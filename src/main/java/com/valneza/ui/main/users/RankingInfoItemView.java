/*
 * Shows a ranking period as two local dates and a relative "updated" time. The child views are
 * bound in onFinishInflate, so showRanking must only be called after inflation has finished.
 * showRanking converts the epoch-millisecond start and end times to calendar dates in the device's
 * default zone, and formats the update timestamp relative to the current clock.
 */
package com.valneza.ui.main.users;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.valneza.R;
import com.valneza.backend.proto.ranking.messages.RankingData;

import org.threeten.bp.Instant;
import org.threeten.bp.LocalDate;
import org.threeten.bp.ZoneId;

/**
 * Custom view showing the ranking period and its last update time.
 */
public class RankingInfoItemView extends RelativeLayout {
    @BindView(R.id.ranking_info_item_faq)
    ImageButton faqButton;

    @BindView(R.id.ranking_info_item_text)
    TextView rankingText;

    @BindView(R.id.ranking_info_item_updated)
    TextView timestampText;

    public RankingInfoItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Binding has to wait until here because the child views only exist once inflation
        // completes; before this, all three fields are null.
        ButterKnife.bind(this);
    }

    public void showRanking(RankingData.RankingInfo rankingInfo) {
        // 랭킹 집게 시간 설정.
        ZoneId zone = ZoneId.systemDefault();
        // The dates depend on the device zone, so one instant near midnight can show as different
        // days on devices in different zones.
        LocalDate startTime = Instant.ofEpochMilli(rankingInfo.startTime).atZone(zone).toLocalDate();
        LocalDate endTime = Instant.ofEpochMilli(rankingInfo.endTime).atZone(zone).toLocalDate();

        // LocalDate prints in ISO year-month-day form, so the text reads as start date, " ~ ",
        // then end date.
        rankingText.setText(startTime + " ~ " + endTime);

        // 업데이트 시간 설정.
        timestampText.setText(getResources().getString(R.string.updated,
                DateUtils.getRelativeTimeSpanString(rankingInfo.timestamp, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_ABBREV_RELATIVE)));

    }
}
