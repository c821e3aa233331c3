/*
 * Fetches a user's points by id from the backend on the IO scheduler. It emits the PointsResponse
 * as received, or passes the error to onError.
 */
package com.valneza.observable.request;

import com.valneza.api.rpc.registration.nano.RegistrationProto.ChatDeleteRequest;
import com.valneza.backend.proto.client.RegistrationApi.CallClient;
import com.valneza.api.rpc.user.nano.UserProto.PointsResponse;
import com.valneza.util.rpc.AsyncCalls;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class UserItemRequest extends BaseRequest {

    private final ChatDeleteRequest request;

    @Override
    public void call(Object o) {
        run((Subscriber<? super PointsResponse>) o);
    }

    /**
     * The id is stored in the request's value field.
     */
    public UserItemRequest(long userId) {
        request = new ChatDeleteRequest();
        request.value = userId;
    }

    public static Observable<PointsResponse> create(long userId) {
        return Observable.create(new UserItemRequest(userId))
                .subscribeOn(Schedulers.io());
    }

    private PointsResponse fetch(CallClient client) {
        return client.getPoints(request);
    }

    /**
     * One RPC per subscription; the result is emitted once and the stream completes.
     */
    public void run(Subscriber<? super PointsResponse> subscriber) {
        try {
            subscriber.onNext(AsyncCalls.query(client -> fetch(client)));
            subscriber.onCompleted();
        } catch (Exception e) {
            subscriber.onError(e);
        }
    }
}
