/*
 * Shows the users tab as a grid of cards loaded from the server, filtered and sorted by values
 * kept in PrefsHelper, with the signed-in user left out. loadUsers builds the query, cancels any
 * request still running and subscribes on the main thread. showUsers and showError clear the
 * subscription and update the ListStatus, which also calls loadUsers to retry. status marks the
 * view as alive: onDestroyView cancels the request and nulls it, so late results are dropped. The
 * menu reloads the list or opens the gender filter, and tapping a card opens that user's profile.
 */
package com.valneza.ui.main.users;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.valneza.App;
import com.valneza.R;
import com.valneza.api.rpc.user.nano.UserProto.UserListQuery;
import com.valneza.data.SessionManager;
import com.valneza.data.model.realm.User;
import com.valneza.observable.request.UserListRequest;
import com.valneza.ui.base.fragment.BaseFragment;
import com.valneza.ui.base.fragment.ListStatus;
import com.valneza.ui.main.profile.UserProfileActivity;
import com.valneza.util.PrefsHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * The users tab: a grid of user cards from the server, filtered by the gender, continent, region
 * and sort order kept in PrefsHelper. A card opens the user's profile; the menu refreshes the list
 * and changes the gender filter.
 */
public class UsersFragment extends BaseFragment {

    /**
     * Set by UsersFragmentMembersInjector during the inject call in onCreate; showUsers reads it
     * to drop the signed-in user.
     */
    SessionManager sessionManager;

    private UserCardAdapter adapter;
    private ListStatus status;
    private Subscription subscription;

    public static UsersFragment newInstance() {
        return new UsersFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection runs before any view exists, so sessionManager is already set by the time
        // showUsers can run.
        App.get(getContext()).getComponent().inject(this);
        // Without this, onCreateOptionsMenu is not called and the refresh and filter items never
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.users_fragment, container, false);
        RecyclerView list = (RecyclerView) view.findViewById(R.id.list);
        // ListStatus gets loadUsers as its retry action.
        status = new ListStatus(view, this::loadUsers);

        // The column count comes from a resource, so it can differ between screen configurations.
        list.setLayoutManager(new GridLayoutManager(getContext(), getResources().getInteger(R.integer.user_grid_columns)));
        adapter = new UserCardAdapter();
        list.setAdapter(adapter);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loads each time the view is created, including after a view is recreated, because
        // onDestroyView cancelled any earlier request.
        loadUsers();
    }

    private void loadUsers() {
        // Cancelling the running request keeps an older, slower answer from replacing the result
        // of a newer query, e.g. after a filter change.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        UserListQuery query = new UserListQuery();
        query.sort = PrefsHelper.getSortOrder(getContext());
        query.gender = PrefsHelper.getGender(getContext());
        query.continent = PrefsHelper.getContinent(getContext());
        query.region = PrefsHelper.getMatchRegion(getContext());

        status.showLoading();
        // Results are handled on the main thread because they update the adapter and the status
        // views.
        subscription = UserListRequest.create(query)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showUsers, this::showError);
    }

    private void showUsers(List<User> users) {
        // Cleared on success and on error, so the next loadUsers has nothing to cancel.
        subscription = null;
        // status is null once the view has been destroyed; the result is then dropped.
        if (status == null) {
            return;
        }
        // The signed-in user is not listed.
        long me = sessionManager.getUserId();
        List<User> others = new ArrayList<>(users.size());
        for (User user : users) {
            if (user.getId() != me) {
                others.add(user);
            }
        }
        adapter.setUsers(others);
        // An empty list after filtering, e.g. when the only user returned is the signed-in one,
        // shows the no_users message instead of an empty grid.
        status.showLoaded(others.isEmpty(), R.string.no_users);
    }

    private void showError(Throwable e) {
        subscription = null;
        if (status != null) {
            status.showError(e);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.users_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            loadUsers();
            return true;
        } else if (item.getItemId() == R.id.filter) {
            showGenderFilter();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Choices are any, male and female; they are stored as -1, 1 and 2 (the Gender codes).
     */
    private void showGenderFilter() {
        int gender = PrefsHelper.getGender(getContext());
        // Maps the stored code to a dialog row: 1 goes to row 1, 2 to row 2, and any other value,
        // including -1, to row 0.
        int checked = gender == 1 ? 1 : gender == 2 ? 2 : 0;
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.filter_gender)
                .setSingleChoiceItems(R.array.gender_filter_options, checked, (dialog, which) -> {
                    // Row 0 is stored as -1, and rows 1 and 2 are stored as their own index, so
                    // the row index equals the gender code for every choice except any.
                    PrefsHelper.setGender(getContext(), which == 0 ? -1 : which);
                    dialog.dismiss();
                    // The list reloads at once with the new filter; the dialog is dismissed first,
                    // so it is closed before the loading state shows.
                    loadUsers();
                })
                .show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the request so its result does not arrive for a view that no longer exists.
        if (subscription != null) {
            subscription.unsubscribe();
            subscription = null;
        }
        // Tells showUsers and showError that the view is gone.
        status = null;
    }

    private final class UserCardAdapter extends RecyclerView.Adapter<UserCardHolder> {
        /**
         * Starts empty, so getItemCount works before the first load finishes.
         */
        private List<User> users = Collections.emptyList();

        void setUsers(List<User> users) {
            // Keeps the passed list as it is; notifyDataSetChanged redraws every card.
            this.users = users;
            notifyDataSetChanged();
        }

        @Override
        public UserCardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            UserCardView view = (UserCardView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.user_card_view, parent, false);
            return new UserCardHolder(view);
        }

        @Override
        public void onBindViewHolder(UserCardHolder holder, int position) {
            holder.bind(users.get(position));
        }

        @Override
        public int getItemCount() {
            return users.size();
        }
    }

    private final class UserCardHolder extends RecyclerView.ViewHolder {
        private final UserCardView cardView;
        /**
         * Set by bind, so the click listener, made once per holder, opens whichever user the
         * recycled holder shows now.
         */
        private User user;

        UserCardHolder(UserCardView cardView) {
            super(cardView);
            this.cardView = cardView;
            cardView.setOnClickListener(v -> {
                // user is null only before the first bind.
                if (user != null) {
                    UserProfileActivity.startForUser(v.getContext(), user);
                }
            });
        }

        void bind(User user) {
            this.user = user;
            cardView.setUser(user);
        }
    }
}
