package com.valneza.ui.store;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.oldroid.inapp.v3.PurchaseManager;
import com.valneza.App;
import com.valneza.R;
import com.valneza.ui.exchange.ExchangeActivity;
import com.valneza.util.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The store and the exchange screen, with the billing and ad stand-ins (no server).
 */
@RunWith(RobolectricTestRunner.class)
public class StoreScreensTest {

    private final App app = (App) RuntimeEnvironment.getApplication();

    private StoreActivity openStore() {
        ActivityController<StoreActivity> controller = Robolectric.buildActivity(StoreActivity.class);
        controller.get().setTheme(R.style.AppTheme_NoActionBar);
        return controller.setup().get();
    }

    private static RecyclerView layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void storeListsItsRowsAndTheBalance() {
        PrefsHelper.setPoint(app, 1234);
        StoreActivity store = openStore();

        assertEquals("1,234", ((TextView) store.findViewById(R.id.balance_text)).getText().toString());
        RecyclerView list = layOut(store.findViewById(R.id.list));
        assertEquals(17, list.getAdapter().getItemCount());

        assertEquals("Hearts", ((TextView) list.getChildAt(0)).getText().toString());
        InAppItemView firstPack = (InAppItemView) list.getChildAt(1);
        assertEquals("50 hearts", ((TextView) firstPack.findViewById(R.id.title)).getText().toString());
        assertEquals("$5.00", ((TextView) firstPack.findViewById(R.id.price)).getText().toString());
        InAppItemView secondPack = (InAppItemView) list.getChildAt(2);
        assertEquals("+4 bonus hearts", ((TextView) secondPack.findViewById(R.id.detail)).getText().toString());
        assertEquals("Earn free hearts", ((TextView) list.getChildAt(8)).getText().toString());
        InAppItemView video = (InAppItemView) list.getChildAt(9);
        assertEquals("Free", ((TextView) video.findViewById(R.id.price)).getText().toString());
    }

    @Test
    public void heartPackAnsweredUnpaidChangesNothing() {
        PrefsHelper.setPoint(app, 10);
        StoreActivity store = openStore();

        store.onProductSelected(com.valneza.data.Catalog.StoreItems.hearts[0]);
        idle();

        assertEquals(10, PrefsHelper.getPoint(app));
        assertEquals("The purchase did not go through.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void freeVideoOfferIsRequestedShownAndDismissed() {
        StoreActivity store = openStore();

        store.onIndexSelected(0);
        idle();
        idle();

        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inCallPurchaseDialogListsTheHeartPacks() {
        StoreActivity store = openStore();
        int[] picked = {-1};
        com.valneza.ui.widget.dialog.PurchaseDialog dialog = new com.valneza.ui.widget.dialog.PurchaseDialog(store);
        dialog.setOnItemSelectedListener(position -> picked[0] = position);
        dialog.show();
        android.support.v7.app.AlertDialog shown = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(6, shown.getListView().getAdapter().getCount());
        shown.getListView().performItemClick(null, 2, 2);
        assertEquals(2, picked[0]);
    }

    @Test
    public void exchangeShowsTheCash() {
        PrefsHelper.setCash(app, 5000);
        ActivityController<ExchangeActivity> controller = Robolectric.buildActivity(ExchangeActivity.class);
        controller.get().setTheme(R.style.AppTheme_NoActionBar);
        ExchangeActivity exchange = controller.setup().get();

        assertEquals("5,000", ((TextView) exchange.findViewById(R.id.cash_text)).getText().toString());
    }

    @Test
    public void billingAnswersPaidOnlyWhenATestSaysSo() {
        StoreActivity store = openStore();
        String[] paid = {null};
        PurchaseManager manager = new PurchaseManager(store, new PurchaseManager.PurchaseListener() {
            @Override
            public void onPurchaseCompleted(com.oldroid.inapp.v3.Purchase purchase) {
                paid[0] = purchase.getOrderId();
            }

            @Override
            public void onPurchaseFailed(int responseCode) {
                paid[0] = "unpaid";
            }
        }, "key", false);

        manager.purchase(com.valneza.data.Catalog.StoreItems.hearts[0]);
        idle();
        assertEquals("unpaid", paid[0]);

        PurchaseManager.answerPaid("order-1", "token-1");
        manager.purchase(com.valneza.data.Catalog.StoreItems.hearts[0]);
        idle();
        assertEquals("order-1", paid[0]);
        assertTrue(manager.isReady());
    }
}
