/*
 * Sends an ExecutePayload to the backend's execute call on the IO scheduler. It emits the single
 * ExecuteResult, or reports the failure with onError.
 */
package com.valneza.observable.request;

import com.valneza.backend.proto.client.RegistrationApi.CallClient;
import com.valneza.api.rpc.user.nano.UserProto.ExecutePayload;
import com.valneza.api.rpc.user.nano.UserProto.ExecuteResult;
import com.valneza.util.rpc.AsyncCalls;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class ExecuteRequest extends BaseRequest {

    private final ExecutePayload request;

    @Override
    public void call(Object o) {
        run((Subscriber<? super ExecuteResult>) o);
    }

    /**
     * The payload is kept as given and sent unchanged on every subscription.
     */
    public ExecuteRequest(ExecutePayload request) {
        this.request = request;
    }

    public static Observable<ExecuteResult> create(ExecutePayload request) {
        return Observable.create(new ExecuteRequest(request))
                .subscribeOn(Schedulers.io());
    }

    private ExecuteResult fetch(CallClient client) {
        return client.execute(request);
    }

    /**
     * Each subscription performs a new RPC; nothing is cached between subscriptions.
     */
    public void run(Subscriber<? super ExecuteResult> subscriber) {
        try {
            subscriber.onNext(AsyncCalls.query(client -> fetch(client)));
            subscriber.onCompleted();
        } catch (Exception e) {
            subscriber.onError(e);
        }
    }

}
