/*
 * Fetches the current item entry from the backend, records its count in the local Realm database,
 * then emits the entry. The save is called before emission. If the save throws, the entry is not
 * emitted and the error goes to onError.
 */
package com.valneza.observable.request;

import com.valneza.api.rpc.registration.nano.RegistrationProto.PurchaseRequest;
import com.valneza.backend.proto.client.RegistrationApi.CallClient;
import com.valneza.backend.proto.ranking.messages.RankingData.PhotoEntry;
import com.valneza.data.model.realm.CounterRecord;
import com.valneza.util.RealmTransactions;
import com.valneza.util.rpc.AsyncCalls;

import io.realm.Realm;
import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class ItemSyncRequest extends BaseRequest {

    @Override
    public void call(Object o) {
        run((Subscriber<? super PhotoEntry>) o);
    }

    public static Observable<PhotoEntry> create() {
        return Observable.create(new ItemSyncRequest())
                .subscribeOn(Schedulers.io());
    }

    public void run(Subscriber<? super PhotoEntry> subscriber) {
        try {
            final PhotoEntry response = AsyncCalls.query(ItemSyncRequest::fetch);
            // Hands the save to RealmTransactions.execute, which supplies the Realm instance.
            RealmTransactions.execute(realm -> saveItem(response, realm));
            subscriber.onNext(response);
            subscriber.onCompleted();
        } catch (Exception e) {
            subscriber.onError(e);
        }
    }

    private static PhotoEntry fetch(CallClient client) {
        return client.getItem(new PurchaseRequest());
    }

    private static void saveItem(PhotoEntry entry, Realm realm) {
        // Looks up an existing counter by item. A missing counter is created from the entry; an
        // existing one only has its count replaced.
        CounterRecord counter = realm.where(CounterRecord.class).equalTo("item", entry.item).findFirst();
        if (counter == null) {
            realm.copyToRealmOrUpdate(new CounterRecord(entry));
        } else {
            counter.setCount(entry.count);
        }
    }

}
