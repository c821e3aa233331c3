package com.valneza.observable.request;

import com.valneza.backend.proto.client.RegistrationApi.CallClient;
import com.valneza.backend.proto.catalog.messages.Catalog.RankingSearch;
import com.valneza.backend.proto.ranking.messages.RankingData.RankingEntry;
import com.valneza.util.remote.AsyncCalls;

import rx.b_2;
import rx.f_2;
import rx.schedulers.Schedulers;

/**
 * Looks up a single ranking entry by a RankingSearch. The search is held unchanged for every
 * subscription.
 */
public class RankingEntryLoader extends BaseRequest {
	private final RankingSearch source;

	public static b_2<RankingEntry>create(final RankingSearch query) {
		return b_2.a(new RankingEntryLoader(query))
				.b(Schedulers.io());
	}

	public RankingEntryLoader(RankingSearch request) {
		this.source = request;
	}

	@Override 
	public void call(Object t) {
		emit((f_2) t);
	}

	public void emit(f_2<? super RankingEntry> subscriber) {
		try {
			// A failing lookup goes to the subscriber through the catch, and the call after the
			// result is skipped.
			subscriber.a_(AsyncCalls.query(this::fetch));
			subscriber.B_();
		} catch (Exception ex) {
			subscriber.a_(ex);
		}
	}

	private RankingEntry fetch (CallClient client) {
		return client.getRankingEntry(source);
	}
}
