/*
 * Fetches a record for a key, stores its results locally and hands callers a pair of the reply's
 * item value and photo entry. On subscription, on the io scheduler, the response item from
 * getRecord is saved to preferences as points. The photo entry then updates or creates its counter
 * in Realm. Only after that is the response emitted and mapped by toPair.
 */
package com.valneza.observable.request;

import android.content.Context;
import android.support.v4.util.Pair;

import java.util.Date;

import com.valneza.backend.proto.client.RegistrationApi.CallClient;
import com.valneza.backend.proto.catalog.messages.Catalog.RecordRequest;
import com.valneza.backend.proto.catalog.messages.Catalog.RecordResponse;
import com.valneza.backend.proto.ranking.messages.RankingData.PhotoEntry;
import com.valneza.data.model.realm.CounterRecord;
import com.valneza.util.PrefsHelper;
import com.valneza.util.RealmTransactions;
import com.valneza.util.rpc.AsyncCalls;

import io.realm.Realm;
import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class RecordSaver extends BaseRequest {
	final Context context;
	final RecordRequest request;

	public static Observable<Pair<Integer, PhotoEntry>> create(final Context context, String key) {
		final RecordRequest request = new RecordRequest();
		request.key = key;
		return Observable.create((Observable.OnSubscribe<RecordResponse>) new RecordSaver(context, request))
				.subscribeOn(Schedulers.io())
				.map(RecordSaver::toPair);
	}

	/**
	 * The pair's first value is the same item number that was just stored as points.
	 */
	private static Pair toPair(RecordResponse item) {
		return new Pair<>(item.item, item.entry);
	}
	public RecordSaver(Context context, RecordRequest request) {
		this.context = context;
		this.request = request;
	}

	@Override
	public void call(Object t) {
		emit((Subscriber) t);
	}

	public void emit(Subscriber<? super RecordResponse> subscriber) {
		try {
			final RecordResponse response = AsyncCalls.query(this::fetchRecord);
			final PhotoEntry photo = response.entry;
			PrefsHelper.setPoint(context, response.item);
			RealmTransactions.execute(realm -> saveRecord(photo, realm));
			subscriber.onNext(response);
			subscriber.onCompleted();
		}
		catch (Exception ex) {
			subscriber.onError(ex);
		}
	}

	private RecordResponse fetchRecord(CallClient client) {
		return client.getRecord(request);
	}

	private static void saveRecord(PhotoEntry photo, Realm realm) {
		CounterRecord counter = realm.where(CounterRecord.class)
				.equalTo("item", photo.item)
				.findFirst();
		if(counter != null) {
			counter.setCount(photo.count);
			// A timestamp of zero or less leaves the stored timestamp as it was.
			if(photo.timestamp > 0) {
				counter.setTimestamp(new Date(photo.timestamp));
			}
		} else {
			// When no counter exists for this item, a new record is built from the whole photo
			// entry.
			realm.copyToRealmOrUpdate(new CounterRecord(photo));
		}
	}
}
