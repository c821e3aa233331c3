/*
 * Signs up through AsyncCalls.queryContext with a SignUpRequest that holds the location, device id
 * and session key. It emits the single SignUpResult on the io scheduler, or onError if the call
 * throws.
 */
package com.valneza.observable.request;

import com.valneza.backend.proto.client.Requests.RequestContext;
import com.valneza.backend.proto.ranking.messages.RankingData.LocationResponse;
import com.valneza.backend.proto.ranking.messages.RankingData.SignUpRequest;
import com.valneza.backend.proto.ranking.messages.RankingData.SignUpResult;
import com.valneza.util.rpc.AsyncCalls;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class RequestLoader extends ProtoRequest {
	private final SignUpRequest request = new SignUpRequest();

	public static Observable<SignUpResult>create(LocationResponse location, String deviceId, String sessionKey) {
		return Observable.create(new RequestLoader (location, deviceId, sessionKey))
				.subscribeOn(Schedulers.io());
	}

	public RequestLoader(LocationResponse location, String deviceId, String sessionKey) {
		// The session key goes into the request's password field and the device id into its email
		// field.
		request.password = sessionKey;
		request.email = deviceId;
		request.location = location;
	}

	@Override 
	public void call(Object t) {
		emit((Subscriber) t);
	}

	public void emit(Subscriber<? super SignUpResult> subscriber) {
		try {
			subscriber.onNext(AsyncCalls.queryContext(this::fetch));
			subscriber.onCompleted();
		} catch (Exception ex) {
			subscriber.onError(ex);
		}
	}

	private SignUpResult fetch (RequestContext context) {
		return context.signUp(request);
	}
}
