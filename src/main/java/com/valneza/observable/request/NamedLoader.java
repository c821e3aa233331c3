/*
 * Wraps a code and a name in a NamedRequest and returns an Observable that passes it to
 * getNamedInfo on subscription, on the io scheduler. It emits the single reply, or reports a
 * failure through onError.
 */
package com.valneza.observable.request;

import com.valneza.api.rpc.registration.nano.RegistrationProto.ChatDeleteResponse;
import com.valneza.backend.proto.client.RegistrationApi.CallClient;
import com.valneza.backend.proto.ranking.messages.RankingData.NamedRequest;
import com.valneza.util.rpc.AsyncCalls;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class NamedLoader extends BaseRequest {

	public static Observable<ChatDeleteResponse> create(int source, String name) {
		NamedRequest request = new NamedRequest();
		request.code = source;
		request.name = name;
		return Observable.create(new NamedLoader(request))
				.subscribeOn(Schedulers.io());
	}

	final NamedRequest request;

	/**
	 * The constructor is private, so create is the only way to build this loader.
	 */
	private NamedLoader(NamedRequest request) {
		this.request = request;
	}

	@Override 
	public void call(Object t) {
		emit((Subscriber) t);
	}

	public void emit(Subscriber<? super ChatDeleteResponse> subscriber) {
		try {
			subscriber.onNext(AsyncCalls.query(client -> fetch(client)));
			subscriber.onCompleted();
		} catch (Exception ex) {
			subscriber.onError(ex);
		}
	}

	private ChatDeleteResponse fetch (CallClient client) {
		return client.getNamedInfo(request);
	}
}
