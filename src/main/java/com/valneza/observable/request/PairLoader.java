package com.valneza.observable.request;

import com.valneza.backend.proto.client.RegistrationApi.CallClient;
import com.valneza.backend.proto.ranking.messages.RankingData.PairRequest;
import com.valneza.backend.proto.ranking.messages.RankingData.PairResult;
import com.valneza.util.remote.AsyncCalls;

import rx.b_2;
import rx.f_2;
import rx.schedulers.Schedulers;

/**
 * Fetches a pair result for an id and a type, which create copies into a PairRequest.
 */
public class PairLoader extends BaseRequest {
	final PairRequest request;

	public static b_2<PairResult>create(long id, int type) {
		PairRequest pairRequest = new PairRequest();
		pairRequest.id = id;
		pairRequest.type = type;
		return b_2.a(new PairLoader(pairRequest))
				.b(Schedulers.io());
	}

	public PairLoader(PairRequest request) {
		this.request = request;
	}

	@Override 
	public void call(Object t) {
		emit((f_2) t);
	}

	public void emit(f_2<? super PairResult> subscriber) {
		try {
			// A failing request goes to the subscriber through the catch, and the call after the
			// result is skipped.
			subscriber.a_(AsyncCalls.query(client -> fetch(client)));
			subscriber.B_();
		} catch (Exception ex) {
			subscriber.a_(ex);
		}
	}

	private PairResult fetch (CallClient client) {
		return client.getPair(request);
	}
}
