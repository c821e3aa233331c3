package com.valneza.ui.call;

import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.oldroid.rtc.call.event.CallCancelledEvent;
import com.oldroid.rtc.call.event.CallConnectedEvent;
import com.oldroid.rtc.call.event.CallHangupEvent;
import com.oldroid.rtc.call.event.UserLeftEvent;
import com.valneza.App;
import com.valneza.R;
import com.valneza.data.SessionManager;
import com.valneza.data.model.realm.User;
import com.valneza.service.call.CallService;
import com.valneza.util.CallErrorMapper;
import com.valneza.util.ToastUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

/**
 * The host of the call screens. Its layout is one container, R.id.root, for the screen's
 * fragment. Subclasses register on EventBus; this class unregisters them and ends the call on the
 * service events that no subclass handles: the other side hanging up or leaving, the server
 * cancelling the call, and call errors.
 */
public abstract class BaseCallActivity extends AppCompatActivity {

    /** When the last call was started from anywhere; OutgoingCallActivity throttles on it. */
    static long lastCallTime;

    public SessionManager sessionManager;

    /** The other side of the call. */
    User user;
    /** The live call, once connected or answered. */
    PrivateCallFragment privateCallFragment;
    /**
     * The call ended from the other side or the server (hearts out, cancelled, failed), so
     * leaving the screen must not hang up again.
     */
    boolean pointsExhausted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.get(this).getComponent().inject(this);
        setContentView(R.layout.call_activity);
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        // What an earlier call left on the bus must not end or connect this one.
        EventBus bus = EventBus.getDefault();
        bus.removeStickyEvent(CallHangupEvent.class);
        bus.removeStickyEvent(UserLeftEvent.class);
        bus.removeStickyEvent(CallCancelledEvent.class);
        bus.removeStickyEvent(CallConnectedEvent.class);
    }

    /** The billing key for in-call heart purchases. */
    String getBillingKey() {
        return getString(R.string.billing_public_key);
    }

    /**
     * The call screen is up: it stays on, and shows over the lock screen.
     */
    void onCallScreenReady() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    @Override
    public void onBackPressed() {
        if (privateCallFragment != null && privateCallFragment.isAdded()) {
            if (privateCallFragment.canLeave(true)) {
                privateCallFragment.onHangupPressed();
            }
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    /** The other side hung up; the service waits for this side to hang up too. */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onCallHangup(CallHangupEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        CallService.hangup(this, 0);
        endCall(R.string.peer_disconnected);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onUserLeft(UserLeftEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        endCall(R.string.peer_disconnected);
    }

    /** The server ended the call before it connected: no answer, busy, rejected... */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onCallCancelled(CallCancelledEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        endCall(CallErrorMapper.getErrorResId(event.status));
    }

    /** A signalling or peer-connection failure ends the call. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallError(Throwable error) {
        Timber.e(error, "call failed");
        CallService.hangup(this, 0);
        endCall(R.string.call_failed);
    }

    private void endCall(int messageRes) {
        if (isFinishing()) {
            return;
        }
        pointsExhausted = true;
        if (privateCallFragment != null) {
            privateCallFragment.finishCall();
        }
        ToastUtils.show(this, messageRes);
        finish();
    }
}
