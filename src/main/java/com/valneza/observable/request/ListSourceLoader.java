/*
 * Requests reviews with getReviews and publishes them as a List of Review. Subscribing runs the
 * call on the io scheduler, and the raw ReviewList is emitted once. The map step in create turns
 * its reviews array into a list before the caller sees it. A failed call becomes onError and skips
 * the mapping.
 */
package com.valneza.observable.request;

import java.util.ArrayList;
import java.util.List;

import com.valneza.proto.api.call.model.CallProto.Review;
import com.valneza.proto.api.call.model.CallProto.ReviewList;
import com.valneza.proto.api.call.model.CallProto.ReviewRequest;
import com.valneza.backend.proto.client.RegistrationApi.CallClient;
import com.valneza.util.rpc.AsyncCalls;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class ListSourceLoader extends BaseRequest {
	private final ReviewRequest source;

	public static Observable<List<Review>>create(final ReviewRequest source) {
		return Observable.create((Observable.OnSubscribe<ReviewList>) new ListSourceLoader(source))
				.subscribeOn(Schedulers.io())
				.map(ListSourceLoader::toList);
	}

	/**
	 * Copies the reviews one by one, in array order, into a list of exactly the array's length;
	 * zero reviews give an empty list.
	 */
	private static List toList(ReviewList reviewList) {
		final List<Review> list = new ArrayList<>(reviewList.reviews.length);
		for (Review review : reviewList.reviews) {
			list.add(review);
		}
		return list;
	}
	public ListSourceLoader(ReviewRequest source) {
		this.source = source;
	}

	@Override
	public void call(Object t) {
		// An argument that is not a Subscriber throws ClassCastException here, outside the try, so the
		// subscriber never sees it.
		emit((Subscriber) t);
	}

	public void emit(Subscriber<? super ReviewList> subscriber) {
		try {
			subscriber.onNext(AsyncCalls.query(this::fetch));
			subscriber.onCompleted();
		} catch (Exception ex) {
			subscriber.onError(ex);
		}
	}

	private ReviewList fetch(CallClient callClient) {
		return callClient.getReviews(source);
	}
}
