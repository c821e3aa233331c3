/*
 * Asks the backend for the details of one local record, identified by its id, and emits the
 * ChatDeleteResponse. The RPC runs on the IO scheduler, and any failure ends the stream with
 * onError.
 */
package com.valneza.observable.request;

import com.valneza.api.rpc.local.nano.LocalProto.LocalRecord;
import com.valneza.api.rpc.registration.nano.RegistrationProto.ChatDeleteRequest;
import com.valneza.api.rpc.registration.nano.RegistrationProto.ChatDeleteResponse;
import com.valneza.backend.proto.client.RegistrationApi.CallClient;
import com.valneza.util.rpc.AsyncCalls;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class DetailRequest extends BaseRequest {

    private final ChatDeleteRequest request;

    @Override
    public void call(Object o) {
        run((Subscriber<? super ChatDeleteResponse>) o);
    }

    /**
     * Only the record's id is copied into the request; the record itself is not kept.
     */
    public DetailRequest(LocalRecord record) {
        request = new ChatDeleteRequest();
        request.value = record.id;
    }

    public static Observable<ChatDeleteResponse> create(LocalRecord record) {
        return Observable.create(new DetailRequest(record))
                .subscribeOn(Schedulers.io());
    }

    private ChatDeleteResponse fetch(CallClient client) {
        return client.getDetail(request);
    }

    /**
     * Either emits exactly one item and completes, or errors without emitting.
     */
    public void run(Subscriber<? super ChatDeleteResponse> subscriber) {
        try {
            subscriber.onNext(AsyncCalls.query(client -> fetch(client)));
            subscriber.onCompleted();
        } catch (Exception e) {
            subscriber.onError(e);
        }
    }

}
