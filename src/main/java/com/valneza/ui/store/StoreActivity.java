/*
 * Shows the store list and routes its three kinds of selection: heart packs go through
 * PurchaseManager billing, and each completed purchase is sent on with PurchaseSaver; the two free
 * offers open either a reward placement or the TnkSession ad list; message packs ask for
 * confirmation and then call RecordSaver. Every Rx request is observed on the main thread before
 * it touches views and is added to one CompositeSubscription, which onDestroy clears. The balance
 * text always comes from PrefsHelper.getPoint and is refreshed on resume and after each successful
 * server call. Billing only finishes if onActivityResult is forwarded to the PurchaseManager.
 */
package com.valneza.ui.store;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.oldroid.inapp.v3.Purchase;
import com.oldroid.inapp.v3.PurchaseManager;
import com.tnkfactory.ad.TnkSession;
import com.valneza.App;
import com.valneza.R;
import com.valneza.data.SessionManager;
import com.valneza.observable.RewardPlacementObservable;
import com.valneza.observable.request.PurchaseSaver;
import com.valneza.observable.request.RecordSaver;
import com.valneza.ui.base.activity.BaseActivity;
import com.valneza.util.DialogUtils;
import com.valneza.util.ErrorMessages;
import com.valneza.util.PrefsHelper;
import com.valneza.util.ToastUtils;

import java.text.NumberFormat;

import javax.inject.Inject;

import io.grpc.Status;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;
import timber.log.Timber;

/**
 * The store: heart packs bought through billing and confirmed with the server, two free offers,
 * and message packs paid with hearts. The heart balance is shown at the top.
 */
public class StoreActivity extends BaseActivity implements StoreAdapter.StoreListener, PurchaseManager.PurchaseListener {

    /** The signed-in session. */
    @Inject SessionManager sessionManager;

    private TextView balanceText;
    private PurchaseManager purchaseManager;
    /**
     * Holds every in-flight request, so one clear() in onDestroy unsubscribes them all and their
     * callbacks stop once the activity is gone.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();

    public static void start(Context context) {
        start(context, StoreActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.get(this).getComponent().inject(this);
        setContentView(R.layout.store_activity);

        setupToolbar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.title_store);

        balanceText = findViewById(R.id.balance_text);
        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets this activity as its StoreListener, so row taps come back to
        // onProductSelected, onIndexSelected and onStoreItemSelected.
        list.setAdapter(new StoreAdapter(this));

        // This activity is both the context and the PurchaseListener, so billing results arrive in
        // onPurchaseCompleted and onPurchaseFailed.
        purchaseManager = new PurchaseManager(this, this, getString(R.string.billing_public_key), false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rereading on every resume picks up a point count that changed while the activity was in
        // the background.
        updateBalance();
    }

    @Override
    protected void onDestroy() {
        // Subscriptions are cleared before billing is released, so no pending result is delivered
        // while teardown runs.
        subscriptions.clear();
        purchaseManager.release();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // handleActivityResult returns true when the result belongs to the billing flow; only
        // other results are passed to super.
        if (!purchaseManager.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void updateBalance() {
        // The stored point count is formatted with the default locale's grouping, e.g. 12345 shows
        // as "12,345" in an English locale.
        balanceText.setText(NumberFormat.getInstance().format(PrefsHelper.getPoint(this)));
    }

    //
    // StoreAdapter.StoreListener
    //
    @Override
    public void onProductSelected(HeartProduct product) {
        // When billing is not ready, a toast is shown instead of starting a purchase.
        if (purchaseManager.isReady()) {
            purchaseManager.purchase(product);
        } else {
            ToastUtils.show(this, R.string.billing_unavailable);
        }
    }

    @Override
    public void onIndexSelected(int item) {
        // Index 0 is the reward placement; any other index opens the ad list under the
        // earn_hearts_header title.
        if (item == 0) {
            // On success the placement's name is only logged; any error becomes a toast.
            Subscription subscription = RewardPlacementObservable.create(this)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(placement -> Timber.d("placement %s shown", placement.getName()),
                            e -> ToastUtils.show(this, R.string.free_offer_unavailable));
            subscriptions.add(subscription);
        } else {
            TnkSession.showAdList(this, getString(R.string.earn_hearts_header));
        }
    }

    /**
     * Asks first; the server takes the hearts and answers with the new balance and message
     * credits, or refuses when the hearts are short.
     */
    @Override
    public void onStoreItemSelected(StoreItem product) {
        // Only the buy button goes on to buyMessagePack, and cancel just dismisses. The message
        // fills in the plural quantity and the price.
        DialogUtils.builder(this, R.drawable.ic_mail_outline_white_36dp)
                .setMessage(getString(R.string.confirm_message_pack,
                        getResources().getQuantityString(R.plurals.message_pack, product.quantity, product.quantity),
                        product.price))
                .setPositiveButton(R.string.buy, (dialog, which) -> buyMessagePack(product))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void buyMessagePack(StoreItem product) {
        // The pack is identified to the server by product.name. On success the result value is
        // ignored, and the balance is reread through updateBalance.
        Subscription subscription = RecordSaver.create(this, product.name)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> onMessagePackBought(product),
                        this::onMessagePackFailed);
        subscriptions.add(subscription);
    }

    private void onMessagePackBought(StoreItem product) {
        updateBalance();
        ToastUtils.show(this, getResources().getQuantityString(R.plurals.message_pack_bought, product.quantity, product.quantity));
    }

    private void onMessagePackFailed(Throwable e) {
        Timber.e(e, "message pack");
        // getPackErrorText is handed to ErrorMessages.getMessage as the way to turn a status into
        // store-specific text.
        String message = ErrorMessages.getMessage(this, e, this::getPackErrorText);
        // These are the two codes that getPackErrorText maps to not_enough_hearts, so they get a
        // dialog that must be dismissed. Every other error gets a toast, including a throwable
        // that carries no gRPC status: Status.fromThrowable reports UNKNOWN for those.
        if (Status.fromThrowable(e).getCode() == Status.Code.FAILED_PRECONDITION
                || Status.fromThrowable(e).getCode() == Status.Code.RESOURCE_EXHAUSTED) {
            DialogUtils.builder(this, R.drawable.ic_heart_white_36dp)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } else {
            ToastUtils.show(this, message);
        }
    }

    private String getPackErrorText(Status status) {
        switch (status.getCode()) {
            case FAILED_PRECONDITION:
            case RESOURCE_EXHAUSTED:
                return getString(R.string.not_enough_hearts);
            // Every other code falls back to error_bad_request.
            default:
                return getString(R.string.error_bad_request);
        }
    }

    //
    // PurchaseManager.PurchaseListener
    //
    @Override
    public void onPurchaseCompleted(Purchase purchase) {
        // A finished billing flow alone changes nothing on screen. The balance is refreshed and
        // the success toast shown only after PurchaseSaver succeeds.
        Subscription subscription = PurchaseSaver.create(this, purchase)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(receipt -> {
                    updateBalance();
                    ToastUtils.show(this, R.string.hearts_purchase_confirmed);
                }, e -> {
                    Timber.e(e, "purchase receipt");
                    // Whatever the failure status is, the fallback text is purchase_not_confirmed.
                    ToastUtils.show(this, ErrorMessages.getMessage(this, e, status -> getString(R.string.purchase_not_confirmed)));
                });
        subscriptions.add(subscription);
    }

    @Override
    public void onPurchaseFailed(int responseCode) {
        // A purchase the user cancelled stays silent; any other response code shows
        // purchase_failed.
        if (responseCode != PurchaseManager.RESULT_USER_CANCELED) {
            ToastUtils.show(this, R.string.purchase_failed);
        }
    }
}
