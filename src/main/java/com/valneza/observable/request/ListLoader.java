package com.valneza.observable.request;

import java.util.ArrayList;
import java.util.List;

import com.valneza.backend.proto.registration.messages.RegistrationProto.ChatDeleteRequest;
import com.valneza.backend.proto.client.RegistrationApi.CallClient;
import com.valneza.backend.proto.catalog.messages.Catalog.Item;
import com.valneza.backend.proto.catalog.messages.Catalog.ItemList;
import com.valneza.util.remote.AsyncCalls;

import rx.b_2;
import rx.f_2;
import rx.schedulers.Schedulers;

/**
 * Loads items for the given request on Schedulers.io(). create also passes toList into the chain.
 */
public class ListLoader extends BaseRequest {
	private final ChatDeleteRequest source;

	public static b_2<List<Object>>create(final ChatDeleteRequest source) {
		return b_2.a(new ListLoader(source))
				.b(Schedulers.io())
				.c(ListLoader::toList);
	}

	/**
	 * Keeps array order and sizes the list to the array up front. An empty array gives an empty
	 * list; a null array throws NullPointerException.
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
		// An argument that is not an f_2 throws ClassCastException here, outside the try, so the
		// subscriber never sees it.
		emit((f_2) t);
	}

	public void emit(f_2<? super ItemList> subscriber) {
		try {
			subscriber.a_(AsyncCalls.query(this::fetch));
			subscriber.B_();
		} catch (Exception ex) {
			subscriber.a_(ex);
		}
	}

	private ItemList fetch(CallClient callClient) {
		return callClient.listItems(source);
	}
}
