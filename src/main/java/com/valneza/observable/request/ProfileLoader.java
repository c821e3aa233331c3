package com.valneza.observable.request;

import com.valneza.backend.proto.registration.messages.RegistrationProto.PurchaseRequest;
import com.valneza.backend.proto.client.RegistrationApi.CallClient;
import com.valneza.backend.proto.catalog.messages.Catalog.ProfileResponse;
import com.valneza.util.remote.AsyncCalls;

import rx.b_2;
import rx.f_2;
import rx.schedulers.Schedulers;

/**
 * Fetches the profile. It needs no input, so the class holds no state.
 */
public class ProfileLoader extends BaseRequest {

	public static b_2<ProfileResponse>create() {
		return b_2.a(new ProfileLoader())
				.b(Schedulers.io());
	}

	@Override
	public void call(Object t) {
		emit((f_2) t);
	}

	public void emit(f_2<? super ProfileResponse> subscriber) {
		try {
			subscriber.a_(AsyncCalls.query(ProfileLoader::fetch));
			subscriber.B_();
		} catch (Exception ex) {
			// Exceptions from the query go to the subscriber, and the call after the result is
			// skipped.
			subscriber.a_(ex);
		}
	}

	/**
	 * Sends a new PurchaseRequest with no field set.
	 */
	private static ProfileResponse fetch(CallClient callClient) {
		return callClient.getProfile(new PurchaseRequest());
	}
}
