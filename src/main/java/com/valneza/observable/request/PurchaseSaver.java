package com.valneza.observable.request;

import android.content.Context;

import com.oldroid.inapp.v3.Purchase;
import com.valneza.backend.proto.client.RegistrationApi.CallClient;
import com.valneza.backend.proto.catalog.messages.Catalog.PurchaseDetails;
import com.valneza.backend.proto.catalog.messages.Catalog.PurchaseReceipt;
import com.valneza.data.model.realm.CounterRecord;
import com.valneza.util.PrefsHelper;
import com.valneza.util.RealmTransactions;
import com.valneza.util.remote.AsyncCalls;

import io.realm.ac;
import rx.b_2;
import rx.f_2;
import rx.schedulers.Schedulers;

/**
 * Sends the purchase's product id, order id and token to the server, then applies the returned
 * point and count locally.
 */
public class PurchaseSaver extends BaseRequest {
	final Context context;
	final PurchaseDetails purchase;

	public static b_2<PurchaseReceipt> create(final Context context, Purchase purchase) {
		final PurchaseDetails details = new PurchaseDetails();
		details.productId = purchase.a();
		details.orderId= purchase.g();
		details.token = purchase.f();
		return b_2.a(new PurchaseSaver(context, details))
				.b(Schedulers.io());
	}

	public PurchaseSaver(Context context, PurchaseDetails details) {
		this.context = context;
		this.purchase = details;
	}

	@Override
	public void call(Object t) {
		emit((f_2) t);
	}

	public void emit(f_2<? super PurchaseReceipt> subscriber) {
		try {
			final PurchaseReceipt receipt = AsyncCalls.query(this::fetch);
			// The point is stored even when the count is negative.
			PrefsHelper.setPoint(context, receipt.point);
			// A negative count skips the Realm write entirely. A count of 0 still updates or
			// creates the counter.
			if(receipt.count >= 0) {
				RealmTransactions.execute(realm -> saveRecord(receipt, realm));
			}
			subscriber.a_(receipt);
			subscriber.B_();
		}
		catch (Exception ex) {
			subscriber.a_(ex);
		}
	}

	private PurchaseReceipt fetch(CallClient client) {
		return client.getPurchaseReceipt(purchase);
	}

	/**
	 * Always targets the counter with item 1, whatever product was bought. A newly created record
	 * gets no timestamp.
	 */
	private static void saveRecord(PurchaseReceipt receipt, ac realm) {
		CounterRecord counter = realm.a(CounterRecord.class)
				.a("item", 1)
				.g();
		if(counter != null) {
			counter.setCount(receipt.count);
		} else {
			realm.b(new CounterRecord(1, receipt.count, null));
		}
	}
}
