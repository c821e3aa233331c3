/*
 * Loads a list of mode items through one of two client calls and delivers them as a List. The mode
 * value passed to create picks the call. The chosen call's ModeList is emitted on the io scheduler
 * and then mapped into a list of its entries, in array order.
 */
package com.valneza.observable.request;

import java.util.ArrayList;
import java.util.List;

import com.valneza.api.rpc.registration.nano.RegistrationProto.ChatDeleteRequest;
import com.valneza.backend.proto.client.RegistrationApi.CallClient;
import com.valneza.backend.proto.ranking.messages.RankingData.ModeItem;
import com.valneza.backend.proto.ranking.messages.RankingData.ModeList;
import com.valneza.util.rpc.AsyncCalls;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class ModeListLoader extends BaseRequest {
	private final ChatDeleteRequest source;
	/**
	 * Fixed at construction, so every subscription to the same loader makes the same choice of
	 * call.
	 */
	private final int mode;

	public static Observable<List<Object>>create(final ChatDeleteRequest source, int mode) {
		return Observable.create((Observable.OnSubscribe<ModeList>) new ModeListLoader(source, mode))
				.subscribeOn(Schedulers.io())
				.map(ModeListLoader::toList);
	}

	private static List toList(ModeList modeList) {
		final ArrayList<Object> list = new ArrayList<>(modeList.modes.length);
		for (ModeItem mode : modeList.modes) {
			list.add(mode);
		}
		return list;
	}
	public ModeListLoader(ChatDeleteRequest source, int mode) {
		this.source = source;
		this.mode = mode;
	}
	@Override
	public void call(Object t) {
		emit((Subscriber) t);
	}

	public void emit(Subscriber<? super ModeList> subscriber) {
		try {
			subscriber.onNext(AsyncCalls.query(this::select));
			subscriber.onCompleted();
		} catch (Exception ex) {
			subscriber.onError(ex);
		}
	}

	private ModeList select(CallClient callClient) {
		// A mode of 1 uses getModes; any other value, for example 0 or 2, falls through to
		// getModesByType with the same request.
		return mode == 1 ? callClient.getModes(source) : callClient.getModesByType(source);
	}
}
