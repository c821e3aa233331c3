/*
 * Lists the users stored as BlockedUser in the default Realm and lets each one be unblocked.
 * onCreate opens a Realm, binds the views and subscribes to an async query whose results feed the
 * adapter through showUsers. When a row's unblock button is tapped, a background transaction
 * deletes the matching record. The query's observable then emits again and the list refreshes,
 * with no manual adapter update. onDestroy ends the subscription and closes the Realm in that
 * order.
 */
package com.valneza.ui.main.more.blocked;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.valneza.R;
import com.valneza.data.model.realm.BlockedUser;
import com.valneza.ui.base.activity.BaseActivity;
import com.valneza.ui.widget.decoration.ListDividerDecoration;
import com.valneza.util.DimensionUtils;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

import rx.Subscription;

public class BlockedUsersActivity extends BaseActivity implements BlockedUsersAdapter.OnUnblockListener {
    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.list) RecyclerView list;
    @BindView(R.id.progress) ProgressBar progress;
    @BindView(R.id.empty_title) TextView emptyText;

    private Realm realm;
    private BlockedUsersAdapter adapter;
    private Subscription subscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This Realm belongs to the UI thread and stays open for the activity's lifetime;
        // onDestroy closes it.
        realm = Realm.getDefaultInstance();

        setContentView(R.layout.blocked_users_activity);
        ButterKnife.bind(this);

        setupToolbar(toolbar);
        setTitle(R.string.blocked_users);

        list.setLayoutManager(new LinearLayoutManager(this));
        list.addItemDecoration(new ListDividerDecoration(this, LinearLayoutManager.VERTICAL,
                DimensionUtils.dpToPx(72F), false));

        adapter = new BlockedUsersAdapter(this);
        list.setAdapter(adapter);

        // findAllAsync first returns results that are not yet loaded and empty. The filter drops
        // that emission, so the empty text does not flash before the query finishes. Later changes
        // to the table, such as a deletion, emit again.
        subscription = realm
                .where(BlockedUser.class)
                .findAllAsync()
                .asObservable()
                .filter(RealmResults::isLoaded)
                .subscribe(this::showUsers);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unsubscribing before closing the Realm stops change emissions from reaching a closed
        // instance.
        if (subscription != null) {
            subscription.unsubscribe();
            subscription = null;
        }

        if (realm != null) {
            realm.close();
            realm = null;
        }
    }

    public void showUsers(List<BlockedUser> users) {
        // Loading is over after the first emission that passes the filter, so the spinner is
        // hidden once and stays hidden.
        if (progress != null && progress.getVisibility() == View.VISIBLE) {
            progress.setVisibility(View.GONE);
        }

        if (adapter != null) {
            adapter.setUsers(users);

            if (emptyText != null) {
                // The empty text is shown only when the loaded list has no rows, for example after
                // the last user is unblocked.
                emptyText.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public void onUnblock(BlockedUser user, int position) {
        // The id is read here on the UI thread. A managed object cannot be used from the
        // transaction's background thread, so the transaction looks the record up again by id.
        long userId = user.getId();

        realm.executeTransactionAsync(r -> deleteBlockedUser(userId, user, r));
    }

    private static void deleteBlockedUser(long userId, BlockedUser blockedUser, Realm realm) {
        BlockedUser managedBlockedUser = realm
                .where(BlockedUser.class)
                .equalTo("id", userId)
                .findFirst();

        // findFirst returns null if the record is already gone, for example after two quick taps
        // on unblock, so the delete is skipped.
        if (managedBlockedUser != null) {
            managedBlockedUser.deleteFromRealm();
        }
    }
}
