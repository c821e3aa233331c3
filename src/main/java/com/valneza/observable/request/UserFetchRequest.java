/*
 * Fetches one user's info from the backend by id and converts it into a local User model. The RPC
 * runs on the IO scheduler, and the conversion happens in map on the same thread.
 */
package com.valneza.observable.request;

import com.valneza.api.rpc.registration.nano.RegistrationProto.ChatDeleteRequest;
import com.valneza.backend.proto.client.RegistrationApi.CallClient;
import com.valneza.backend.proto.ranking.messages.RankingData.CallInfo;
import com.valneza.data.model.realm.User;
import com.valneza.util.rpc.AsyncCalls;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class UserFetchRequest extends BaseRequest {

    private final ChatDeleteRequest request;

    @Override
    public void call(Object o) {
        run((Subscriber<? super CallInfo>) o);
    }

    /**
     * The user id travels in the request's value field.
     */
    public UserFetchRequest(long userId) {
        request = new ChatDeleteRequest();
        request.value = userId;
    }

    /**
     * The cast types the stream as CallInfo so User::new can be applied to each result. The User
     * is built but not saved here.
     */
    public static Observable<User> create(long userId) {
        return Observable.create((Observable.OnSubscribe<CallInfo>) new UserFetchRequest(userId))
                .subscribeOn(Schedulers.io())
                .map(User::new);
    }

    private CallInfo fetch(CallClient client) {
        return client.getUser(request);
    }

    public void run(Subscriber<? super CallInfo> subscriber) {
        try {
            subscriber.onNext(AsyncCalls.query(client -> fetch(client)));
            subscriber.onCompleted();
        } catch (Exception e) {
            subscriber.onError(e);
        }
    }
}
