/*
 * Runs a SourceQuery through getSource on subscription, on the io scheduler, and emits the single
 * SourceResult. Any thrown exception is reported with onError instead.
 */
package com.valneza.observable.request;

import com.valneza.backend.proto.source.messages.SourceProto.SourceQuery;
import com.valneza.backend.proto.source.messages.SourceProto.SourceResult;
import com.valneza.backend.proto.client.RegistrationApi.CallClient;
import com.valneza.util.rpc.AsyncCalls;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class SourceQueryLoader extends BaseRequest {
	private final SourceQuery source;

	public static Observable<SourceResult>create(final SourceQuery query) {
		return Observable.create(new SourceQueryLoader(query))
				.subscribeOn(Schedulers.io());
	}

	/**
	 * The query is kept and resent unchanged on every subscription.
	 */
	public SourceQueryLoader(SourceQuery query) {
		this.source = query;
	}

	@Override 
	public void call(Object t) {
		emit((Subscriber) t);
	}

	public void emit(Subscriber<? super SourceResult> subscriber) {
		try {
			subscriber.onNext(AsyncCalls.query(this::fetch));
			subscriber.onCompleted();
		} catch (Exception ex) {
			subscriber.onError(ex);
		}
	}

	private SourceResult fetch (CallClient client) {
		return client.getSource(source);
	}
}
