package com.valneza.observable.request;

import com.valneza.backend.proto.registration.messages.RegistrationProto.ChatDeleteResponse;
import com.valneza.backend.proto.client.RegistrationApi.CallClient;
import com.valneza.backend.proto.ranking.messages.RankingData.NamedRequest;
import com.valneza.util.remote.AsyncCalls;

import rx.b_2;
import rx.f_2;
import rx.schedulers.Schedulers;

/**
 * Fetches named info for a code and a name. The constructor is private, so create is the only way
 * to build one.
 */
public class NamedLoader extends BaseRequest {

	public static b_2<ChatDeleteResponse> create(int source, String name) {
		NamedRequest request = new NamedRequest();
		// The int passed as source is stored in the request's code field.
		request.code = source;
		request.name = name;
		return b_2.a(new NamedLoader(request))
				.b(Schedulers.io());
	}

	final NamedRequest request;

	private NamedLoader(NamedRequest request) {
		this.request = request;
	}

	@Override 
	public void call(Object t) {
		emit((f_2) t);
	}

	public void emit(f_2<? super ChatDeleteResponse> subscriber) {
		try {
			// A failing request goes to the subscriber through the catch, and the call after the
			// result is skipped.
			subscriber.a_(AsyncCalls.query(client -> fetch(client)));
			subscriber.B_();
		} catch (Exception ex) {
			subscriber.a_(ex);
		}
	}

	private ChatDeleteResponse fetch (CallClient client) {
		return client.getNamedInfo(request);
	}
}
