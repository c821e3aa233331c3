/*
 * Builds two kinds of device data for the backend. create waits for the messaging token and wraps
 * it with platform, device, SDK and app version fields. locate reads the last saved location and
 * address from preferences and emits them. If no location is saved, locate emits null.
 */
package com.valneza.observable.request;

import android.content.Context;
import android.location.Location;
import android.os.Build;

import com.valneza.backend.proto.ranking.messages.RankingData.AvatarResponse;
import com.valneza.backend.proto.ranking.messages.RankingData.LocationResponse;
import com.valneza.observable.FcmTokenObservable;
import com.valneza.util.PrefsHelper;

import rx.Observable;
import rx.Subscriber;

public class LocationInfoProvider {

    public static Observable<LocationResponse> create(Context context) {
        return FcmTokenObservable.create(context)
                .map(LocationInfoProvider::buildDeviceInfo);
    }

    private static LocationResponse buildDeviceInfo(String token) {
        LocationResponse response = new LocationResponse();
        response.platform = "ANDROID";
        // Joins manufacturer, model and product with dashes, giving for example
        // "maker-model-product".
        response.device = Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.PRODUCT;
        response.sdkVersion = Build.VERSION.SDK_INT;
        // A fixed app version number, not read from the installed package.
        response.appVersion = 174020L;
        response.token = token;

        return response;
    }

    public static Observable<AvatarResponse> locate(Context context) {
        // No scheduler is set, so preferences are read on the subscribing thread.
        return Observable.create(new Observable.OnSubscribe() {

            @Override
            public void call(Object o) {
                run((Subscriber<? super AvatarResponse>) o);
            }

            public void run(Subscriber<? super AvatarResponse> subscriber) {
                Location location = PrefsHelper.getSavedLocation(context);
                AvatarResponse info = null;
                if (location != null) {
                    info = new AvatarResponse();
                    info.latitude = location.getLatitude();
                    info.longitude = location.getLongitude();
                    String address = PrefsHelper.getAddress(context);
                    // The address is optional; without one only the coordinates are filled.
                    if (address != null) {
                        info.address = address;
                    }
                }
                // Skips emitting when the subscriber has already unsubscribed.
                if (!subscriber.isUnsubscribed()) {
                    subscriber.onNext(info);
                    subscriber.onCompleted();
                }
            }
        });
    }

}
