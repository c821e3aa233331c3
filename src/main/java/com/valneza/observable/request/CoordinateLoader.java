/*
 * Builds a coordinate lookup request from a latitude, a longitude and an optional address, and
 * returns it as an Observable. On subscription it sends the request through AsyncCalls.query to
 * the client's getCoordinateInfo and emits the single reply before completing. The work runs on
 * the io scheduler, and any exception from the call reaches the subscriber as onError.
 */
package com.valneza.observable.request;

import android.text.TextUtils;

import com.valneza.api.rpc.registration.nano.RegistrationProto.ChatDeleteResponse;
import com.valneza.backend.proto.client.RegistrationApi.CallClient;
import com.valneza.backend.proto.ranking.messages.RankingData.AvatarResponse;
import com.valneza.util.rpc.AsyncCalls;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class CoordinateLoader extends BaseRequest {
	final AvatarResponse request;

	public static Observable<ChatDeleteResponse> create(double lat, double lng, String addressString) {
		AvatarResponse request = new AvatarResponse();
		request.latitude = lat;
		request.longitude = lng;
		// A null or empty address leaves the message's address field at its default, so no empty
		// string is sent.
		if(!TextUtils.isEmpty(addressString)) {
			request.address = addressString;
		}
		return Observable.create(new CoordinateLoader(request))
				.subscribeOn(Schedulers.io());
	}

	public CoordinateLoader(AvatarResponse request) {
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
		return client.getCoordinateInfo(request);
	}
}
