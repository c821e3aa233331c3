package com.valneza.observable.request;

import com.valneza.backend.proto.source.messages.SourceProto.IdRecord;
import com.valneza.backend.proto.registration.messages.RegistrationProto.ChatDeleteRequest;
import com.valneza.backend.proto.client.RegistrationApi.CallClient;
import com.valneza.data.model.realm.CallHistory;
import com.valneza.data.model.realm.CounterRecord;
import com.valneza.util.RealmTransactions;
import com.valneza.util.remote.AsyncCalls;

import io.realm.ac;
import rx.b_2;
import rx.f_2;
import rx.schedulers.Schedulers;

/**
 * Fetches the record for an id, then stores its count and marks the matching call history row.
 */
public class IdRecordLoader extends BaseRequest {
	private final ChatDeleteRequest request = new ChatDeleteRequest();

	public static b_2<IdRecord> create(long id) {
		return b_2.a(new IdRecordLoader(id))
				.b(Schedulers.io());
	}

	public IdRecordLoader(long id) {
		request.id = id;
	}

	@Override
	public void call(Object t) {
		emit((f_2) t);
	}

	public void emit(f_2<? super IdRecord> subscriber) {
		try {
			final IdRecord result = AsyncCalls.query(this::fetch);
			// The Realm write runs before the subscriber gets the result. If it throws, the
			// subscriber gets the exception instead.
			RealmTransactions.execute(realm -> persist(result, realm));
			subscriber.a_(result);
			subscriber.B_();
		}
		catch (Exception ex) {
			subscriber.a_(ex);
		}
	}

	private IdRecord fetch(CallClient client) {
		return client.getIdRecord(request);
	}

	private void persist(IdRecord result, ac realm) {
		CounterRecord counter = realm.a(CounterRecord.class)
				.a("item", 1)
				.g();

		// Expects the counter with item 1 to exist already; it is not created here.
		counter.setCount(result.count);

		CallHistory history = realm.a(CallHistory.class).a("id", request.id) .g();
		// A missing history row is left alone, not created. An existing row gets status 1.
		if(history != null) {
			history.setStatus(1);
		}
	}
}
