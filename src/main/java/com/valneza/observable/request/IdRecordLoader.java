/*
 * Fetches the record for one id and writes two local Realm changes before emitting it: counter
 * item 1 takes the returned count, and the matching call history entry, if there is one, gets
 * status 1. Nothing is emitted until the Realm write has returned, so subscribers see the local
 * data already updated.
 */
package com.valneza.observable.request;

import com.valneza.backend.proto.source.messages.SourceProto.IdRecord;
import com.valneza.api.rpc.registration.nano.RegistrationProto.ChatDeleteRequest;
import com.valneza.backend.proto.client.RegistrationApi.CallClient;
import com.valneza.data.model.realm.CallHistory;
import com.valneza.data.model.realm.CounterRecord;
import com.valneza.util.RealmTransactions;
import com.valneza.util.rpc.AsyncCalls;

import io.realm.Realm;
import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class IdRecordLoader extends BaseRequest {
	private final ChatDeleteRequest request = new ChatDeleteRequest();

	public static Observable<IdRecord> create(long id) {
		return Observable.create(new IdRecordLoader(id))
				.subscribeOn(Schedulers.io());
	}

	public IdRecordLoader(long id) {
		request.id = id;
	}

	@Override
	public void call(Object t) {
		emit((Subscriber) t);
	}

	public void emit(Subscriber<? super IdRecord> subscriber) {
		try {
			final IdRecord result = AsyncCalls.query(this::fetch);
			// An exception thrown inside persist reaches onError, and the fetched record is then
			// never emitted.
			RealmTransactions.execute(realm -> persist(result, realm));
			subscriber.onNext(result);
			subscriber.onCompleted();
		}
		catch (Exception ex) {
			subscriber.onError(ex);
		}
	}

	private IdRecord fetch(CallClient client) {
		return client.getIdRecord(request);
	}

	private void persist(IdRecord result, Realm realm) {
		CounterRecord counter = realm.where(CounterRecord.class)
				.equalTo("item", 1)
				.findFirst();

		counter.setCount(result.count);

		CallHistory history = realm.where(CallHistory.class).equalTo("id", request.id) .findFirst();
		// An id with no local history entry is skipped, and only the counter changes.
		if(history != null) {
			history.setStatus(1);
		}
	}
}
