/*
 * Shows the ringing screen for one incoming call, whose id and collect-call flag come from the
 * launching intent. onCreate looks up the call's room parameters in CallService and, without an id
 * or parameters, closes at once. Otherwise it builds the caller's User, hosts an
 * IncomingCallFragment, and registers for EventBus call events. An ended event for this call
 * closes the screen. An answered event either swaps in PrivateCallFragment or, for another call,
 * dismisses this one. onDestroy asks the fragment to deny the call, which only takes effect while
 * it is still ringing, and removes the stored parameters.
 */
package com.valneza.ui.call;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationManagerCompat;
import android.transition.Fade;
import android.view.View;
import android.view.WindowManager;

import com.oldroid.rtc.call.event.CallAnsweredEvent;
import com.oldroid.rtc.call.event.CallEndedEvent;
import com.valneza.App;
import com.valneza.R;
import com.valneza.Screens;
import com.valneza.data.model.realm.User;
import com.valneza.proto.api.call.model.CallProto;
import com.valneza.service.call.CallService;
import com.valneza.util.SdkVersion;
import com.valneza.util.transition.SharedElementTransition;

import timber.log.Timber;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class IncomingCallActivity extends BaseCallActivity {

  String callId;
  boolean collectCall;
  private IncomingCallFragment fragment;

  public static void start(Context context, String callId, boolean collectCall) {
    Intent intent = new Intent(context, IncomingCallActivity.class);
    intent.putExtra("call.id", callId);
    intent.putExtra("collect.call", collectCall);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // On Lollipop and later, the immersive fullscreen flags are set before super.onCreate, so the
    // window starts without status or navigation bars.
    if (SdkVersion.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

      getWindow().getDecorView()
          .setSystemUiVisibility(
              View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                  | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                  | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
    super.onCreate(savedInstanceState);
    Timber.d("onCreate");

    // A missing intent yields a null id and a false collect-call flag, and both lead to the early
    // exit below.
    callId = getIntent() != null ? getIntent().getStringExtra("call.id") : null;
    collectCall = getIntent() != null && getIntent().getBooleanExtra("collect.call", false);

    // The parameters come from CallService by call id. They are null when the intent is missing or
    // nothing is stored for that id.
    CallProto.RoomParameters roomParameters = getIntent() != null ? CallService.getIncomingParams(callId) : null;

    if (callId == null || roomParameters == null) {
      Timber.d("finishing this callId=%s roomParameters=%s", callId, roomParameters);
      // In the foreground the screen just closes. Otherwise the launcher screen opens with a fade
      // before this one finishes.
      if (App.get(this).isInForeground()) {
        finish();
      } else {
        startActivity(new Intent(this, Screens.launcherActivity));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
      }
      return;
    }

    // user, collectCall and callId must be set before the fragment is created, because
    // IncomingCallFragment.onCreate copies all three from this activity.
    user = new User(roomParameters.caller);

    callId = getIntent().getStringExtra("call.id");

    fragment = IncomingCallFragment.newInstance();

    Timber.d("commiting incomingCallFragment");

    getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.root, fragment, "root")
        .commit();
    // Running the transaction now creates the fragment and binds its views, so
    // fragment.profileImage is ready before showPrivateCall can use it.
    getSupportFragmentManager().executePendingTransactions();

    Timber.d("incomingCallFragment committed");

    onCallScreenReady();

    // Registration comes last; a sticky CallEndedEvent that is already posted is delivered during
    // this call.
    EventBus.getDefault().register(this);
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Each resume cancels the notification posted under this id.
    NotificationManagerCompat.from(this).cancel(313388);
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    // The fragment skips the deny when its state is no longer ringing. endCall,
    // dismissForOtherCall, showPrivateCall and the timeout all change that state first.
    if (fragment != null) {
      fragment.denyCall(false);
    }

    if (callId != null) {
      CallService.removeIncomingParams(callId);
    }

    super.onDestroy();
  }

  @Subscribe(sticky = true)
  public void onCallEnded(CallEndedEvent event) {
    // The sticky event is removed even when its id belongs to another call, so it is not delivered
    // again on a later registration.
    EventBus.getDefault().removeStickyEvent(event);

    if (event.callId.equals(callId)) {
      // A plain @Subscribe runs on the posting thread, so the UI work is moved to the main thread.
      runOnUiThread(() -> {
        endCall();
      });
    }
  }

  /**
   * Marking the fragment finished before finish() stops onDestroy from sending a deny for a call
   * that already ended.
   */
  private void endCall() {
    if (privateCallFragment != null) {
      privateCallFragment.finishCall();
    }

    if (fragment != null) {
      fragment.setCallState(IncomingCallFragment.CALL_FINISHED);
    }
    finish();
  }

  @Subscribe
  public void onCallAnswered(CallAnsweredEvent event) {
    // When another call is answered, this screen is dismissed. When this call is answered, the
    // call view is shown instead.
    if (!event.callId.equals(callId)) {
      runOnUiThread(() -> {
        dismissForOtherCall();
      });
    } else {
      runOnUiThread(() -> {
        showPrivateCall();
      });
    }
  }

  private void dismissForOtherCall() {
    if (fragment != null) {
      fragment.setCallState(IncomingCallFragment.CALL_FINISHED);
    }
    finish();
  }

  /**
   * Setting CALL_CONNECTING first makes the later deny in onDestroy a no-op. On Lollipop and
   * later, the ringing avatar is passed as a shared element to the view named "profile" in
   * PrivateCallFragment.
   */
  private void showPrivateCall() {
    //replace incoming call fragment with PrivateCallFragment
    if (fragment != null) {
      fragment.setCallState(IncomingCallFragment.CALL_CONNECTING);
    }

    getWindow().getDecorView().setBackgroundColor(Color.BLACK);
    privateCallFragment = PrivateCallFragment.newInstance();
    if (SdkVersion.isSdkAtLeast(Build.VERSION_CODES.M)) {
      privateCallFragment.setSharedElementEnterTransition(new SharedElementTransition());
      privateCallFragment.setEnterTransition(new Fade());
    }
    FragmentTransaction transaction = getSupportFragmentManager()
        .beginTransaction();

    if (SdkVersion.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
      transaction.addSharedElement(fragment.profileImage, "profile");
    }

    transaction
        .replace(R.id.root, privateCallFragment, "root")
        .commit();
  }
}
