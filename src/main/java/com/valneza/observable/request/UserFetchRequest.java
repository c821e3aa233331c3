package com.valneza.observable.request;

import com.valneza.api.rpc.registration.nano.RegistrationProto.ChatDeleteRequest;
import com.valneza.api.rpc.service.ApiService.CallClient;
import com.valneza.api.rpc.user.nano.UserProto.CallInfo;
import com.valneza.data.model.realm.User;
import com.valneza.util.network.AsyncCalls;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

/**
 * Fetches one user by id and emits a new User built from the CallInfo; nothing is stored locally.
 */
public class UserFetchRequest extends BaseRequest {

    private final ChatDeleteRequest request;

    @Override
    public void call(Object o) {
        run((Subscriber<? super CallInfo>) o);
    }

    /**
     * The user id travels in ChatDeleteRequest.value.
     */
    public UserFetchRequest(long userId) {
        request = new ChatDeleteRequest();
        request.value = userId;
    }

    public static Observable<User> create(long userId) {
        return Observable.create((Observable.OnSubscribe<CallInfo>) new UserFetchRequest(userId))
                .b(Schedulers.io())
                .c(User::new);
    }

    private CallInfo fetch(CallClient client) {
        return client.getUser(request);
    }

    /**
     * Any exception from the call goes to onError.
     */
    public void run(Subscriber<? super CallInfo> subscriber) {
        try {
            subscriber.onNext(AsyncCalls.withClient(client -> fetch(client)));
            subscriber.B_();
        } catch (Exception e) {
            subscriber.onError(e);
        }
    }
}
