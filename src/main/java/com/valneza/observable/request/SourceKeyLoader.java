/*
 * Looks up a source by key through getSourceByKey on subscription, on the io scheduler, and emits
 * the one SourceResult returned before completing. Exceptions from the call reach onError.
 */
package com.valneza.observable.request;

import com.valneza.backend.proto.source.messages.SourceProto.SourceKey;
import com.valneza.backend.proto.source.messages.SourceProto.SourceResult;
import com.valneza.backend.proto.client.RegistrationApi.CallClient;
import com.valneza.util.rpc.AsyncCalls;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class SourceKeyLoader extends BaseRequest {
	private final SourceKey source;

	public static Observable<SourceResult>create(final SourceKey source) {
		return Observable.create(new SourceKeyLoader(source))
				.subscribeOn(Schedulers.io());
	}

	public SourceKeyLoader(SourceKey key) {
		this.source = key;
	}

	@Override 
	public void call(Object t) {
		emit((Subscriber) t);
	}

	/**
	 * No result is emitted on failure, and onCompleted runs only after onNext.
	 */
	public void emit(Subscriber<? super SourceResult> subscriber) {
		try {
			subscriber.onNext(AsyncCalls.query(this::fetch));
			subscriber.onCompleted();
		} catch (Exception ex) {
			subscriber.onError(ex);
		}
	}

	private SourceResult fetch (CallClient client) {
		return client.getSourceByKey(source);
	}
}
