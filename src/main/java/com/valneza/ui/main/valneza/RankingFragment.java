/*
 * Shows a ranking as one list: a header row with the ranking info and a FAQ button, then one row
 * per ranked user. loadRanking builds a request from the type and period in PrefsHelper, cancels
 * any request in flight and delivers the RankingInfo on the main thread to the adapter and the
 * ListStatus, which also uses loadRanking to retry. status marks the view as alive; onDestroyView
 * cancels the request and nulls it, so a late result is ignored. Tapping a user row opens that
 * user's profile.
 */
package com.valneza.ui.main.valneza;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valneza.R;
import com.valneza.backend.proto.ranking.messages.RankingData.RankingInfo;
import com.valneza.backend.proto.ranking.messages.RankingData.RankingRequest;
import com.valneza.backend.proto.ranking.messages.RankingData.RankingUser;
import com.valneza.data.model.realm.User;
import com.valneza.observable.request.RankingLoader;
import com.valneza.ui.base.fragment.BaseFragment;
import com.valneza.ui.base.fragment.ListStatus;
import com.valneza.ui.call.OutgoingCallActivity;
import com.valneza.ui.main.profile.UserProfileActivity;
import com.valneza.ui.main.users.RankingInfoItemView;
import com.valneza.ui.main.users.RankingUserItemView;
import com.valneza.util.PrefsHelper;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * The ranking page: the period and update time on top, then the ranked users best first. A row
 * opens the user's profile; its buttons call the user, paid or collect.
 */
public class RankingFragment extends BaseFragment {

    private RankingAdapter adapter;
    private ListStatus status;
    /**
     * The request in flight, or null; loadRanking cancels it before starting another.
     */
    private Subscription subscription;

    public static RankingFragment newInstance() {
        return new RankingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ranking_fragment, container, false);
        RecyclerView list = (RecyclerView) view.findViewById(R.id.list);
        // ListStatus gets loadRanking as its retry action.
        status = new ListStatus(view, this::loadRanking);

        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new RankingAdapter();
        list.setAdapter(adapter);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loads each time the view is created, because onDestroyView cancelled any earlier
        // request.
        loadRanking();
    }

    /**
     * The ranking type and period are the ones PrefsHelper keeps.
     */
    void loadRanking() {
        // Unsubscribing the old request stops a slower earlier answer from overwriting the new
        // one.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        RankingRequest request = new RankingRequest();
        request.type = PrefsHelper.getRankingType(getContext());
        request.period = PrefsHelper.getRankingPeriod(getContext());

        // showLoading runs before the subscription, so the loading state is already up even if the
        // answer arrives at once.
        status.showLoading();
        subscription = RankingLoader.create(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showRanking, this::showError);
    }

    private void showRanking(RankingInfo info) {
        // Cleared on success and on error, so the next loadRanking has nothing to cancel.
        subscription = null;
        // status is null after onDestroyView; the result is then dropped.
        if (status == null) {
            return;
        }
        adapter.setRanking(info);
        // With no users the adapter still holds the header row; e.g. a length of 0 gives an item
        // count of 1 while status shows ranking_empty.
        status.showLoaded(info.users.length == 0, R.string.ranking_empty);
    }

    private void showError(Throwable e) {
        subscription = null;
        if (status != null) {
            status.showError(e);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (subscription != null) {
            subscription.unsubscribe();
            subscription = null;
        }
        status = null;
    }

    /**
     * Takes a View so it can serve directly as a click listener method reference.
     */
    private void showFaq(View view) {
        new AlertDialog.Builder(view.getContext())
                .setTitle(R.string.ranking_faq)
                .setMessage(R.string.ranking_faq_message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Row 0 is the ranking header; the users follow.
     */
    private final class RankingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int TYPE_INFO = 0;
        private static final int TYPE_USER = 1;

        /**
         * Null until the first result arrives; getItemCount then reports no rows, not even the
         * header.
         */
        private RankingInfo info;

        void setRanking(RankingInfo info) {
            this.info = info;
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // Only position 0 is the header, so every user position is shifted by one.
            return position == 0 ? TYPE_INFO : TYPE_USER;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == TYPE_INFO) {
                RankingInfoItemView view = (RankingInfoItemView) inflater.inflate(R.layout.ranking_info_item_view, parent, false);
                // The FAQ listener is attached once, when the header view is created, not on each
                // bind.
                view.findViewById(R.id.ranking_info_item_faq).setOnClickListener(RankingFragment.this::showFaq);
                // An empty anonymous subclass, because RecyclerView.ViewHolder is abstract and the
                // header needs no fields of its own.
                return new RecyclerView.ViewHolder(view) {
                };
            }
            return new RankingUserHolder((RankingUserItemView) inflater.inflate(R.layout.ranking_user_item_view, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Position 1 shows info.users[0], position 2 shows info.users[1], and so on.
            if (position == 0) {
                ((RankingInfoItemView) holder.itemView).showRanking(info);
            } else {
                ((RankingUserHolder) holder).bind(info.users[position - 1]);
            }
        }

        @Override
        public int getItemCount() {
            // One extra row for the header, e.g. 10 users give 11 rows.
            return info == null ? 0 : info.users.length + 1;
        }
    }

    private final class RankingUserHolder extends RecyclerView.ViewHolder {
        /**
         * The row's current user, updated by bind so the listeners, made once per holder, act on
         * the row as it is shown now.
         */
        private RankingUser user;

        RankingUserHolder(RankingUserItemView itemView) {
            super(itemView);
            itemView.setOnClickListener(v -> {
                // Ignores the tap before the first bind or when the entry has no callInfo, which
                // the profile and both calls all need.
                if (user != null && user.callInfo != null) {
                    UserProfileActivity.startForId(v.getContext(), user.callInfo.id);
                }
            });
            itemView.findViewById(R.id.ranking_user_item_call).setOnClickListener(v -> {
                if (user != null && user.callInfo != null) {
                    // The call screens take a User, so one is built from the entry's callInfo on
                    // each tap.
                    OutgoingCallActivity.startCallIfAffordable(v.getContext(), new User(user.callInfo));
                }
            });
            itemView.findViewById(R.id.ranking_user_item_collect_call).setOnClickListener(v -> {
                if (user != null && user.callInfo != null) {
                    OutgoingCallActivity.startCollectCall(v.getContext(), new User(user.callInfo));
                }
            });
        }

        void bind(RankingUser user) {
            this.user = user;
            ((RankingUserItemView) itemView).bindUser(user);
        }
    }
}
