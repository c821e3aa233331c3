/*
 * Sends a RankingSearch to getRankingEntry on subscription, on the io scheduler, and emits the one
 * RankingEntry it returns before completing. If the call throws, the subscriber gets onError
 * instead.
 */
package com.valneza.observable.request;

import com.valneza.backend.proto.client.RegistrationApi.CallClient;
import com.valneza.backend.proto.catalog.messages.Catalog.RankingSearch;
import com.valneza.backend.proto.ranking.messages.RankingData.RankingEntry;
import com.valneza.util.rpc.AsyncCalls;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class RankingEntryLoader extends BaseRequest {
	private final RankingSearch source;

	public static Observable<RankingEntry>create(final RankingSearch query) {
		return Observable.create(new RankingEntryLoader(query))
				.subscribeOn(Schedulers.io());
	}

	public RankingEntryLoader(RankingSearch request) {
		this.source = request;
	}

	@Override 
	public void call(Object t) {
		emit((Subscriber) t);
	}

	/**
	 * Each subscription makes its own call with the same search object.
	 */
	public void emit(Subscriber<? super RankingEntry> subscriber) {
		try {
			subscriber.onNext(AsyncCalls.query(this::fetch));
			subscriber.onCompleted();
		} catch (Exception ex) {
			subscriber.onError(ex);
		}
	}

	private RankingEntry fetch (CallClient client) {
		return client.getRankingEntry(source);
	}
}
