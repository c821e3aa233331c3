/*
 * Shows the signed-in user's photo and name from the session, then loads that user's ranking entry
 * for the type and period in PrefsHelper and writes the rank and score. Only one load runs at a
 * time: loadEntry does nothing while a subscription is set, and showEntry and showError clear it.
 * rankText serves as a retry button and as the sign that the view is alive. onDestroyView cancels
 * the load and nulls the views, so late results are dropped. The show-ranking button asks the
 * hosting ValnezaActivity to switch pages.
 */
package com.valneza.ui.main.valneza;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valneza.App;
import com.valneza.R;
import com.valneza.backend.proto.catalog.messages.Catalog.RankingSearch;
import com.valneza.backend.proto.ranking.messages.RankingData.RankingEntry;
import com.valneza.data.SessionManager;
import com.valneza.data.model.realm.User;
import com.valneza.observable.request.RankingEntryLoader;
import com.valneza.ui.base.fragment.BaseFragment;
import com.valneza.util.AvatarLoader;
import com.valneza.util.ErrorMessages;
import com.valneza.util.PrefsHelper;
import com.valneza.util.glide.CircleTransform;

import java.text.NumberFormat;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * The first page of the valneza screen: the signed-in user's own place in the ranking (rank,
 * score and change), with a button to the full ranking page.
 */
public class ValnezaFragment extends BaseFragment {

    private ImageView profileImage;
    private TextView nameText;
    private TextView rankText;
    private TextView scoreText;
    /**
     * Non-null while a lookup is in flight; loadEntry uses it to refuse starting a second one.
     */
    private Subscription subscription;

    public static ValnezaFragment newInstance() {
        return new ValnezaFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.valneza_fragment, container, false);
        profileImage = (ImageView) view.findViewById(R.id.profile_image);
        nameText = (TextView) view.findViewById(R.id.display_name);
        rankText = (TextView) view.findViewById(R.id.my_rank);
        scoreText = (TextView) view.findViewById(R.id.my_score);
        view.findViewById(R.id.show_ranking).setOnClickListener(v -> {
            // The instanceof check leaves the button without effect in any other host, and also
            // when detached, where getActivity returns null.
            if (getActivity() instanceof ValnezaActivity) {
                ((ValnezaActivity) getActivity()).showRanking();
            }
        });
        // Tapping the rank text retries the lookup, e.g. after showError has put a retry message
        // there.
        rankText.setOnClickListener(v -> loadEntry());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // repository is used as a SessionManager; when getUser returns null, the photo and name
        // stay as the layout defines them.
        SessionManager session = App.get(getContext()).repository;
        User user = session.getUser();
        if (user != null) {
            AvatarLoader.load(profileImage, user.getName(), user.getColor(), user.getPhotoPath(),
                    new CircleTransform(getContext()));
            nameText.setText(user.getName());
        }
        loadEntry();
    }

    /**
     * Looks up the user's entry in the ranking PrefsHelper keeps (type and period).
     */
    private void loadEntry() {
        if (subscription != null) {
            // Unlike a reload that cancels, a lookup in flight is left to finish, so repeated taps
            // on rankText start no new request.
            return;
        }
        RankingSearch search = new RankingSearch();
        search.userId = App.get(getContext()).repository.getUserId();
        search.type = PrefsHelper.getRankingType(getContext());
        search.period = PrefsHelper.getRankingPeriod(getContext());

        // Until the answer comes, the rank field shows the wait text and the score is blank.
        rankText.setText(R.string.wait_for_sec);
        scoreText.setText(null);
        subscription = RankingEntryLoader.create(search)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showEntry, this::showError);
    }

    private void showEntry(RankingEntry entry) {
        subscription = null;
        // rankText is null after onDestroyView; the result is then ignored.
        if (rankText == null) {
            return;
        }
        // A missing user or a rank of 0 or below counts as not ranked, e.g. ranking 0 shows
        // my_rank_none with an empty score.
        if (entry.user == null || entry.user.ranking <= 0) {
            rankText.setText(R.string.my_rank_none);
            scoreText.setText(null);
            return;
        }
        rankText.setText(getString(R.string.my_rank, entry.user.ranking));
        // The score uses the default locale's grouping, e.g. 12345 shows as 12,345 in an English
        // locale.
        scoreText.setText(getString(R.string.my_score, NumberFormat.getInstance().format(entry.user.score)));
    }

    private void showError(Throwable e) {
        subscription = null;
        // getContext is also checked because building the message needs a Context.
        if (rankText == null || getContext() == null) {
            return;
        }
        // The message goes into rankText, which is also the tap target that retries.
        rankText.setText(ErrorMessages.getRetryMessage(getContext(), e));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (subscription != null) {
            subscription.unsubscribe();
            subscription = null;
        }
        // With the views nulled, showEntry and showError return early for a result that arrives
        // later.
        profileImage = null;
        nameText = null;
        rankText = null;
        scoreText = null;
    }
}
