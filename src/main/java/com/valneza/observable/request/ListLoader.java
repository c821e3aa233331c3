/*
 * Sends a request to listItems and hands subscribers the returned items as a plain list. The
 * loader itself emits the raw ItemList on the io scheduler. The map step in create then copies its
 * item array into a List, so callers never see the ItemList wrapper.
 */
package com.valneza.observable.request;

import java.util.ArrayList;
import java.util.List;

import com.valneza.api.rpc.registration.nano.RegistrationProto.ChatDeleteRequest;
import com.valneza.backend.proto.client.RegistrationApi.CallClient;
import com.valneza.backend.proto.catalog.messages.Catalog.Item;
import com.valneza.backend.proto.catalog.messages.Catalog.ItemList;
import com.valneza.util.rpc.AsyncCalls;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class ListLoader extends BaseRequest {
	private final ChatDeleteRequest source;

	public static Observable<List<Object>>create(final ChatDeleteRequest source) {
		return Observable.create((Observable.OnSubscribe<ItemList>) new ListLoader(source))
				.subscribeOn(Schedulers.io())
				.map(ListLoader::toList);
	}

	/**
	 * The list is sized to the array length and keeps the server's order; an empty array gives an
	 * empty list.
	 */
	private static List toList(ItemList itemList) {
		final ArrayList<Object> list = new ArrayList<>(itemList.items.length);
		for (Item item : itemList.items) {
			list.add(item);
		}
		return list;
	}
	public ListLoader(ChatDeleteRequest source) {
		this.source = source;
	}
	@Override
	public void call(Object t) {
		// An argument that is not a Subscriber throws ClassCastException here, outside the try, so the
		// subscriber never sees it.
		emit((Subscriber) t);
	}

	public void emit(Subscriber<? super ItemList> subscriber) {
		try {
			subscriber.onNext(AsyncCalls.query(this::fetch));
			subscriber.onCompleted();
		} catch (Exception ex) {
			subscriber.onError(ex);
		}
	}

	private ItemList fetch(CallClient callClient) {
		return callClient.listItems(source);
	}
}
