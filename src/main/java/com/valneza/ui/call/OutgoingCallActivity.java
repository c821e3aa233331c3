/*
 * Places an outgoing call to a user passed in the launching intent. The two static entry points
 * share a 700 ms throttle through the static lastCallTime. The paid path also requires a point
 * balance at least equal to the callee's rate, and otherwise offers the store. onCreate hosts
 * CallingFragment and registers for EventBus events handled on the main thread. A connecting event
 * records the call id and swaps in PrivateCallFragment. A low-points event or an ended event for
 * this call finishes the screen. onStop hangs up if the call never reached the connecting stage
 * and did not end for low points.
 */
package com.valneza.ui.call;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.transition.Fade;
import android.view.View;
import android.widget.Toast;

import com.oldroid.rtc.call.event.CallConnectingEvent;
import com.oldroid.rtc.call.event.CallEndedEvent;
import com.oldroid.rtc.call.event.NotEnoughPointsEvent;
import com.valneza.R;
import com.valneza.data.model.realm.User;
import com.valneza.ui.store.StoreActivity;
import com.valneza.util.DialogUtils;
import com.valneza.util.PrefsHelper;
import com.valneza.util.SdkVersion;
import com.valneza.util.ToastUtils;
import com.valneza.util.transition.SharedElementTransition;

import timber.log.Timber;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OutgoingCallActivity extends BaseCallActivity {

  CallingFragment callingFragment;

  boolean collectCall;

  private String callId;

  /**
   * Returns true only when the activity is started. lastCallTime is updated before the balance
   * check, so even a refused attempt throttles the next one. An attempt at 1000 ms followed by one
   * at 1500 ms gives 500 < 700, so the second returns false.
   */
  public static boolean startCallIfAffordable(Context context, User user) {
    if (System.currentTimeMillis() - lastCallTime < 700) {
      Timber.w("Throttle Calling DialogFragment");
      return false;
    }

    lastCallTime = System.currentTimeMillis();

    // An equal balance is enough: 10 points against a rate of 10 starts the call.
    if (PrefsHelper.getPoint(context) >= user.getCallRate()) {
      Intent intent = new Intent(context, OutgoingCallActivity.class);
      intent.putExtra("user", user);
      context.startActivity(intent);
      return true;
    }

    // "Buy" opens the store and cancel just closes the dialog; either way no call starts.
    DialogUtils.builder(context, R.drawable.ic_heart_white_36dp)
        .setMessage(R.string.not_enough_hearts_to_call)
        .setPositiveButton(R.string.buy, (dialog, which) -> openStore(context, dialog, which))
        .setNegativeButton(android.R.string.cancel, null)
        .show();
    return false;
  }

  private static void openStore(Context context, DialogInterface dialog, int which) {
    StoreActivity.start(context);
  }

  /**
   * Collect calls skip the balance check and set the collect-call flag to true.
   */
  public static boolean startCollectCall(Context context, User user) {
    if (System.currentTimeMillis() - lastCallTime < 700) {
      Timber.w("Throttle Calling DialogFragment");
      return false;
    }

    lastCallTime = System.currentTimeMillis();
    Intent intent = new Intent(context, OutgoingCallActivity.class);
    intent.putExtra("user", user);
    intent.putExtra("collect.call", true);
    context.startActivity(intent);
    return true;
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    user = getIntent().getParcelableExtra("user");
    collectCall = getIntent().getBooleanExtra("collect.call", false);
    // Registration happens before the fragment commit, so a sticky CallEndedEvent is delivered
    // now; while callId is still null it cannot match.
    EventBus.getDefault().register(this);

    callingFragment = CallingFragment.newInstance();

    getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.root, callingFragment, "root")
        .commit();
  }

  /**
   * Leaving the screen while still dialing hangs up and shows a toast. pointsExhausted skips this
   * after a low-points finish, and a non-null privateCallFragment skips it once the call is
   * connecting.
   */
  @Override protected void onStop() {
    super.onStop();
    if (!pointsExhausted && privateCallFragment == null) {
      callingFragment.onHangup();
      ToastUtils.show(this, R.string.call_cancelled);
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onCallConnecting(CallConnectingEvent event) {
    Timber.d("callConnecting event=%s", event.callId);

    // Until this event sets callId, no CallEndedEvent can match this screen.
    this.callId = event.callId;

    //replace calling fragment with PrivateCallFragment
    callingFragment.showConnecting();

    privateCallFragment = PrivateCallFragment.newInstance();
    if (SdkVersion.isSdkAtLeast(Build.VERSION_CODES.M)) {
      privateCallFragment.setSharedElementEnterTransition(new SharedElementTransition());
      privateCallFragment.setEnterTransition(new Fade());
    }
    // On Lollipop and later, the immersive flags are applied only here, together with mapping the
    // calling avatar to the view named "profile" in PrivateCallFragment.
    getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
    FragmentTransaction transaction = getSupportFragmentManager()
        .beginTransaction();

    if (SdkVersion.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
      transaction.addSharedElement(callingFragment.profileImage, "profile");
      getWindow().getDecorView().setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
              View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN |
              View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
              View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    transaction
        .replace(R.id.root, privateCallFragment, "root")
        .commit();

    onCallScreenReady();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onNotEnoughPoints(NotEnoughPointsEvent event) {
    // The flag is set before finish(), so onStop neither hangs up again nor shows the cancel
    // toast.
    pointsExhausted = true;
    EventBus.getDefault().removeStickyEvent(event);
    if (privateCallFragment != null) {
      privateCallFragment.finishCall();
    }
    ToastUtils.show(this, R.string.call_finished_due_to_low_hearts);
    finish();
  }

  @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
  public void onCallEndedEvent(CallEndedEvent event) {
    // The sticky event is removed even when it belongs to another call.
    EventBus.getDefault().removeStickyEvent(event);
    Timber.d("onCallEndedEvent callId=%s", event.callId);
    if (event.callId.equals(callId)) {
      if (privateCallFragment != null) {
        privateCallFragment.finishCall();
      }
      Toast.makeText(this, R.string.peer_disconnected, Toast.LENGTH_SHORT).show();
      finish();
    }
  }
}
