package com.valneza.observable.request;

import com.valneza.backend.proto.client.RegistrationApi.CallClient;
import com.valneza.backend.proto.ranking.messages.RankingData.RankingInfo;
import com.valneza.backend.proto.ranking.messages.RankingData.RankingRequest;
import com.valneza.util.remote.AsyncCalls;

import rx.b_2;
import rx.f_2;
import rx.schedulers.Schedulers;

/**
 * Fetches ranking info for the request passed to create. The request is held unchanged for every
 * subscription.
 */
public class RankingLoader extends BaseRequest {
	private final RankingRequest source;

	public static b_2<RankingInfo>create(final RankingRequest query) {
		return b_2.a(new RankingLoader(query))
				.b(Schedulers.io());
	}

	public RankingLoader(RankingRequest request) {
		this.source = request;
	}

	@Override 
	public void call(Object t) {
		emit((f_2) t);
	}

	public void emit(f_2<? super RankingInfo> subscriber) {
		try {
			// Server or network failures reach the subscriber through the catch, and the call
			// after the result is then skipped.
			subscriber.a_(AsyncCalls.query(client -> fetch(client)));
			subscriber.B_();
		} catch (Exception ex) {
			subscriber.a_(ex);
		}
	}

	private RankingInfo fetch (CallClient client) {
		return client.getRanking(source);
	}
}
