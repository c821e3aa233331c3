package com.valneza.observable.request;

import com.valneza.backend.proto.client.Requests.RequestContext;
import com.valneza.backend.proto.ranking.messages.RankingData.LocationResponse;
import com.valneza.backend.proto.ranking.messages.RankingData.SignUpRequest;
import com.valneza.backend.proto.ranking.messages.RankingData.SignUpResult;
import com.valneza.util.remote.AsyncCalls;

import rx.b_2;
import rx.f_2;
import rx.schedulers.Schedulers;

/**
 * Signs up through a request context, not a call client. The request is built once in the
 * constructor and reused for every subscription.
 */
public class RequestLoader extends ProtoRequest {
	private final SignUpRequest request = new SignUpRequest();

	public static b_2<SignUpResult>create(LocationResponse location, String deviceId, String sessionKey) {
		return b_2.a(new RequestLoader (location, deviceId, sessionKey))
				.b(Schedulers.io());
	}

	public RequestLoader(LocationResponse location, String deviceId, String sessionKey) {
		// The session key is stored in the password field and the device id in the email field of
		// the sign-up request.
		request.password = sessionKey;
		request.email = deviceId;
		request.location = location;
	}

	@Override 
	public void call(Object t) {
		emit((f_2) t);
	}

	public void emit(f_2<? super SignUpResult> subscriber) {
		try {
			subscriber.a_(AsyncCalls.queryContext(this::fetch));
			subscriber.B_();
		} catch (Exception ex) {
			subscriber.a_(ex);
		}
	}

	private SignUpResult fetch (RequestContext context) {
		return context.signUp(request);
	}
}
