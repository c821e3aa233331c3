/*
 * Runs the screen of a live one-to-one call; most fields it uses come from BaseCallFragment.
 * onCreate borrows the EGL context and peer connection from CallService, creating its own EGL
 * context when the service has none; the views bind through ButterKnife, and call events arrive
 * from EventBus only between onStart and onStop. Hang-up, the host's endCall and onDestroyView all
 * lead into finishCall or releaseMedia, and the finished flag makes the first end final. Heart
 * purchases made during the call are confirmed through PurchaseSaver and update the shown balance.
 */
package com.valneza.ui.call;

import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.oldroid.inapp.v3.Purchase;
import com.oldroid.inapp.v3.PurchaseManager;
import com.oldroid.rtc.call.SignalingClient;
import com.oldroid.rtc.call.event.CallConnectedEvent;
import com.oldroid.rtc.call.event.CallStateChangedEvent;
import com.oldroid.rtc.call.event.GiftEvent;
import com.valneza.R;
import com.valneza.backend.proto.ranking.messages.RankingData;
import com.valneza.data.Catalog;
import com.valneza.data.model.realm.User;
import com.valneza.observable.request.PurchaseSaver;
import com.valneza.proto.api.call.model.CallProto;
import com.valneza.service.call.CallService;
import com.valneza.ui.widget.MessageBubble;
import com.valneza.ui.widget.dialog.PurchaseDialog;
import com.valneza.util.ErrorMessages;
import com.valneza.util.PrefsHelper;
import com.valneza.util.ToastUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.webrtc.EglBase;
import org.webrtc.RendererCommon;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import timber.log.Timber;

/**
 * The live one-to-one call: the two videos, the other side's profile, gifts given and received
 * in speech bubbles, the hearts left, in-call heart purchases and hang-up. It uses the call's EGL
 * context and peer connection from CallService.
 */
public class PrivateCallFragment extends BaseCallFragment {

    private Unbinder unbinder;
    /** This fragment made eglBase itself (the service had none) and releases it. */
    private boolean ownEglBase;
    /**
     * Set once by finishCall; it blocks a second teardown and stops a late CallConnectedEvent from
     * marking the call active again.
     */
    private boolean finished;
    private Subscription receiptSubscription;

    public static PrivateCallFragment newInstance() {
        return new PrivateCallFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eglBase = CallService.getEglBase();
        if (eglBase == null) {
            eglBase = EglBase.create();
            ownEglBase = true;
        }
        callSession = CallService.getPeerConnectionClient();
        // Starts the timer logged by finishCall; onCallConnected resets it, so the logged duration
        // counts from connection when the call connected and from creation when it never did.
        startTime = System.currentTimeMillis();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.private_call_fragment, container, false);
        unbinder = ButterKnife.bind(this, view);
        ViewCompat.setTransitionName(profileImage, "profile");
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        messageBubble = new MessageBubble(incomingBubble, incomingMessageText, outgoingBubble, outgoingMessageText);
        controls.setPoints(PrefsHelper.getPoint(getContext()));

        // The host must be a BaseCallActivity or this cast throws; a null user leaves the profile
        // empty until onPeerJoined supplies one.
        User peer = ((BaseCallActivity) getActivity()).user;
        if (peer != null) {
            callInfo = User.toCallInfo(peer);
            bindProfile(callInfo, false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here also delivers a CallConnectedEvent still posted as sticky at once.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        releaseMedia();
        // Unsubscribing keeps a late receipt from updating controls or showing a toast after the
        // view is gone.
        if (receiptSubscription != null) {
            receiptSubscription.unsubscribe();
            receiptSubscription = null;
        }
        super.onDestroyView();
        unbinder.unbind();
        // Only an EGL context this fragment created is released here; the one borrowed from
        // CallService is left to the service.
        if (ownEglBase) {
            eglBase.release();
        }
    }

    /**
     * Ends the call on this screen: the controls go, the videos and the call audio are released.
     * The service has ended (or is ending) the call itself. Safe to call more than once.
     */
    public void finishCall() {
        if (finished) {
            return;
        }
        finished = true;
        active = false;
        // Integer division truncates: 59,999 ms is logged as 59 s.
        Timber.d("call finished after %d s", (System.currentTimeMillis() - startTime) / 1000);
        if (controls != null) {
            controls.setVisibility(View.GONE);
        }
        releaseMedia();
    }

    private void releaseMedia() {
        if (messageBubble != null) {
            messageBubble.clear();
        }
        // Nulled after stop, so the later releaseMedia call from onDestroyView after finishCall
        // does not stop it again.
        if (audioManager != null) {
            audioManager.stop();
            audioManager = null;
        }
        if (localRender != null) {
            localRender.release();
        }
        if (remoteRender != null) {
            remoteRender.release();
        }
    }

    @Override
    RendererCommon.RendererEvents createRendererEvents() {
        return new RendererCommon.RendererEvents() {
            @Override
            public void onFirstFrameRendered() {
                Timber.d("first remote frame");
            }

            @Override
            public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
                Timber.d("remote video %dx%d rotation %d", videoWidth, videoHeight, rotation);
            }
        };
    }

    /** The gifts to give; the chosen one goes through the call session (CallService reports it). */
    @Override
    public void onGiftPressed() {
        PurchaseDialog dialog = PurchaseDialog.gifts(getContext());
        // A static method reference, so the open dialog holds no reference to this fragment.
        dialog.setOnItemSelectedListener(PrivateCallFragment::sendGift);
        dialog.show();
    }

    /**
     * position indexes Catalog.gifts directly, so the dialog's list must follow that array's
     * order; with no call session the gift is dropped without notice.
     */
    private static void sendGift(int position) {
        SignalingClient session = CallService.getCallSession();
        if (session != null) {
            session.sendGift(Catalog.gifts[position]);
        }
    }

    /** A tap on the full-size video shows or hides the control bar. */
    @Override
    protected void onControlsClicked() {
        controls.toggle();
    }

    @Override
    public void onHangupPressed() {
        // The service ends the call first; marking the host then tells it the call is already
        // over, so closing it does not hang up again. host is null once the fragment is detached.
        CallService.hangup(getContext(), 0);
        BaseCallActivity host = (BaseCallActivity) getActivity();
        if (host != null) {
            host.pointsExhausted = true;
        }
        finishCall();
        if (host != null) {
            host.finish();
        }
    }

    //
    // Events of the running call.
    //
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onCallConnected(CallConnectedEvent event) {
        // Removing the sticky event keeps the next onStart registration from delivering it again
        // and resetting startTime.
        EventBus.getDefault().removeStickyEvent(event);
        if (!finished) {
            active = true;
            startTime = System.currentTimeMillis();
        }
    }

    /** The other side joined the room with its profile. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPeerJoined(RankingData.CallInfo info) {
        callInfo = info;
        // callInfo is kept either way; binding waits for bound views, which are null before
        // onCreateView and after unbind.
        if (profileImage != null) {
            bindProfile(info, false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGift(GiftEvent event) {
        // A gift arriving before onViewCreated is skipped, not queued.
        if (messageBubble == null) {
            return;
        }
        String gift = getString(event.gift.titleRes);
        // sent marks a gift this side gave, shown in the outgoing bubble; any other goes in the
        // incoming one.
        if (event.sent) {
            messageBubble.showOutgoing(getString(R.string.gift_sent_bubble, gift));
        } else {
            messageBubble.showIncoming(getString(R.string.gift_received_bubble, gift));
        }
    }

    /** The hearts left; a warning once they run short. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPointsChanged(CallStateChangedEvent event) {
        if (controls != null) {
            controls.setPoints(event.pointsLeft);
        }
        // The toast repeats on every event whose enoughPoints is false, not only the first.
        if (!event.enoughPoints) {
            ToastUtils.show(getContext(), R.string.hearts_running_low);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallDropped(CallProto.CallDroppedEvent event) {
        recentMessages.add(event);
    }

    //
    // PurchaseManager.PurchaseListener: hearts bought during the call are confirmed with the
    // server, which sets the new balance.
    //
    @Override
    public void onPurchaseCompleted(Purchase purchase) {
        // The receipt is handled on the main thread, where receipt.point, the balance the server
        // sets, replaces the shown count.
        receiptSubscription = PurchaseSaver.create(getContext(), purchase)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(receipt -> {
                    if (controls != null) {
                        controls.setPoints(receipt.point);
                    }
                    ToastUtils.show(getContext(), R.string.hearts_purchase_confirmed);
                }, e -> {
                    Timber.e(e, "purchase receipt");
                    // Every status handed to the lambda gets the same not-confirmed text.
                    ToastUtils.show(getContext(), ErrorMessages.getMessage(getContext(), e,
                            status -> getString(R.string.purchase_not_confirmed)));
                });
    }

    @Override
    public void onPurchaseFailed(int responseCode) {
        // A cancel by the user shows nothing; the context check skips the toast once the fragment
        // is detached.
        if (responseCode != PurchaseManager.RESULT_USER_CANCELED && getContext() != null) {
            ToastUtils.show(getContext(), R.string.purchase_failed);
        }
    }
}
