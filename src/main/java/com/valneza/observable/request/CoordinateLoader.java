package com.valneza.observable.request;

import android.text.TextUtils;

import com.valneza.backend.proto.registration.messages.RegistrationProto.ChatDeleteResponse;
import com.valneza.backend.proto.client.RegistrationApi.CallClient;
import com.valneza.backend.proto.ranking.messages.RankingData.AvatarResponse;
import com.valneza.util.remote.AsyncCalls;

import rx.b_2;
import rx.f_2;
import rx.schedulers.Schedulers;

/**
 * Sends a position and an optional address to getCoordinateInfo. The AvatarResponse held here is
 * the outgoing request.
 */
public class CoordinateLoader extends BaseRequest {
	final AvatarResponse request;

	public static b_2<ChatDeleteResponse> create(double lat, double lng, String addressString) {
		AvatarResponse response = new AvatarResponse();
		response.latitude = lat;
		response.longitude = lng;
		// A null or empty address string leaves the address field at its default value.
		if(!TextUtils.isEmpty(addressString)) {
			response.address = addressString;
		}
		return b_2.a(new CoordinateLoader(response))
				.b(Schedulers.io());
	}

	public CoordinateLoader(AvatarResponse request) {
		this.request = request;
	}

	@Override 
	public void call(Object t) {
		emit((f_2) t);
	}

	public void emit(f_2<? super ChatDeleteResponse> subscriber) {
		try {
			// A failing request goes to the subscriber, and the call after the result is skipped.
			subscriber.a_(AsyncCalls.query(client -> fetch(client)));
			subscriber.B_();
		} catch (Exception ex) {
			subscriber.a_(ex);
		}
	}

	private ChatDeleteResponse fetch (CallClient client) {
		return client.getCoordinateInfo(request);
	}
}
