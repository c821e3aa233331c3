/*
 * Fetches a user's count and timestamp from the backend, saves both on the matching local User,
 * and emits them. fetchPair runs the RPC on the IO scheduler. Then, in map, it calls the Realm
 * save and emits a pair of count and timestamp. fetchCount reuses fetchPair and keeps only the
 * count.
 */
package com.valneza.observable.request;

import android.support.v4.util.Pair;

import com.valneza.api.rpc.registration.nano.RegistrationProto.ChatDeleteRequest;
import com.valneza.backend.proto.client.RegistrationApi.CallClient;
import com.valneza.api.rpc.user.nano.UserProto.CountResponse;
import com.valneza.data.model.realm.User;
import com.valneza.util.RealmTransactions;
import com.valneza.util.rpc.AsyncCalls;

import java.util.Date;

import io.realm.Realm;
import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class UserTimestampRequest extends BaseRequest {

    private final ChatDeleteRequest request;

    @Override
    public void call(Object o) {
        run((Subscriber<? super CountResponse>) o);
    }

    public UserTimestampRequest(long userId) {
        request = new ChatDeleteRequest();
        request.value = userId;
    }

    /**
     * The pair's first element holds the count, which fetchCount emits.
     */
    private static Integer extractCount(Pair pair) {
        return (Integer) pair.first;
    }

    public static Observable<Integer> fetchCount(long userId) {
        // Still calls the Realm save, because it goes through fetchPair.
        return fetchPair(userId).map(UserTimestampRequest::extractCount);
    }

    public static Observable<Pair<Integer, Long>> fetchPair(long userId) {
        return Observable.create((Observable.OnSubscribe<CountResponse>) new UserTimestampRequest(userId))
                .subscribeOn(Schedulers.io())
                .map(result -> applyResult(userId, result));
    }

    private static Pair applyResult(long userId, CountResponse result) {
        RealmTransactions.execute(realm -> saveTimestamp(userId, result, realm));
        // The save is called before the pair is built. Example: count 7 and timestamp 1000 become
        // the pair (7, 1000).
        return new Pair<>(result.count, result.timestamp);
    }

    private static void saveTimestamp(long userId, CountResponse result, Realm realm) {
        // If no User with this id exists locally, nothing is saved, but the pair is still emitted.
        User user = realm.where(User.class).equalTo("id", userId).findFirst();
        if (user != null) {
            user.setCount(result.count);
            // The timestamp is read as milliseconds since the epoch, as Date(long) expects.
            user.setTimestamp(new Date(result.timestamp));
        }
    }

    private CountResponse fetch(CallClient client) {
        return client.getCount(request);
    }

    public void run(Subscriber<? super CountResponse> subscriber) {
        try {
            subscriber.onNext(AsyncCalls.query(client -> fetch(client)));
            subscriber.onCompleted();
        } catch (Exception e) {
            subscriber.onError(e);
        }
    }

}
