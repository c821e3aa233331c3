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
import com.valneza.network.api.model.response.RankingData;

import org.threeten.bp.e;
import org.threeten.bp.f;
import org.threeten.bp.m;

/**
 * Custom view showing the ranking period and its last update time.
 */
public class RankingInfoItemView extends RelativeLayout {
    @BindView
    ImageButton faqButton;

    @BindView
    TextView rankingText;

    @BindView
    TextView timestampText;

    public RankingInfoItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Binding needs the inflated children, so it runs here and not in the constructor.
        ButterKnife.bind(this);
    }

    /**
     * Shows the period as "start ~ end" using the zone from m.a(). The update time is shown
     * relative to now, abbreviated, in steps no finer than one second.
     */
    public void showRanking(RankingData.RankingInfo rankingInfo) {
        // 랭킹 집게 시간 설정.
        m zone = m.a();
        f startTime = e.b(rankingInfo.startTime).a(zone).e();
        f endTime = e.b(rankingInfo.endTime).a(zone).e();

        rankingText.setText(startTime + " ~ " + endTime);

        // 업데이트 시간 설정.
        timestampText.setText(getResources().getString(R.string.updated,
                DateUtils.getRelativeTimeSpanString(rankingInfo.timestamp, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_ABBREV_RELATIVE)));

    }
}
