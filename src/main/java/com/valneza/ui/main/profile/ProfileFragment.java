/*
 * Profile list for the user held by UserProfileActivity, backed by ProfileAdapter.
 * onActivityCreated sets up the list and binds the host's user if one is present. bindUser passes
 * the user to the adapter and hides the progress bar. A row click either moves the host pager to
 * index 1 or toggles a switch. A toggle saves or deletes a UserRelation for that user in an async
 * Realm transaction. The Realm instance lives from onStart to onStop.
 */
package com.valneza.ui.main.profile;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.valneza.R;
import com.valneza.data.model.realm.User;
import com.valneza.data.model.realm.UserRelation;
import com.valneza.ui.base.fragment.BaseFragment;
import com.valneza.util.RealmTransactions;

import io.realm.Realm;
import io.realm.RealmAsyncTask;

public class ProfileFragment extends BaseFragment
    implements ProfileContract.ProfileListener {
  @BindView(R.id.list)
  RecyclerView list;
  @BindView(R.id.progress)
  ProgressBar progress;

  private Unbinder unbinder;
  /**
   * Opened in onStart and closed in onStop, so onSwitchToggled must run while the fragment is
   * started.
   */
  private Realm realm;
  private ProfileAdapter adapter;
  private RealmAsyncTask transactionSubscription;

  /****** Life cycle ****************************************************************************/

  public static ProfileFragment newInstance() {
    return new ProfileFragment();
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.profile_fragment, container, false);
    unbinder = ButterKnife.bind(this, view);

    return view;
  }

  @Override
  public void onStart() {
    super.onStart();
    realm = Realm.getDefaultInstance();
  }

  @Override
  public void onStop() {
    super.onStop();
    // The pending transaction task is cancelled first, and only then is the Realm it was started
    // on closed.
    RealmTransactions.cancelTask(transactionSubscription);
    RealmTransactions.closeRealm(realm);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    UserProfileActivity activity = (UserProfileActivity) getActivity();
    User user = activity.user;

    list.setLayoutManager(new LinearLayoutManager(activity));
    adapter = new ProfileAdapter(this);
    list.setAdapter(adapter);

    if (user != null) {
      bindUser(user);
    }
  }

  public void bindUser(User user) {
    // The adapter exists only after onActivityCreated, so bindUser does nothing before then and
    // the progress bar stays visible.
    if (adapter != null) {
      adapter.setUser(user);
      if (progress != null) {
        progress.setVisibility(View.GONE);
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
    unbinder.unbind();
  }

  @Override
  public void onItemBound(ProfileSingleLineItemView view, int position) {
  }

  @Override
  public void onRowClick(ProfileSingleLineItemView.SingleLineItemData itemData, int position) {
    // The position is compared with ProfileAdapter's row constants; the reviews row switches the
    // host pager to index 1 instead of opening a new screen.
    if (position == ProfileAdapter.REVIEWS_ITEM) {
      ViewPager pager = ((UserProfileActivity) getActivity()).pager;
      if (pager != null) {
        pager.setCurrentItem(1);
      }
    } else if (position == ProfileAdapter.SWITCH_ITEM) {
      // A click on the switch row is handled like a toggle and uses the item's checked value as it
      // currently stands.
      onSwitchToggled((ProfileSwitchSingleLineItemView.SwitchItemData) itemData, position);
    }
  }

  @Override
  public void onSwitchToggled(ProfileSwitchSingleLineItemView.SwitchItemData itemData, int position) {
    User user = ((UserProfileActivity) getActivity()).user;
    if (user != null) {
      long userId = user.getId();
      // The transaction block runs on a background thread with the Realm passed to it, so it takes
      // the id as a plain long. Only the most recent task is kept for cancelling.
      transactionSubscription = realm.executeTransactionAsync(realm -> toggleRelation(itemData, userId, realm));
    }
  }

  /**
   * When checked is true, a relation keyed by the user id is inserted or updated; when false, the
   * relation with that id is deleted, and if none exists nothing changes.
   */
  private static void toggleRelation(ProfileSwitchSingleLineItemView.SwitchItemData itemData, long userId, Realm realm) {
    if (itemData.checked) {
      realm.insertOrUpdate(new UserRelation(userId));
    } else {
      UserRelation relation = realm.where(UserRelation.class)
          .equalTo("id", userId).findFirst();
      if (relation != null) {
        relation.deleteFromRealm();
      }
    }
  }
}
