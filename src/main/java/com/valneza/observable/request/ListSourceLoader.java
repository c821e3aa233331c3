package com.valneza.observable.request;

import java.util.ArrayList;
import java.util.List;

import com.valneza.backend.proto.review.messages.CallProto.Review;
import com.valneza.backend.proto.review.messages.CallProto.ReviewList;
import com.valneza.backend.proto.review.messages.CallProto.ReviewRequest;
import com.valneza.backend.proto.client.RegistrationApi.CallClient;
import com.valneza.util.remote.AsyncCalls;

import rx.b_2;
import rx.f_2;
import rx.schedulers.Schedulers;

/**
 * Loads reviews. Unlike the other list loaders, create yields List<Review> rather than
 * List<Object>.
 */
public class ListSourceLoader extends BaseRequest {
	private final ReviewRequest source;

	public static b_2<List<Review>>create(final ReviewRequest source) {
		return b_2.a(new ListSourceLoader(source))
				.b(Schedulers.io())
				.c(ListSourceLoader::toList);
	}

	/**
	 * Keeps review order. An empty array gives an empty list; a null array throws
	 * NullPointerException.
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
		// An argument that is not an f_2 throws ClassCastException here, outside the try, so the
		// subscriber never sees it.
		emit((f_2) t);
	}

	public void emit(f_2<? super ReviewList> subscriber) {
		try {
			subscriber.a_(AsyncCalls.query(this::fetch));
			subscriber.B_();
		} catch (Exception ex) {
			subscriber.a_(ex);
		}
	}

	private ReviewList fetch(CallClient callClient) {
		return callClient.getReviews(source);
	}
}
