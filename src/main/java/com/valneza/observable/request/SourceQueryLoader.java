package com.valneza.observable.request;

import com.valneza.backend.proto.source.messages.SourceProto.SourceQuery;
import com.valneza.backend.proto.source.messages.SourceProto.SourceResult;
import com.valneza.backend.proto.client.RegistrationApi.CallClient;
import com.valneza.util.remote.AsyncCalls;

import rx.b_2;
import rx.f_2;
import rx.schedulers.Schedulers;

/**
 * Resolves a SourceQuery to a SourceResult. The query is held unchanged for every subscription.
 */
public class SourceQueryLoader extends BaseRequest {
	private final SourceQuery source;

	public static b_2<SourceResult>create(final SourceQuery query) {
		return b_2.a(new SourceQueryLoader(query))
				.b(Schedulers.io());
	}

	public SourceQueryLoader(SourceQuery query) {
		this.source = query;
	}

	@Override 
	public void call(Object t) {
		emit((f_2) t);
	}

	public void emit(f_2<? super SourceResult> subscriber) {
		try {
			// A failing query goes to the subscriber through the catch, and the call after the
			// result is skipped.
			subscriber.a_(AsyncCalls.query(this::fetch));
			subscriber.B_();
		} catch (Exception ex) {
			subscriber.a_(ex);
		}
	}

	private SourceResult fetch (CallClient client) {
		return client.getSource(source);
	}
}
