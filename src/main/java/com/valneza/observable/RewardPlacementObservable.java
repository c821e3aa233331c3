/*
 * Loads the "EarnHearts" Tapjoy placement and emits it once its content is ready. Subscribing
 * builds a TJPlacement with a listener and calls requestContent. In onContentReady the listener
 * shows the content, emits the placement and completes. In onRequestFailure it fails the
 * subscriber with the Tapjoy error message. The remaining listener callbacks do nothing.
 */
package com.valneza.observable;

import android.content.Context;

import com.tapjoy.TJActionRequest;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import rx.Observable;
import rx.Subscriber;

public class RewardPlacementObservable implements Observable.OnSubscribe {

    private final Context context;
    /**
     * Holds the placement built by the latest loadPlacement call.
     */
    private TJPlacement placement;


    public static Observable<TJPlacement> create(Context context) {
        return Observable.create(new RewardPlacementObservable(context));
    }

    public RewardPlacementObservable(Context context) {
        this.context = context;
    }

    @Override
    public void call(Object o) {
        loadPlacement((Subscriber) o);
    }

    public void loadPlacement(final Subscriber<? super TJPlacement> subscriber) {
        // The placement is built and requested only while the Tapjoy SDK reports that it is
        // connected.
        if (Tapjoy.isConnected()) {
            placement = new TJPlacement(context, "EarnHearts", new TJPlacementListener() {
                @Override
                public void onRequestSuccess(TJPlacement tjPlacement) {
                }

                @Override
                public void onContentReady(TJPlacement tjPlacement) {
                    // The content is asked to show before the placement is emitted, so subscribers
                    // receive a placement whose content is already being shown.
                    tjPlacement.showContent();
                    subscriber.onNext(tjPlacement);
                    subscriber.onCompleted();
                }

                @Override
                public void onContentShow(TJPlacement tjPlacement) {

                }

                @Override
                public void onContentDismiss(TJPlacement tjPlacement) {

                }

                @Override
                public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s) {

                }

                @Override
                public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s, int i) {

                }

                @Override
                public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {
                    subscriber.onError(new RuntimeException(tjError.message));
                }
            });
            // Must come after construction, because the listener callbacks only fire in response
            // to this request.
            placement.requestContent();
        }
    }
}
