/*
 * Builds a PairRequest from an id and a type and returns an Observable that calls getPair on
 * subscription, on the io scheduler. It emits one PairResult and completes, or calls onError if
 * the call throws.
 */
package com.valneza.observable.request;

import com.valneza.backend.proto.client.RegistrationApi.CallClient;
import com.valneza.backend.proto.ranking.messages.RankingData.PairRequest;
import com.valneza.backend.proto.ranking.messages.RankingData.PairResult;
import com.valneza.util.rpc.AsyncCalls;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class PairLoader extends BaseRequest {
	final PairRequest request;

	public static Observable<PairResult>create(long id, int type) {
		PairRequest pairRequest = new PairRequest();
		pairRequest.id = id;
		pairRequest.type = type;
		return Observable.create(new PairLoader(pairRequest))
				.subscribeOn(Schedulers.io());
	}

	public PairLoader(PairRequest request) {
		this.request = request;
	}

	@Override 
	public void call(Object t) {
		emit((Subscriber) t);
	}

	/**
	 * onCompleted follows onNext only when the call returned; an exception skips both and goes to
	 * onError.
	 */
	public void emit(Subscriber<? super PairResult> subscriber) {
		try {
			subscriber.onNext(AsyncCalls.query(client -> fetch(client)));
			subscriber.onCompleted();
		} catch (Exception ex) {
			subscriber.onError(ex);
		}
	}

	private PairResult fetch (CallClient client) {
		return client.getPair(request);
	}
}
