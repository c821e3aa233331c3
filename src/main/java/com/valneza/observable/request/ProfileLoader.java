/*
 * Fetches the profile with an empty PurchaseRequest and emits the single ProfileResponse on the io
 * scheduler, or an error if the call throws.
 */
package com.valneza.observable.request;

import com.valneza.api.rpc.registration.nano.RegistrationProto.PurchaseRequest;
import com.valneza.backend.proto.client.RegistrationApi.CallClient;
import com.valneza.backend.proto.catalog.messages.Catalog.ProfileResponse;
import com.valneza.util.rpc.AsyncCalls;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class ProfileLoader extends BaseRequest {

	public static Observable<ProfileResponse>create() {
		return Observable.create(new ProfileLoader())
				.subscribeOn(Schedulers.io());
	}

	@Override
	public void call(Object t) {
		emit((Subscriber) t);
	}

	public void emit(Subscriber<? super ProfileResponse> subscriber) {
		try {
			subscriber.onNext(AsyncCalls.query(ProfileLoader::fetch));
			subscriber.onCompleted();
		} catch (Exception ex) {
			subscriber.onError(ex);
		}
	}

	/**
	 * Static because it uses no state of the loader, and a new empty request is made on each
	 * subscription.
	 */
	private static ProfileResponse fetch(CallClient callClient) {
		return callClient.getProfile(new PurchaseRequest());
	}
}
