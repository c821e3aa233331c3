// Stand-in for the maker's billing library (Play in-app billing v3, not obtainable): there is no store here, so every purchase answers unpaid unless a test has called answerPaid.
package com.oldroid.inapp.v3;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Buys products for an activity and reports to its listener on the main thread. A purchase that
 * completes is the caller's to confirm with its own server.
 */
public class PurchaseManager {

    /** The request code a purchase flow would come back under in onActivityResult. */
    public static final int REQUEST_PURCHASE = 10001;

    /** The buyer closed the purchase screen. */
    public static final int RESULT_USER_CANCELED = 1;
    /** No billing service on this device. */
    public static final int RESULT_BILLING_UNAVAILABLE = 3;

    public interface PurchaseListener {
        void onPurchaseCompleted(Purchase purchase);

        void onPurchaseFailed(int responseCode);
    }

    /** The answer for the next purchase; only a test sets it, through answerPaid. */
    private static String paidOrderId;
    private static String paidToken;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final boolean debugLogging;
    private Activity activity;
    private PurchaseListener listener;

    /**
     * Makes the next purchase answer paid with the given order id and token. Package-private: only
     * a test reaches it (through a test-scope class of this package), never the app.
     */
    static void answerPaid(String orderId, String token) {
        paidOrderId = orderId;
        paidToken = token;
    }

    public PurchaseManager(Activity activity, PurchaseListener listener, String publicKey, boolean debugLogging) {
        this.activity = activity;
        this.listener = listener;
        this.debugLogging = debugLogging;
    }

    /** False once released. */
    public boolean isReady() {
        return activity != null && listener != null;
    }

    public void purchase(Product product) {
        if (!isReady()) {
            return;
        }
        final String sku = product.getSku();
        final String orderId = paidOrderId;
        final String token = paidToken;
        paidOrderId = null;
        paidToken = null;
        if (debugLogging) {
            Log.d("PurchaseManager", "purchase " + sku + (orderId != null ? " answered paid" : " answered unpaid"));
        }
        handler.post(() -> {
            if (listener == null) {
                return;
            }
            if (orderId != null) {
                listener.onPurchaseCompleted(new Purchase(sku, orderId, token));
            } else {
                listener.onPurchaseFailed(RESULT_BILLING_UNAVAILABLE);
            }
        });
    }

    /**
     * True when the result belongs to a purchase flow. No flow is started here, so a result under
     * REQUEST_PURCHASE can only be a cancelled one.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PURCHASE) {
            return false;
        }
        if (listener != null) {
            listener.onPurchaseFailed(RESULT_USER_CANCELED);
        }
        return true;
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        activity = null;
        listener = null;
    }
}
