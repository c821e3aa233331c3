/*
 * Queries the backend for a list of users and emits them as local User models. The RPC runs on the
 * IO scheduler. map then converts each CallInfo in the response into a User, keeping the server's
 * order.
 */
package com.valneza.observable.request;

import com.valneza.backend.proto.client.RegistrationApi.CallClient;
import com.valneza.backend.proto.ranking.messages.RankingData.CallInfo;
import com.valneza.api.rpc.user.nano.UserProto.UserListQuery;
import com.valneza.api.rpc.user.nano.UserProto.UserListResponse;
import com.valneza.data.model.realm.User;
import com.valneza.util.rpc.AsyncCalls;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class UserListRequest extends BaseRequest {

    private final UserListQuery request;

    @Override
    public void call(Object o) {
        run((Subscriber<? super UserListResponse>) o);
    }

    public UserListRequest(UserListQuery request) {
        this.request = request;
    }

    public static Observable<List<User>> create(UserListQuery request) {
        return Observable.create((Observable.OnSubscribe<UserListResponse>) new UserListRequest(request))
                .subscribeOn(Schedulers.io())
                .map(UserListRequest::toUsers);
    }

    /**
     * Sizes the list to the response, so an empty users array yields an empty list rather than an
     * error. Example: three entries give a list of three Users in the same order.
     */
    private static List toUsers(UserListResponse response) {
        List list = new ArrayList<>(response.users.length);
        for (CallInfo ci : response.users) {
            list.add(new User(ci));
        }
        return list;
    }

    /**
     * The query is sent exactly as it was given to the constructor.
     */
    private UserListResponse fetch(CallClient client) {
        return client.listUsers(request);
    }

    public void run(Subscriber<? super UserListResponse> subscriber) {
        try {
            subscriber.onNext(AsyncCalls.query(client -> fetch(client)));
            subscriber.onCompleted();
        } catch (Exception e) {
            subscriber.onError(e);
        }
    }

}
