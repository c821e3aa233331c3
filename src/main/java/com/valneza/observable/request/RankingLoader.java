/*
 * Sends a RankingRequest to getRanking on subscription and emits the single RankingInfo it
 * returns. The work runs on the io scheduler, and any thrown exception becomes onError.
 */
package com.valneza.observable.request;

import com.valneza.backend.proto.client.RegistrationApi.CallClient;
import com.valneza.backend.proto.ranking.messages.RankingData.RankingInfo;
import com.valneza.backend.proto.ranking.messages.RankingData.RankingRequest;
import com.valneza.util.rpc.AsyncCalls;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class RankingLoader extends BaseRequest {
	private final RankingRequest source;

	public static Observable<RankingInfo>create(final RankingRequest query) {
		return Observable.create(new RankingLoader(query))
				.subscribeOn(Schedulers.io());
	}

	/**
	 * The request is stored as given and reused for every subscription.
	 */
	public RankingLoader(RankingRequest request) {
		this.source = request;
	}

	@Override 
	public void call(Object t) {
		emit((Subscriber) t);
	}

	public void emit(Subscriber<? super RankingInfo> subscriber) {
		try {
			subscriber.onNext(AsyncCalls.query(client -> fetch(client)));
			subscriber.onCompleted();
		} catch (Exception ex) {
			subscriber.onError(ex);
		}
	}

	private RankingInfo fetch (CallClient client) {
		return client.getRanking(source);
	}
}
