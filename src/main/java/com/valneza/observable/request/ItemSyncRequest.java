package com.valneza.observable.request;

import com.valneza.api.rpc.registration.nano.RegistrationProto.PurchaseRequest;
import com.valneza.api.rpc.service.ApiService.CallClient;
import com.valneza.api.rpc.user.nano.UserProto.PhotoEntry;
import com.valneza.data.model.realm.CounterRecord;
import com.valneza.util.RealmUtils;
import com.valneza.util.network.AsyncCalls;

import io.realm.Realm;
import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

/**
 * Fetches one item counter from the server and upserts it into Realm before emitting it.
 */
public class ItemSyncRequest extends BaseRequest {

    @Override
    public void call(Object o) {
        run((Subscriber<? super PhotoEntry>) o);
    }

    public static Observable<PhotoEntry> create() {
        return Observable.create(new ItemSyncRequest())
                .b(Schedulers.io());
    }

    public void run(Subscriber<? super PhotoEntry> subscriber) {
        try {
            final PhotoEntry response = AsyncCalls.withClient(ItemSyncRequest::fetch);
            // Saving happens before onNext, so a failed save sends onError instead of the entry.
            RealmUtils.executeTransaction(realm -> saveItem(response, realm));
            subscriber.onNext(response);
            subscriber.B_();
        } catch (Exception e) {
            subscriber.onError(e);
        }
    }

    private static PhotoEntry fetch(CallClient client) {
        return client.getItem(new PurchaseRequest());
    }

    /**
     * Matches on the item field: a new CounterRecord is added when none exists, otherwise only its
     * count is overwritten.
     */
    private static void saveItem(PhotoEntry entry, Realm realm) {
        CounterRecord counter = realm.a(CounterRecord.class).a("item", Integer.valueOf(entry.item)).g();
        if (counter == null) {
            realm.b(new CounterRecord(entry));
        } else {
            counter.setCount(entry.count);
        }
    }

}
