/*
 * Full-screen list of the signed-in user's call reviews, paged through ReviewAdapter. onCreate
 * binds views, injects sessionManager, sets up the list and requests the first page. Each request
 * carries the session user's id and the adapter's last creation time. Results arrive on the main
 * thread in setReviews, which hands them to the adapter and updates the empty message, and
 * failures go to onLoadFailed. The adapter's loading flag is shared by these paths, and onDestroy
 * drops the pending request.
 */
package com.valneza.ui.main.profile;

import android.content.Context;
import android.content.Intent;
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

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.valneza.App;
import com.valneza.R;
import com.valneza.data.SessionManager;
import com.valneza.observable.request.ListSourceLoader;
import com.valneza.proto.api.call.model.CallProto;
import com.valneza.ui.base.activity.BaseActivity;

import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import timber.log.Timber;

public class CallReviewsActivity extends BaseActivity implements ReviewAdapter.ReviewListener {
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.list)
    RecyclerView list;
    @BindView(R.id.progress)
    ProgressBar progress;
    @BindView(R.id.empty_title)
    TextView emptyText;

    /**
     * Filled by the injection call in onCreate, so it is null before then and loadMore cannot run
     * earlier.
     */
    SessionManager sessionManager;

    private ReviewAdapter adapter;
    private Subscription subscription;

    /**
     * The Answers content-view event is logged right after startActivity returns, not once the
     * screen has appeared.
     */
    public static void launch(Context context) {
        context.startActivity(new Intent(context, CallReviewsActivity.class));
        Answers.getInstance().logContentView(
                new ContentViewEvent().putContentType("Reviews"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_reviews_activity);

        ButterKnife.bind(this);

        // Injection must come before the adapter setup below, which reads the signed-in user from
        // sessionManager.
        App.get((Context) this).getComponent().inject(this);

        setupToolbar(toolbar);
        setTitle(R.string.title_reviews);

        // With no item animator, newly added pages simply appear without change animations.
        list.setItemAnimator(null);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ReviewAdapter(this);
        adapter.setUserId((int) sessionManager.getUser().getId());
        list.setAdapter(adapter);

        // The guard stops a second first-page request from starting if the adapter already reports
        // loading.
        if (!adapter.isLoading()) {
            adapter.setLoading(true);
            loadMore();
        }
    }

    public void setReviews(List<CallProto.Review> reviews) {
        // Only the first page that arrives finds the progress bar visible; later pages skip this
        // step.
        if (progress != null && progress.getVisibility() == View.VISIBLE) {
            progress.setVisibility(View.GONE);
        }
        if (adapter != null) {
            adapter.setItems(reviews);
        }
        if (emptyText != null) {
            // The empty message follows the adapter's total after the batch is added, not the
            // size of the batch just delivered.
            emptyText.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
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
    public void onDestroy() {
        super.onDestroy();
        // Unsubscribing stops a pending load from reaching setReviews or onLoadFailed after the
        // activity is destroyed.
        if (subscription != null) {
            subscription.unsubscribe();
            subscription = null;
        }
    }

    @Override
    public void loadMore() {
        if (adapter != null) {
            adapter.setLoading(true);
            CallProto.ReviewRequest request = new CallProto.ReviewRequest();
            // The request pairs the session user's id with the adapter's last creation time, which
            // acts as the paging cursor that Timber logs below.
            request.userId = sessionManager.getUserId();
            request.lastCreated = adapter.getLastCreated();
            Timber.d("onLoadMore lastCreated=%d", request.lastCreated);
            // Each call replaces the stored subscription, so onDestroy unsubscribes only the most
            // recent request.
            subscription = ListSourceLoader.create(request)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::setReviews, this::onLoadFailed);
        }
    }

    /**
     * Failures are logged; the progress bar goes and loading ends, so a scroll can ask again.
     */
    private void onLoadFailed(Throwable e) {
        Timber.e(e, "Failed to get reviews");
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
        if (adapter != null) {
            adapter.setLoading(false);
        }
    }

    @Override
    public void onReviewClicked(CallProto.Review review) {
    }
}
