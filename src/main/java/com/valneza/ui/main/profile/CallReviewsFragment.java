/*
 * Review list for the user held by UserProfileActivity, paged through ReviewAdapter in the same
 * way as the standalone reviews screen but for any profile user. onActivityCreated builds the list
 * and calls bindUser if the host already has a user. bindUser stores the id and starts the first
 * page; it is public, so it can also be called once a user becomes available. Pages reach
 * setReviews on the main thread. Failures reach onLoadFailed, which shows the error in the empty
 * text or in a Snackbar. onDestroyView releases views and the pending request.
 */
package com.valneza.ui.main.profile;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.valneza.R;
import com.valneza.data.model.realm.User;
import com.valneza.observable.request.ListSourceLoader;
import com.valneza.proto.api.call.model.CallProto;
import com.valneza.ui.base.fragment.BaseFragment;
import com.valneza.util.ErrorMessages;

import io.grpc.Status;

import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import timber.log.Timber;

public class CallReviewsFragment extends BaseFragment
    implements ReviewAdapter.ReviewListener {
  /****** Fields ********************************************************************************/

  @BindView(R.id.progress)
  ProgressBar progress;
  @BindView(R.id.list)
  RecyclerView list;
  @BindView(R.id.empty_title)
  TextView emptyText;


  private Unbinder unbinder;
  private ReviewAdapter adapter;
  private Subscription subscription;
  /**
   * Saved by bindUser so that every later loadMore asks for the same user; it stays 0 until
   * bindUser runs.
   */
  private long userId;

  /****** Construction **************************************************************************/

  public static CallReviewsFragment newInstance() {
    return new CallReviewsFragment();
  }

  /****** UI-related ****************************************************************************/

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.call_reviews_fragment, container, false);
    unbinder = ButterKnife.bind(this, view);

    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // The cast ties this fragment to UserProfileActivity; hosting it in any other activity throws
    // ClassCastException here.
    UserProfileActivity activity = (UserProfileActivity) getActivity();
    User user = activity.user;

    list.setItemAnimator(null);
    list.setLayoutManager(new LinearLayoutManager(activity));
    adapter = new ReviewAdapter(this);
    list.setAdapter(adapter);

    if (user != null) {
      bindUser(user);
    }
  }

  public void bindUser(User user) {
    // The adapter exists only after onActivityCreated, so an earlier bindUser call does nothing at
    // all.
    if (adapter != null) {
      userId = user.getId();
      adapter.setUserId((int) user.getId());
      // If a page is still loading, a new user updates the id but no new request starts.
      if (!adapter.isLoading()) {
        adapter.setLoading(true);
        loadMore();
      }
    }
  }

  public void setReviews(List<CallProto.Review> reviews) {
    if (progress != null && progress.getVisibility() == View.VISIBLE) {
      progress.setVisibility(View.GONE);
    }
    if (adapter != null) {
      adapter.setItems(reviews);
      // The empty text follows the adapter's total item count after the new batch, not the size of
      // the batch itself.
      if (emptyText != null) {
        emptyText.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    // With the subscription dropped, no result can arrive after unbind nulls the view fields
    // below.
    if (subscription != null) {
      subscription.unsubscribe();
      subscription = null;
    }

    unbinder.unbind();
  }

  @Override
  public void loadMore() {
    if (adapter != null) {
      adapter.setLoading(true);
      CallProto.ReviewRequest request = new CallProto.ReviewRequest();
      request.userId = userId;
      request.lastCreated = adapter.getLastCreated();
      Timber.d("onLoadMore lastCreated=%d", request.lastCreated);
      subscription = ListSourceLoader.create(request)
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(this::setReviews, this::onLoadFailed);
    }
  }

  private void onLoadFailed(Throwable e) {
    if (progress != null && progress.getVisibility() == View.VISIBLE) {
      progress.setVisibility(View.GONE);
    }
    // Not loading any more, so bindUser or a scroll can ask again.
    if (adapter != null) {
      adapter.setLoading(false);
    }
    // ErrorMessages builds the text from the throwable and is given getErrorText, which turns a
    // gRPC Status into a string.
    String message = ErrorMessages.getMessage(getContext(), e, this::getErrorText);
    if (emptyText != null) {
      // When the list is empty the error replaces the empty message; when reviews are already
      // listed it shows briefly in a Snackbar anchored to the empty text, and the list stays in
      // place.
      if (adapter != null && adapter.getItemCount() == 0) {
        emptyText.setText(message);
        emptyText.setVisibility(View.VISIBLE);
      } else {
        Snackbar.make(emptyText, message, Snackbar.LENGTH_SHORT).show();
      }
    }
    Timber.e(e, "Failed to get reviews");
  }

  /**
   * Every status maps to the same generic error string.
   */
  private String getErrorText(Status status) {
    return getString(R.string.error_unknown);
  }

  @Override
  public void onReviewClicked(CallProto.Review review) {
  }
}
