package com.valneza.observable.request;

import com.valneza.backend.proto.source.messages.SourceProto.SourceKey;
import com.valneza.backend.proto.source.messages.SourceProto.SourceResult;
import com.valneza.backend.proto.client.RegistrationApi.CallClient;
import com.valneza.util.remote.AsyncCalls;

import rx.b_2;
import rx.f_2;
import rx.schedulers.Schedulers;

/**
 * Returns the same result type as SourceQueryLoader, but looks it up by a SourceKey through
 * getSourceByKey.
 */
public class SourceKeyLoader extends BaseRequest {
	private final SourceKey source;

	public static b_2<SourceResult>create(final SourceKey source) {
		return b_2.a(new SourceKeyLoader(source))
				.b(Schedulers.io());
	}

	public SourceKeyLoader(SourceKey key) {
		this.source = key;
	}

	@Override 
	public void call(Object t) {
		emit((f_2) t);
	}

	public void emit(f_2<? super SourceResult> subscriber) {
		try {
			// A failing lookup goes to the subscriber, and the call after the result is skipped.
			subscriber.a_(AsyncCalls.query(this::fetch));
			subscriber.B_();
		} catch (Exception ex) {
			subscriber.a_(ex);
		}
	}

	private SourceResult fetch (CallClient client) {
		return client.getSourceByKey(source);
	}
}
