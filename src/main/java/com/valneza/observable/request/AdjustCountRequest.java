/*
 * Sends a count adjustment to the backend and emits the new count. create packs the amount into a
 * request and runs the RPC on the IO scheduler. It then stores the returned count on the session's
 * current user and passes that count on as an Integer.
 */
package com.valneza.observable.request;

import com.valneza.api.rpc.registration.nano.RegistrationProto.ChatDeleteRequest;
import com.valneza.backend.proto.client.RegistrationApi.CallClient;
import com.valneza.api.rpc.user.nano.UserProto.CountResponse;
import com.valneza.data.SessionManager;
import com.valneza.util.rpc.AsyncCalls;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class AdjustCountRequest extends BaseRequest {

    private final ChatDeleteRequest request;

    @Override
    public void call(Object o) {
        run((Subscriber<? super CountResponse>) o);
    }

    public AdjustCountRequest(ChatDeleteRequest request) {
        this.request = request;
    }

    public static Observable<Integer> create(SessionManager sessionManager, int amount, boolean decrease) {
        ChatDeleteRequest request = new ChatDeleteRequest();
        // A decrease sends the amount unchanged and an increase sends it negated. Example: amount
        // 3 with decrease true sends 3, and with decrease false sends -3.
        request.value = decrease ? amount : -amount;
        // The cast gives the raw OnSubscribe a type, so the map lambda receives a CountResponse.
        return Observable.create((Observable.OnSubscribe<CountResponse>) new AdjustCountRequest(request))
                .subscribeOn(Schedulers.io())
                .map(result -> applyResult(sessionManager, result));
    }

    private static Integer applyResult(SessionManager sessionManager, CountResponse result) {
        // Runs on the IO thread after the response arrives, before the count goes downstream.
        sessionManager.getUser().setCount(result.count);
        return result.count;
    }

    private CountResponse fetch(CallClient client) {
        return client.adjustCount(request);
    }

    public void run(Subscriber<? super CountResponse> subscriber) {
        try {
            // Any exception from the query reaches the subscriber as onError instead of escaping.
            subscriber.onNext(AsyncCalls.query(client -> fetch(client)));
            subscriber.onCompleted();
        } catch (Exception e) {
            subscriber.onError(e);
        }
    }

}
