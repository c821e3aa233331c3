/*
 * Runs the in-call screen: it binds the local and remote WebRTC video surfaces, the peer's profile
 * header, the message bubbles and a control bar, and ties them to a peer connection, an audio
 * manager and an in-app purchase manager. eglBase must be set before onViewCreated runs. A
 * subclass supplies the remote renderer events and the reaction to taps. active is never set to
 * true in this class, and while it is false, taps on either surface, swapping and leaving are all
 * refused. The purchase manager lives from onActivityCreated to onDestroyView and gets the first
 * chance at every activity result, and video pauses and resumes with the fragment.
 */
package com.valneza.ui.call;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.oldroid.rtc.call.device.CallAudioManager;
import com.oldroid.rtc.call.PeerConnectionClient;
import com.oldroid.rtc.call.RtcClient.CallEvents;
import com.oldroid.inapp.v3.PurchaseManager;
import com.valneza.R;
import com.valneza.data.Catalog;
import com.valneza.proto.api.call.model.CallProto;
import com.valneza.backend.proto.ranking.messages.RankingData;
import com.valneza.ui.base.fragment.BaseFragment;
import com.valneza.ui.main.valneza.ValnezaControlView;
import com.valneza.ui.store.HeartProduct;
import com.valneza.ui.widget.MessageBubble;
import com.valneza.ui.widget.dialog.PurchaseDialog;
import com.valneza.util.AgeCalculator;
import com.valneza.util.AvatarLoader;
import com.valneza.util.BoundedBuffer;
import com.valneza.util.ColorUtils;
import com.valneza.util.DisplayUtil;
import com.valneza.util.DrawableUtils;
import com.valneza.util.glide.CircleTransform;
import timber.log.Timber;

import java.util.Locale;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

public abstract class BaseCallFragment extends BaseFragment implements PurchaseManager.PurchaseListener, ValnezaControlView.ValnezaControlListener {
    @BindView(R.id.local_video_view) protected SurfaceViewRenderer localRender;
    @BindView(R.id.remote_video_view) protected SurfaceViewRenderer remoteRender;
    @BindView(R.id.local_video_layout) protected FrameLayout localRenderLayout;
    @BindView(R.id.remote_video_layout) protected FrameLayout remoteRenderLayout;
    @BindView(R.id.profile_image) protected ImageView profileImage;
    @BindView(R.id.profile_text) protected TextView profileText;
    @BindView(R.id.location) protected TextView locationText;
    @BindView(R.id.incoming_message_bubble) protected FrameLayout incomingBubble;
    @BindView(R.id.incoming_message_text) protected TextView incomingMessageText;
    @BindView(R.id.outgoing_message_bubble) protected FrameLayout outgoingBubble;
    @BindView(R.id.outgoing_message_text) protected TextView outgoingMessageText;
    @BindView(R.id.controls) protected ValnezaControlView controls;

    /**
     * Shared GL context for both renderers. onViewCreated dereferences it, so it must be non-null
     * by then.
     */
    protected EglBase eglBase;

    protected RankingData.CallInfo callInfo;
    /**
     * Stays null until assigned outside this class; onResume and onPause skip it while it is null.
     */
    protected PeerConnectionClient callSession = null;
    protected CallEvents callEventSink = null;
    protected CallAudioManager audioManager = null;
    /**
     * Gates taps, swaps and canLeave; it starts false here.
     */
    protected boolean active = false;
    protected boolean videoEnabled = true;
    protected PurchaseManager purchaseManager;
    protected MessageBubble messageBubble;
    protected long startTime;
    protected BoundedBuffer<CallProto.CallDroppedEvent> recentMessages = new BoundedBuffer<>(20);

    /**
     * False while the local preview sits small in localRenderLayout and the remote video fills
     * remoteRenderLayout. Each active tap on the small surface flips it.
     */
    private boolean renderersSwapped = false;
    /**
     * Swaps which feed is large and which is the small corner preview by moving each renderer into
     * the other's layout. The small one gets the fixed-size top-right params and media-overlay
     * Z-order, so its SurfaceView draws over the large one. It is added at index 0 so other
     * children of localRenderLayout stay above it. The click listeners move too: the small surface
     * always swaps, and the large one always goes to controlsClickListener.
     */
    private View.OnClickListener swapClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!active) {
                return;
            }
            if (renderersSwapped) {
                remoteRenderLayout.removeView(localRender);
                localRenderLayout.removeView(remoteRender);
                remoteRender.setZOrderMediaOverlay(false);
                localRender.setZOrderMediaOverlay(true);

                localRender.setLayoutParams(createLocalLayoutParams());
                remoteRender.setLayoutParams(createRemoteLayoutParams());

                remoteRenderLayout.addView(remoteRender);
                localRenderLayout.addView(localRender, 0);

                localRender.setOnClickListener(swapClickListener);
                remoteRender.setOnClickListener(controlsClickListener);
            } else {
                remoteRenderLayout.removeView(remoteRender);
                localRenderLayout.removeView(localRender);
                localRender.setZOrderMediaOverlay(false);
                remoteRender.setZOrderMediaOverlay(true);

                localRender.setLayoutParams(createRemoteLayoutParams());
                remoteRender.setLayoutParams(createLocalLayoutParams());

                remoteRenderLayout.addView(localRender);
                localRenderLayout.addView(remoteRender, 0);

                localRender.setOnClickListener(controlsClickListener);
                remoteRender.setOnClickListener(swapClickListener);
            }
            // Flipped after the move so the next tap takes the other branch; requestLayout applies
            // the new params.
            renderersSwapped = !renderersSwapped;
            localRender.requestLayout();
            remoteRender.requestLayout();
        }
    };

    protected View.OnClickListener controlsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // controls is nulled on unbind, so a late tap after teardown does nothing.
            if (!active || controls == null) {
                return;
            }
            onControlsClicked();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("onCreate");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Assumes the views are already bound and eglBase is already set; either missing throws
        // here.
        controls.setListener(this);

        // Create video renderers.
        localRender.init(eglBase.getEglBaseContext(), null);
        remoteRender.init(eglBase.getEglBaseContext(), createRendererEvents());

        // Only the local preview starts as an overlay, matching renderersSwapped being false. The
        // local feed is mirrored and the remote one is not, and both crop to fill their bounds
        // while keeping the aspect ratio.
        localRender.setZOrderMediaOverlay(true);
        remoteRender.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        remoteRender.setMirror(false);
        localRender.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        localRender.setMirror(true);

        // Add click handler to surfaces.
        remoteRender.setOnClickListener(controlsClickListener);
        localRender.setOnClickListener(swapClickListener);

        localRender.requestLayout();
        remoteRender.requestLayout();

        // The audio manager is created and started with the view, and its readiness callback is
        // onAudioReady.
        audioManager = CallAudioManager.create(getContext(), () -> onAudioReady());
        Timber.d("Initializing the audio manager...");
        audioManager.start();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast fails for any host other than BaseCallActivity, which supplies the billing key.
        purchaseManager = new PurchaseManager(getActivity(), this, ((BaseCallActivity)getActivity()).getBillingKey(), false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The purchase manager sees each result first; the result goes to super only when the
        // manager is null or returns false.
        if (!(purchaseManager != null && purchaseManager.handleActivityResult(requestCode, resultCode, data))) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void resumeCall() {
        if (callSession != null) {
            callSession.resumeVideo();
        }
    }

    private void pauseCall() {
        if (callSession != null) {
            callSession.pauseVideo();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Video resumes only once a session exists.
        resumeCall();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Video is paused while the fragment is not in the foreground; a null session is skipped.
        pauseCall();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the manager created in onActivityCreated.
        if (purchaseManager != null) {
            purchaseManager.release();
        }
    }

    private void setIncomingBubbleColor(int color) {
        // Skipped when either view is unbound. SRC_ATOP tints only the opaque pixels of the
        // background, keeping its shape, and the text color is picked to contrast with that tint.
        if (incomingBubble != null && incomingMessageText != null) {
            incomingBubble.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            incomingMessageText.setTextColor(ColorUtils.getContrastTextColor(color));
        }
    }

    protected void bindProfile(RankingData.CallInfo info, boolean individual) {
        AvatarLoader.load(profileImage, info.name, info.color, info.photoPath, new CircleTransform(getContext()));
        try {
            // A locale built from the device language and the upper-cased country code makes
            // getDisplayCountry name the peer's country in the device language. A null code throws
            // here and falls back to the device's own country.
            Locale loc = new Locale(Locale.getDefault().getLanguage(), info.countryCode.toUpperCase(Locale.ROOT));
            locationText.setText(loc.getDisplayCountry());
        } catch (Exception ex) {
            locationText.setText(Locale.getDefault().getDisplayCountry());
        }

        profileImage.setVisibility(View.VISIBLE);
        // individual hides the name, so "Ann" shows as "A••••". Otherwise the text is the name and
        // the age from birthDate, e.g. "Ann, 25".
        if (individual) {
            profileText.setText(info.name.charAt(0) + "••••");
        } else {
            profileText.setText(info.name + ", " + AgeCalculator.calculateAgeFromString(info.birthDate));
        }

        locationText.setCompoundDrawablesWithIntrinsicBounds(DrawableUtils.getCountryDrawable(getContext(), info.countryCode), null, null, null);
        locationText.setVisibility(View.VISIBLE);
        profileText.setVisibility(View.VISIBLE);
        setIncomingBubbleColor(info.color);
    }

    protected void showPurchaseDialog() {
        PurchaseDialog dialog = new PurchaseDialog(getContext());
        // The selected row index becomes an index into the heart catalog.
        dialog.setOnItemSelectedListener(position -> purchaseItem(position));
        dialog.show();
    }

    private void purchaseItem(int position) {
        // position must lie within hearts. While the manager is not ready, the tap is dropped
        // without any feedback.
        HeartProduct product = Catalog.StoreItems.hearts[position];
        if (purchaseManager.isReady()) {
            purchaseManager.purchase(product);
        }
    }

    private void onAudioReady() {
        // Callback from the audio manager; no action is taken.
    }

    //
    // ValnezaControlView.ValnezaControlListener implementation.
    //
    @Override
    public boolean canLeave(boolean userLeaving) {
        // Leaving is refused until the call is active.
        if (!active) {
            return false;
        }
        return true;
    }

    @Override
    public void onStorePressed() {
        showPurchaseDialog();
    }

    private FrameLayout.LayoutParams createRemoteLayoutParams() {
        // Params for the large slot: WRAP_CONTENT both ways, with no gravity or margins.
        return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    }

    private FrameLayout.LayoutParams createLocalLayoutParams() {
        // Params for the small corner slot: a fixed size from dimension resources, pinned right,
        // with equal right and top margins of 8 dp cast down to whole pixels.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.local_render_width),
                getResources().getDimensionPixelSize(R.dimen.local_render_height));
        params.gravity = Gravity.RIGHT;
        params.rightMargin = params.topMargin = (int)(DisplayUtil.dpToPx(getContext(), 8));
        return params;
    }

    /**
     * Package-private, so subclasses must live in this package; only the remote renderer receives
     * these events.
     */
    abstract RendererCommon.RendererEvents createRendererEvents();

    /**
     * Called for a tap on the large surface, but only while active and with controls bound.
     */
    protected abstract void onControlsClicked();
}
