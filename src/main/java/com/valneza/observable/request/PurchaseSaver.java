/*
 * Reports a completed in-app purchase to the server and applies the reply locally before passing
 * it on. The product id, order id and token are copied from the Purchase into PurchaseDetails. On
 * subscription, on the io scheduler, getPurchaseReceipt returns a receipt. Its point value goes to
 * preferences, and its count updates counter item 1 in Realm.
 */
package com.valneza.observable.request;

import android.content.Context;

import com.oldroid.inapp.v3.Purchase;
import com.valneza.backend.proto.client.RegistrationApi.CallClient;
import com.valneza.backend.proto.catalog.messages.Catalog.PurchaseDetails;
import com.valneza.backend.proto.catalog.messages.Catalog.PurchaseReceipt;
import com.valneza.data.model.realm.CounterRecord;
import com.valneza.util.PrefsHelper;
import com.valneza.util.RealmTransactions;
import com.valneza.util.rpc.AsyncCalls;

import io.realm.Realm;
import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class PurchaseSaver extends BaseRequest {
	final Context context;
	final PurchaseDetails purchase;

	public static Observable<PurchaseReceipt> create(final Context context, Purchase purchase) {
		final PurchaseDetails details = new PurchaseDetails();
		details.productId = purchase.getProductId();
		details.orderId= purchase.getOrderId();
		details.token = purchase.getToken();
		return Observable.create(new PurchaseSaver(context, details))
				.subscribeOn(Schedulers.io());
	}

	public PurchaseSaver(Context context, PurchaseDetails details) {
		this.context = context;
		this.purchase = details;
	}

	@Override
	public void call(Object t) {
		emit((Subscriber) t);
	}

	public void emit(Subscriber<? super PurchaseReceipt> subscriber) {
		try {
			final PurchaseReceipt receipt = AsyncCalls.query(this::fetch);
			PrefsHelper.setPoint(context, receipt.point);
			// A negative count skips the Realm write, but the points are still stored and the
			// receipt is still emitted.
			if(receipt.count >= 0) {
				RealmTransactions.execute(realm -> saveRecord(receipt, realm));
			}
			subscriber.onNext(receipt);
			subscriber.onCompleted();
		}
		catch (Exception ex) {
			subscriber.onError(ex);
		}
	}

	private PurchaseReceipt fetch(CallClient client) {
		return client.getPurchaseReceipt(purchase);
	}

	private static void saveRecord(PurchaseReceipt receipt, Realm realm) {
		CounterRecord counter = realm.where(CounterRecord.class)
				.equalTo("item", 1)
				.findFirst();
		// Counter item 1 is updated when it exists; otherwise it is created with the receipt's
		// count and a null third field.
		if(counter != null) {
			counter.setCount(receipt.count);
		} else {
			realm.copyToRealmOrUpdate(new CounterRecord(1, receipt.count, null));
		}
	}
}
