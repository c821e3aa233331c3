/*
 * Fetches the default record from the backend using an empty PurchaseRequest. The call runs on the
 * IO scheduler and emits one ChatDeleteResponse.
 */
package com.valneza.observable.request;

import com.valneza.api.rpc.registration.nano.RegistrationProto.ChatDeleteResponse;
import com.valneza.api.rpc.registration.nano.RegistrationProto.PurchaseRequest;
import com.valneza.backend.proto.client.RegistrationApi.CallClient;
import com.valneza.util.rpc.AsyncCalls;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class DefaultRequest extends BaseRequest {

    @Override
    public void call(Object o) {
        // The raw OnSubscribe hands over an untyped subscriber; the cast recovers the response
        // type.
        run((Subscriber<? super ChatDeleteResponse>) o);
    }

    public static Observable<ChatDeleteResponse> create() {
        return Observable.create(new DefaultRequest())
                .subscribeOn(Schedulers.io());
    }

    public void run(Subscriber<? super ChatDeleteResponse> subscriber) {
        try {
            // Query failures go to onError, so onCompleted is reached only after a result has been
            // emitted.
            subscriber.onNext(AsyncCalls.query(DefaultRequest::fetch));
            subscriber.onCompleted();
        } catch (Exception e) {
            subscriber.onError(e);
        }
    }

    private static ChatDeleteResponse fetch(CallClient client) {
        return client.getDefault(new PurchaseRequest());
    }
}
