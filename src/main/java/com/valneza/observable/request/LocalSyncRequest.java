/*
 * Uploads a local record to the backend and writes the returned server id back into it. The RPC
 * runs on the IO scheduler. map then sets the id on the same record object that was passed to
 * create, and emits that record.
 */
package com.valneza.observable.request;

import com.valneza.api.rpc.local.nano.LocalProto.LocalRecord;
import com.valneza.api.rpc.registration.nano.RegistrationProto.IdResponse;
import com.valneza.backend.proto.client.RegistrationApi.CallClient;
import com.valneza.util.rpc.AsyncCalls;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class LocalSyncRequest extends BaseRequest {

    private final LocalRecord request;

    @Override
    public void call(Object o) {
        // Raw cast; run expects a subscriber of IdResponse.
        run((Subscriber) o);
    }

    public LocalSyncRequest(LocalRecord request) {
        this.request = request;
    }

    public static Observable<LocalRecord> create(LocalRecord request) {
        return Observable.create((Observable.OnSubscribe<IdResponse>) new LocalSyncRequest(request))
                .subscribeOn(Schedulers.io())
                .map(result -> applyResult(request, result));
    }

    /**
     * Changes the caller's record in place, so the caller's own reference also sees the new id.
     * Example: a record with id 0 and a response with id 42 is emitted with id 42.
     */
    private static LocalRecord applyResult(LocalRecord request, IdResponse result) {
        request.id = result.id;
        return request;
    }

    private IdResponse fetch(CallClient client) {
        return client.syncRecord(request);
    }

    public void run(Subscriber<? super IdResponse> subscriber) {
        try {
            subscriber.onNext(AsyncCalls.query(client -> fetch(client)));
            subscriber.onCompleted();
        } catch (Exception e) {
            subscriber.onError(e);
        }
    }

}
