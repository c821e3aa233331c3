package com.valneza.ui.store;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.oldroid.inapp.v3.Purchase;
import com.oldroid.inapp.v3.TestBilling;
import com.valneza.App;
import com.valneza.R;
import com.valneza.data.model.realm.CounterRecord;
import com.valneza.observable.request.PurchaseSaver;
import com.valneza.testing.LocalServer;
import com.valneza.testing.ServerTestBase;
import com.valneza.util.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;
import timber.log.Timber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.valneza.testing.Ui.await;
import static com.valneza.testing.Ui.idle;
import static com.valneza.testing.Ui.layOut;
import static com.valneza.testing.Ui.text;

/**
 * The store, signed in to the backend stand-in, with the billing and ad stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreScreensTest extends ServerTestBase {

    private final App app = (App) RuntimeEnvironment.getApplication();

    /** Signed in as a user of its own (the server keeps each user's hearts), the local store emptied. */
    private StoreActivity openStore(String key) {
        LocalServer.signInAnew(app, key, "Yuna");
        return openStore();
    }

    /**
     * Reads the message-credit counter (item 1) from the default Realm; it is null until a record
     * for item 1 has been stored.
     */
    private static CounterRecord credits() {
        return Realm.getDefaultInstance().where(CounterRecord.class).equalTo("item", 1).findFirst();
    }

    /**
     * Presses the positive button of the newest AlertDialog, which accepts the prompt that a pack
     * row opens.
     */
    private static void confirmLatestDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private StoreActivity openStore() {
        ActivityController<StoreActivity> controller = Robolectric.buildActivity(StoreActivity.class);
        // The theme has to be set before setup runs onCreate and inflates the layout, so it is set
        // on the unstarted activity.
        controller.get().setTheme(R.style.AppTheme_NoActionBar);
        return controller.setup().get();
    }

    @Test
    public void storeListsItsRowsAndTheBalance() {
        PrefsHelper.setPoint(app, 1234);
        StoreActivity store = openStore();

        // The balance is shown with a grouping separator, so 1234 reads "1,234".
        assertEquals("1,234", ((TextView) store.findViewById(R.id.balance_text)).getText().toString());
        RecyclerView list = layOut(store.findViewById(R.id.list));
        // The count covers header rows as well as items: row 0 is the "Hearts" header and row 8 is
        // the "Earn free hearts" header.
        assertEquals(17, list.getAdapter().getItemCount());

        assertEquals("Hearts", ((TextView) list.getChildAt(0)).getText().toString());
        InAppItemView firstPack = (InAppItemView) list.getChildAt(1);
        assertEquals("50 hearts", text(firstPack, R.id.title));
        assertEquals("$5.00", text(firstPack, R.id.price));
        InAppItemView secondPack = (InAppItemView) list.getChildAt(2);
        // The server's table gives the second heart pack 104 hearts for h.100, which is where the
        // 4 bonus hearts come from.
        assertEquals("+4 bonus hearts", text(secondPack, R.id.detail));
        assertEquals("Earn free hearts", ((TextView) list.getChildAt(8)).getText().toString());
        InAppItemView video = (InAppItemView) list.getChildAt(9);
        assertEquals("Free", text(video, R.id.price));
    }

    @Test
    public void heartPackAnsweredUnpaidChangesNothing() {
        PrefsHelper.setPoint(app, 10);
        StoreActivity store = openStore();

        // TestBilling was given no paid answer, so the purchase comes back unpaid and the balance
        // stays at 10.
        layOut(store.findViewById(R.id.list)).getChildAt(1).performClick();
        idle();

        assertEquals(10, PrefsHelper.getPoint(app));
        assertEquals("The purchase did not go through.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void heartPackAnsweredPaidIsConfirmedByTheServer() throws Exception {
        StoreActivity store = openStore("key-paid");
        // The paid answer must be queued before the click that starts the purchase.
        TestBilling.answerPaid("order-paid", "token");
        layOut(store.findViewById(R.id.list)).getChildAt(1).performClick();

        // The server confirms the purchase asynchronously, so the test polls until the h.50 pack's
        // 50 hearts show in the balance.
        await(() -> "50".equals(((TextView) store.findViewById(R.id.balance_text)).getText().toString()));
        assertEquals(50, PrefsHelper.getPoint(app));
        assertEquals(3, credits().getCount()); // a new user's welcome credits, as the receipt says
        assertEquals("Hearts added to your balance.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void messagePackIsRefusedWithTooFewHeartsAndBoughtWithEnough() throws Exception {
        StoreActivity store = openStore("key-packs");
        RecyclerView list = layOut(store.findViewById(R.id.list));
        list.getChildAt(13).performClick();
        confirmLatestDialog();
        // With no hearts on the server the purchase is refused, and the refusal text appears as
        // the message of the latest dialog.
        await(() -> "You do not have enough hearts.".equals(
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message)));
        assertNull(credits());

        // Books an h.50 purchase straight through the saver, which gives the account 50 hearts on
        // the server.
        PurchaseSaver.create(app, new Purchase("h.50", "order-packs", "token")).toBlocking().single();
        int before = credits().getCount();
        list.getChildAt(14).performClick();
        confirmLatestDialog();
        // A pack that costs 50 hearts for 10 credits leaves count at before + 10 and the balance
        // at 50 - 50 = 0.
        await(() -> credits().getCount() == before + 10);
        assertEquals(0, PrefsHelper.getPoint(app));
    }

    @Test
    public void freeVideoOfferIsRequestedShownAndDismissed() {
        List<String> logs = new ArrayList<>();
        // Collects every logged message so the test can find the ad placement's log line.
        Timber.Tree tree = new Timber.Tree() {
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                logs.add(message);
            }
        };
        Timber.plant(tree);
        try {
            layOut(openStore().findViewById(R.id.list)).getChildAt(9).performClick();
            idle();
            assertTrue(logs.contains("placement EarnHearts shown"));
        } finally {
            // The tree is uprooted in finally so it cannot collect logs in later tests.
            Timber.uproot(tree);
        }
    }

    @Test
    public void inCallPurchaseDialogListsTheHeartPacks() {
        StoreActivity store = openStore();
        int[] picked = {-1};
        com.valneza.ui.widget.dialog.PurchaseDialog dialog = new com.valneza.ui.widget.dialog.PurchaseDialog(store);
        dialog.setOnItemSelectedListener(position -> picked[0] = position);
        dialog.show();
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        // Six entries, one for each heart pack the server sells.
        assertEquals(6, shown.getListView().getAdapter().getCount());
        // The listener receives the clicked position, here 2.
        shown.getListView().performItemClick(null, 2, 2);
        assertEquals(2, picked[0]);
    }
}
