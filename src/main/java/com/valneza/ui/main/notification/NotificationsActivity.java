/*
 * Shows the stored Notification records by observing an async Realm query. Each loaded result set
 * is copied, reversed and handed to the adapter, and the empty text is toggled. The Realm instance
 * and the subscription are opened in onCreate and released in onDestroy, so they last as long as
 * the screen. The launching intent, any later intent from onNewIntent and an intent built for each
 * tapped row all go to NotificationHelper.markNotificationReadAsync.
 */
package com.valneza.ui.main.notification;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valneza.R;
import com.valneza.data.model.realm.Notification;
import com.valneza.ui.base.activity.BaseActivity;
import com.valneza.ui.main.profile.UserProfileActivity;
import com.valneza.ui.widget.decoration.ListDividerDecoration;
import com.valneza.util.DimensionUtils;
import com.valneza.util.NotificationHelper;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Subscription;

/**
 * The notices the server sent, newest first, with NotificationHelper's icon and text for each.
 * Unread ones are shown in bold. Opening the screen from a notice marks that notice read; tapping
 * a row marks it read and opens the profile of the user it is about, if any.
 */
public class NotificationsActivity extends BaseActivity {

    /**
     * createIntent puts the notice id under this key, and that intent is what gets passed to
     * markNotificationReadAsync.
     */
    private static final String EXTRA_NOTIFICATION_ID = "notification.id";

    /**
     * Kept open for the life of the screen so the async query results stay live; closed in
     * onDestroy.
     */
    private Realm realm;
    /**
     * Subscription to the query's change stream; it is unsubscribed before the Realm is closed.
     */
    private Subscription subscription;
    private NotificationAdapter adapter;
    private TextView emptyText;

    /**
     * The screen opened from the system notification of one notice; that notice is marked read.
     */
    public static Intent createIntent(Context context, String notificationId) {
        Intent intent = new Intent(context, NotificationsActivity.class);
        intent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        return intent;
    }

    /**
     * Plain launch with no notice id extra.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, NotificationsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notifications_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupToolbar(toolbar);
        setTitle(R.string.notifications);

        emptyText = (TextView) findViewById(R.id.empty_title);
        RecyclerView list = (RecyclerView) findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.addItemDecoration(new ListDividerDecoration(this, LinearLayoutManager.VERTICAL,
                DimensionUtils.dpToPx(72F), false));
        adapter = new NotificationAdapter();
        list.setAdapter(adapter);

        // This runs on every creation, including re-creation after a configuration change, with
        // the same launching intent.
        NotificationHelper.markNotificationReadAsync(getIntent());

        realm = Realm.getDefaultInstance();
        // findAllAsync returns at once with an unloaded result. The isLoaded filter drops that
        // first emission, so the empty text is not shown before the query finishes. Later
        // emissions arrive as the stored notices change.
        subscription = realm.where(Notification.class)
                .findAllAsync()
                .asObservable()
                .filter(RealmResults::isLoaded)
                .subscribe(this::showNotifications);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A notice opened while this screen already exists arrives here instead of onCreate. The
        // new intent is the one marked read, because getIntent() still returns the first one.
        NotificationHelper.markNotificationReadAsync(intent);
    }

    /**
     * Stored in arrival order, so the list is reversed to put the newest first.
     */
    private void showNotifications(List<Notification> notifications) {
        // RealmResults cannot be reordered in place, so it is copied before reversing. Example:
        // stored A, B, C are listed C, B, A; zero stored notices shows the empty text.
        List<Notification> items = new ArrayList<>(notifications);
        Collections.reverse(items);
        adapter.setItems(items);
        emptyText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void onNotificationClick(Notification notification) {
        // Builds an intent carrying only this notice's id, so a tap goes through the same
        // mark-read path as a launch from the system notification.
        NotificationHelper.markNotificationReadAsync(createIntent(this, notification.getId()));
        switch (notification.getType()) {
            // Rankings, friends and call reviews are about another user.
            case 400:
            case 401:
            case 500:
            case 501:
            case 700:
            case 701:
                // A sender id of 0 or below opens no profile. Other types only mark the notice
                // read.
                if (notification.getSenderId() > 0) {
                    UserProfileActivity.startForId(this, notification.getSenderId());
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribing first stops change callbacks before their Realm is closed. Nulling both
        // fields makes a repeated call skip these steps.
        if (subscription != null) {
            subscription.unsubscribe();
            subscription = null;
        }
        if (realm != null) {
            realm.close();
            realm = null;
        }
    }

    private final class NotificationAdapter extends RecyclerView.Adapter<NotificationViewHolder> {
        /**
         * Starts as an empty immutable list, so getItemCount returns 0 before the first query
         * result.
         */
        private List<Notification> items = Collections.emptyList();

        void setItems(List<Notification> items) {
            this.items = items;
            // The whole list is redrawn on each update, since no diff of old and new lists is
            // computed.
            notifyDataSetChanged();
        }

        @Override
        public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.notification_item_view, parent, false);
            return new NotificationViewHolder(view);
        }

        @Override
        public void onBindViewHolder(NotificationViewHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private final class NotificationViewHolder extends RecyclerView.ViewHolder {
        private final ImageView iconView;
        private final TextView textView;
        /**
         * The notice bound last; the click listener reads it, so a recycled holder reports the row
         * it currently shows.
         */
        private Notification notification;

        NotificationViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.notification_icon);
            textView = (TextView) itemView.findViewById(R.id.notification_text);
            itemView.setOnClickListener(v -> {
                // This is null until the first bind, so a tap before binding does nothing.
                if (notification != null) {
                    onNotificationClick(notification);
                }
            });
        }

        void bind(Notification notification) {
            this.notification = notification;
            Context context = itemView.getContext();
            iconView.setImageDrawable(NotificationHelper.getNotificationIcon(context, notification));
            textView.setText(NotificationHelper.getNotificationTitle(context, notification));
            // State 2 is read.
            textView.setTypeface(null, notification.getState() == 2 ? Typeface.NORMAL : Typeface.BOLD);
        }
    }
}
