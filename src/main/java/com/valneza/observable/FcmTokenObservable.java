/*
 * Emits the device's Firebase messaging token once, then completes. If the instance already holds
 * a token, it is delivered at once. Otherwise a missing network fails the subscriber with
 * NetworkErrorException. With a network, a local broadcast receiver waits for the
 * "registrationComplete" action and reads the token again when that action arrives. The receiver
 * stays registered until the subscriber unsubscribes, and the subscription attached at the end
 * then removes it.
 */
package com.valneza.observable;

import android.accounts.NetworkErrorException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.valneza.util.network.NetworkUtils;

import rx.Observable;
import rx.Subscriber;
import rx.android.MainThreadSubscription;
import timber.log.Timber;

public class FcmTokenObservable implements Observable.OnSubscribe {

    private final Context context;

    /**
     * Each subscription to the returned Observable runs requestToken with its own subscriber.
     */
    public static Observable<String> create(Context context) {
        return Observable.create(new FcmTokenObservable(context));
    }

    public FcmTokenObservable(Context context) {
        this.context = context;
    }

    @Override
    public void call(Object o) {
        requestToken((Subscriber) o);
    }

    /**
     * Set by requestToken and read again on unsubscribe, so the receiver that was registered is
     * the one removed.
     */
    private BroadcastReceiver tokenReceiver;

    public void requestToken(final Subscriber<? super String> subscriber) {
        String token = FirebaseInstanceId.getInstance().getToken();
        if (!TextUtils.isEmpty(token)) {
            subscriber.onNext(token);
            subscriber.onCompleted();
            return;
        }
        Timber.d("Token is not initialized");
        // Only reached with an empty token; without a network there is nothing to wait for, so the
        // subscriber fails at once.
        if (!NetworkUtils.isConnected(context)) {
            subscriber.onError(new NetworkErrorException());
            return;
        }
        tokenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String token = FirebaseInstanceId.getInstance().getToken();
                if (!TextUtils.isEmpty(token)) {
                    subscriber.onNext(token);
                    subscriber.onCompleted();
                    return;
                }
                if (!NetworkUtils.isConnected(context)) {
                    subscriber.onError(new NetworkErrorException());
                    return;
                }
                subscriber.onError(new Exception("GCM Registration failed"));
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(tokenReceiver, new IntentFilter("registrationComplete"));

        // MainThreadSubscription runs onUnsubscribe on the main thread, so the receiver is
        // unregistered there whichever thread unsubscribes.
        subscriber.add(new MainThreadSubscription() {
            @Override
            protected void onUnsubscribe() {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(tokenReceiver);
            }
        });
    }

}
