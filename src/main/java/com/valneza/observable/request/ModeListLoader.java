package com.valneza.observable.request;

import java.util.ArrayList;
import java.util.List;

import com.valneza.backend.proto.registration.messages.RegistrationProto.ChatDeleteRequest;
import com.valneza.backend.proto.client.RegistrationApi.CallClient;
import com.valneza.backend.proto.ranking.messages.RankingData.ModeItem;
import com.valneza.backend.proto.ranking.messages.RankingData.ModeList;
import com.valneza.util.remote.AsyncCalls;

import rx.b_2;
import rx.f_2;
import rx.schedulers.Schedulers;

public class ModeListLoader extends BaseRequest {
	private final ChatDeleteRequest source;
	/**
	 * Selects the backend call in select: exactly 1 means getModes.
	 */
	private final int mode;

	public static b_2<List<Object>>create(final ChatDeleteRequest source, int mode) {
		return b_2.a(new ModeListLoader(source, mode))
				.b(Schedulers.io())
				.c(ModeListLoader::toList);
	}

	/**
	 * Copies modes in array order. An empty array gives an empty list; a null array throws
	 * NullPointerException.
	 */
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
		emit((f_2) t);
	}

	public void emit(f_2<? super ModeList> subscriber) {
		try {
			subscriber.a_(AsyncCalls.query(this::select));
			subscriber.B_();
		} catch (Exception ex) {
			subscriber.a_(ex);
		}
	}

	/**
	 * Only 1 selects getModes. 0, 2 and negative values all go to getModesByType.
	 */
	private ModeList select(CallClient callClient) {
		return mode == 1 ? callClient.getModes(source) : callClient.getModesByType(source);
	}
}
