/*
 * Drives the profile screens under Robolectric against a local server, with the app signed in as
 * Mina and Anna as a second user. Covers another user's profile and its actions, the own-profile
 * editor, and the own reviews list. setUp signs both users in and registers on EventBus, so that
 * onProfileEvent records each ProfileEvent type. tearDown turns the server's failure switches back
 * off before unregistering and closing. Tests open screens through Robolectric and click rows,
 * menu items and dialog buttons. They then await Realm rows, adapter state, the server's view of
 * the user, or the recorded event types.
 */
package com.valneza.ui.main.profile;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.valneza.App;
import com.valneza.R;
import com.valneza.backend.proto.ranking.messages.RankingData.NamedRequest;
import com.valneza.data.event.ProfileEvent;
import com.valneza.data.model.realm.BlockedUser;
import com.valneza.data.model.realm.CallHistory;
import com.valneza.data.model.realm.User;
import com.valneza.observable.request.UserFetchRequest;
import com.valneza.service.ReportIntentService;
import com.valneza.testing.LocalServer;
import com.valneza.testing.SecondUser;
import com.valneza.testing.ServerTestBase;
import com.valneza.ui.call.OutgoingCallActivity;
import com.valneza.ui.main.chat.ChatActivity;
import com.valneza.util.AgeCalculator;
import com.valneza.util.PrefsHelper;
import com.valneza.util.TextFormatter;
import com.yalantis.ucrop.UCrop;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;

import static com.valneza.testing.Ui.await;
import static com.valneza.testing.Ui.idle;
import static com.valneza.testing.Ui.layOut;
import static com.valneza.testing.Ui.notified;
import static com.valneza.testing.Ui.startedService;
import static com.valneza.testing.Ui.tap;
import static com.valneza.testing.Ui.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Another user's profile, the own profile's editor and the own reviews, against the backend
 * stand-in: the app signs in as Mina, Anna is a second user.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest extends ServerTestBase {

    /**
     * The application instance used for strings, permissions, preferences and the user repository.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();
    /**
     * Event types in arrival order; tests await 0 after a name change, 1 after a status change and
     * 8 after an uploaded picture.
     */
    private final List<Integer> events = new ArrayList<>();
    private Realm realm;
    private long me;
    private SecondUser anna;

    @Before
    public void setUp() {
        realm = Realm.getDefaultInstance();
        me = LocalServer.signInAnew(app, "key-mina", "Mina");
        anna = SecondUser.signIn(server.port(), "key-anna", "Anna", 2);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // The failure switches are cleared here, which also runs after a failed test, so later
        // requests reach a working server.
        server.setUnavailable(false);
        server.setUploadsFailing(false);
        EventBus.getDefault().unregister(this);
        anna.close();
        realm.close();
    }

    /** What MoreFragment hears of the editor. */
    @Subscribe
    public void onProfileEvent(ProfileEvent event) {
        events.add(event.type);
    }

    /** Calls and reviews userId once per rating, from a third user. */
    private void review(long userId, int... ratings) {
        // Jun gets 100 hearts, then places one call per rating and reviews it by its call id;
        // review(anna, 4, 5) therefore leaves Anna with two reviews.
        try (SecondUser caller = SecondUser.signIn(server.port(), "key-jun", "Jun", 1)) {
            caller.buyHearts("h.100");
            for (int rating : ratings) {
                caller.review(caller.call(userId, false).callId, rating);
            }
        }
    }

    /** Anna's profile as startForId opens it, once its user is there. */
    private ActivityController<UserProfileActivity> annasProfile() throws Exception {
        // The intent that startForId starts from a plain host is the one used to build the
        // profile, so the screen opens exactly as the app launches it.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        UserProfileActivity.startForId(host, anna.user.id);
        ActivityController<UserProfileActivity> screen = Robolectric.buildActivity(UserProfileActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().visible();
        // The user is bound asynchronously, so callers get the screen only after it is set.
        await(() -> screen.get().user != null);
        return screen;
    }

    private UserProfileActivity openAnna() throws Exception {
        return annasProfile().get();
    }

    /** Anna picks status option 2. */
    private void annasStatusIsTwo() {
        // Code 1 with "2" sets Anna's status option; the profile's first row then shows
        // TextFormatter.format(app, "2").
        NamedRequest status = new NamedRequest();
        status.code = 1;
        status.name = "2";
        anna.api().getNamedInfo(status);
    }

    private static <T extends Fragment> T fragment(UserProfileActivity profile, Class<T> type) {
        // Returns the first attached fragment of that class, or fails the test if none is
        // attached.
        for (Fragment fragment : profile.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static AlertDialog latestDialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Returns null while no snackbar view exists, which await loops use as the not-yet signal.
     */
    private static String snackbar(Activity activity) {
        idle();
        View text = activity.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : ((android.widget.TextView) text).getText().toString();
    }

    @Test
    public void aProfileShowsTheServersUserAndItsReviews() throws Exception {
        annasStatusIsTwo();
        review(anna.user.id, 4, 5);

        UserProfileActivity profile = openAnna();
        await(() -> realm.where(User.class).equalTo("id", anna.user.id).findFirst() != null);
        // The toolbar title is the name and the age derived from Anna's birth date, for example
        // "Anna, 25".
        assertEquals("Anna, " + AgeCalculator.calculateAgeFromString(anna.user.birthDate),
                profile.profileToolbar.getTitle().toString());
        RecyclerView rows = layOut(fragment(profile, ProfileFragment.class).list);
        assertEquals(TextFormatter.format(app, "2"), text(rows.getChildAt(0), R.id.profile_item_primary_text));

        // Page 1 is the reviews tab; idle() lets its fragment attach before the lookup.
        profile.pager.setCurrentItem(1);
        idle();
        CallReviewsFragment reviews = fragment(profile, CallReviewsFragment.class);
        await(() -> reviews.list.getAdapter().getItemCount() == 2);
        assertEquals(View.GONE, reviews.emptyText.getVisibility());
    }

    @Test
    public void aRecreatedProfileBindsTheTabsItShows() throws Exception {
        annasStatusIsTwo();
        // recreate() builds a new activity instance, so the wait for the user is repeated on that
        // instance.
        UserProfileActivity profile = annasProfile().recreate().get();
        await(() -> profile.user != null);
        RecyclerView rows = layOut(fragment(profile, ProfileFragment.class).list);
        assertEquals(TextFormatter.format(app, "2"), text(rows.getChildAt(0), R.id.profile_item_primary_text));
    }

    @Test
    public void reviewsThatFailedToLoadAreAskedAgainWhenTheUserIsBoundAgain() throws Exception {
        review(anna.user.id, 4);
        // Anna is stored locally before the server goes down, which lets openAnna still find a
        // user to bind.
        realm.executeTransaction(r -> r.copyToRealmOrUpdate(new User(anna.user)));
        server.setUnavailable(true);
        UserProfileActivity profile = openAnna();
        profile.pager.setCurrentItem(1);
        idle();
        CallReviewsFragment reviews = fragment(profile, CallReviewsFragment.class);
        // The failed load shows error_network in the empty text.
        await(() -> app.getString(R.string.error_network).equals(reviews.emptyText.getText().toString()));

        server.setUnavailable(false);
        // Binding the same user again, with the server back, requests the reviews anew.
        reviews.bindUser(profile.user);
        await(() -> reviews.list.getAdapter().getItemCount() > 0);
    }

    @Test
    public void ownReviewsPageUntilAnEmptyPage() throws Exception {
        review(me, 3, 5);
        CallReviewsActivity screen = Robolectric.buildActivity(CallReviewsActivity.class).setup().visible().get();
        ReviewAdapter adapter = (ReviewAdapter) screen.list.getAdapter();
        // hasMore is private, so it is read by reflection. Each poll first lays out the list,
        // letting it bind rows, and the wait ends once no further page is expected.
        java.lang.reflect.Field more = ReviewAdapter.class.getDeclaredField("hasMore");
        more.setAccessible(true);
        await(() -> !more.getBoolean(layOut(screen.list).getAdapter() == adapter ? adapter : null));
        // The two reviews from review(me, 3, 5) remain after paging stops.
        assertEquals(2, adapter.getItemCount());
        assertEquals(View.GONE, screen.emptyText.getVisibility());
    }

    @Test
    public void ownReviewsThatFailedToLoadStopLoading() throws Exception {
        server.setUnavailable(true);
        CallReviewsActivity screen = Robolectric.buildActivity(CallReviewsActivity.class).setup().visible().get();
        ReviewAdapter adapter = (ReviewAdapter) screen.list.getAdapter();
        // Even with the server unavailable, loading ends and the progress view is hidden.
        await(() -> !adapter.isLoading());
        assertEquals(View.GONE, screen.progress.getVisibility());
    }

    @Test
    public void blockThenUnblock() throws Exception {
        UserProfileActivity profile = openAnna();
        // The same menu item toggles: the first click adds a BlockedUser row for Anna, and the
        // second click removes it.
        shadowOf(profile).clickMenuItem(R.id.block);
        assertNotNull(realm.where(BlockedUser.class).equalTo("id", anna.user.id).findFirst());
        shadowOf(profile).clickMenuItem(R.id.block);
        assertNull(realm.where(BlockedUser.class).equalTo("id", anna.user.id).findFirst());
    }

    @Test
    public void aReportIsSentAndItsResultNotified() throws Exception {
        UserProfileActivity profile = openAnna();
        shadowOf(profile).clickMenuItem(R.id.report);
        // Picks the second report reason; the started ReportIntentService intent is run by hand,
        // and the result is posted as notification 3.
        latestDialog().getListView().performItemClick(null, 1, 1);
        Intent report = startedService();
        assertEquals(ReportIntentService.class.getName(), report.getComponent().getClassName());
        com.valneza.testing.Ui.run(ReportIntentService.class, report);
        await(() -> app.getString(R.string.user_reported).equals(notified(3)));
    }

    @Test
    public void sendMessageOpensTheChatOrElseTheMessageDialog() throws Exception {
        UserProfileActivity profile = openAnna();
        shadowOf(profile).clickMenuItem(R.id.send_message);
        idle();
        // With no CallHistory for Anna, send_message opens the message dialog tagged
        // "user_dialog".
        assertNotNull(profile.getSupportFragmentManager().findFragmentByTag("user_dialog"));

        // Once chat 77 with Anna exists, the same item opens ChatActivity with 77 under "chat.id".
        realm.executeTransaction(r -> r.copyToRealm(new CallHistory(77L,
                r.where(User.class).equalTo("id", anna.user.id).findFirst(), 0L, "Hi")));
        shadowOf(profile).clickMenuItem(R.id.send_message);
        Intent chat = shadowOf(profile).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(77L, chat.getLongExtra("chat.id", 0));
    }

    @Test
    public void theMenuAndTheFabStartTheCallScreen() throws Exception {
        // Camera and microphone permissions plus 100 points let the video call start
        // OutgoingCallActivity directly.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        PrefsHelper.setPoint(app, 100);
        UserProfileActivity profile = openAnna();
        shadowOf(profile).clickMenuItem(R.id.video_call);
        Intent call = shadowOf(profile).getNextStartedActivity();
        assertEquals(OutgoingCallActivity.class.getName(), call.getComponent().getClassName());

        // lastCallTime is a static field, set through reflection with a null target, and zeroed
        // before the fab starts a second call right after the first.
        java.lang.reflect.Field throttle = com.valneza.ui.call.BaseCallActivity.class.getDeclaredField("lastCallTime");
        throttle.setAccessible(true);
        throttle.setLong(null, 0L);
        tap(profile.fab);
        // The signed-in user is a woman, whose fab places a collect call.
        assertTrue(shadowOf(profile).getNextStartedActivity().getBooleanExtra("collect.call", false));
    }

    private EditProfileActivity openEditor() {
        return Robolectric.buildActivity(EditProfileActivity.class).setup().visible().get();
    }

    @Test
    public void aNameIsCheckedSentAndHeardOf() throws Exception {
        EditProfileActivity edit = openEditor();
        RecyclerView rows = layOut(edit.list);
        // Child index equals adapter position only while the list starts at row 0, which holds for
        // a freshly laid-out editor.
        rows.getChildAt(ProfileAdapter.DISPLAY_NAME).performClick();
        AlertDialog dialog = latestDialog();
        EditText name = dialog.findViewById(R.id.nickname_edit);
        name.setText("A");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // "A" has one character, below the minimum of 2, so the field shows
        // error_display_name_length with 2 and 10.
        assertEquals(app.getString(R.string.error_display_name_length, 2, 10), name.getError().toString());

        name.setText("Admin7");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // "Admin7" passes the length check but is refused, and the snackbar names "admin".
        String refused = app.getString(R.string.error_display_name_not_allowed, "admin");
        await(() -> refused.equals(snackbar(edit)));

        rows.getChildAt(ProfileAdapter.DISPLAY_NAME).performClick();
        dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.nickname_edit)).setText("Jenny");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once "Jenny" is accepted, event 0 fires, and both the repository's user and the server's
        // copy carry the new name.
        await(() -> events.contains(0));
        assertEquals("Jenny", app.repository.getUser().getName());
        assertEquals("Jenny", UserFetchRequest.create(me).toBlocking().single().getName());
    }

    @Test
    public void theRateDialogSendsNothingWithoutAChoiceAfterAStatusWasChosen() throws Exception {
        EditProfileActivity edit = openEditor();
        RecyclerView rows = layOut(edit.list);
        ProfileAdapter adapter = (ProfileAdapter) rows.getAdapter();
        rows.getChildAt(ProfileAdapter.STATUS_MESSAGE).performClick();
        AlertDialog status = latestDialog();
        // Picking status item 3 and confirming fires event 1 before the rate dialog is tested.
        status.getListView().performItemClick(null, 3, 3);
        status.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> events.contains(1));

        layOut(rows).getChildAt(ProfileAdapter.RATE).performClick();
        // Confirming the rate dialog without a choice leaves the RATE row in the IDLE state, so
        // nothing is sent.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(ProfileSingleLineItemView.SingleLineItemData.ItemState.IDLE, adapter.getItem(ProfileAdapter.RATE).state);
    }

    @Test
    public void theLocationIsSetThenDeleted() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        // Latitude 37.5 and longitude 127.0 are shown and stored as "37.5000, 127.0000", four
        // decimals each.
        here.setLatitude(37.5);
        here.setLongitude(127.0);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

        EditProfileActivity edit = openEditor();
        RecyclerView rows = layOut(edit.list);
        ProfileAdapter adapter = (ProfileAdapter) rows.getAdapter();
        rows.getChildAt(ProfileAdapter.LOCATION).performClick();
        await(() -> "37.5000, 127.0000".equals(adapter.getItem(ProfileAdapter.LOCATION).text));
        assertEquals("37.5000, 127.0000", UserFetchRequest.create(me).toBlocking().single().getAddress());

        // A long click followed by confirmation clears the location: the row shows profile_gps_off
        // and the server's address becomes "".
        layOut(rows).getChildAt(ProfileAdapter.LOCATION).performLongClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> app.getString(R.string.profile_gps_off).equals(adapter.getItem(ProfileAdapter.LOCATION).text));
        assertEquals("", UserFetchRequest.create(me).toBlocking().single().getAddress());
    }

    @Test
    public void leavingTheEditorWhileTheLocationIsPendingStopsTheUpdates() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // No last-known location is set here, so the request stays pending while the editor is
        // torn down.
        ActivityController<EditProfileActivity> editor = Robolectric.buildActivity(EditProfileActivity.class).setup().visible();
        EditProfileActivity edit = editor.get();
        layOut(edit.list).getChildAt(ProfileAdapter.LOCATION).performClick();
        assertFalse(edit.locationSubscription.isUnsubscribed());
        editor.pause().stop().destroy();
        // Destroying the editor unsubscribes the pending location subscription.
        assertTrue(edit.locationSubscription.isUnsubscribed());
    }

    private File picked() throws IOException {
        File picture = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return picture;
    }

    @Test
    public void aPickedPictureIsCroppedUploadedAndStored() throws Exception {
        File picture = picked();
        EditProfileActivity edit = openEditor();
        // The pick result for request 1583 starts UCropActivity rather than uploading directly.
        edit.onActivityResult(1583, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = shadowOf(edit).getNextStartedActivity();
        assertEquals(com.yalantis.ucrop.UCropActivity.class.getName(), crop.getComponent().getClassName());

        // The crop result carrying the output URI triggers the upload. Event 8 follows, and the
        // same non-empty photo path appears on the server, in the repository and in Realm.
        edit.onActivityResult(UCrop.REQUEST_CROP, Activity.RESULT_OK,
                new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(picture)));
        await(() -> events.contains(8));
        String path = UserFetchRequest.create(me).toBlocking().single().getPhotoPath();
        assertFalse(path.isEmpty());
        assertEquals(path, app.repository.getUser().getPhotoPath());
        assertEquals(path, realm.where(User.class).equalTo("id", me).findFirst().getPhotoPath());
    }

    @Test
    public void aRefusedUploadKeepsThePicture() throws Exception {
        String before = realm.where(User.class).equalTo("id", me).findFirst().getPhotoPath();
        EditProfileActivity edit = openEditor();
        // Uploads fail only after the editor has opened, so the refusal shows a snackbar, no event
        // 8 is recorded, and Realm keeps the earlier photo path.
        server.setUploadsFailing(true);
        edit.onActivityResult(UCrop.REQUEST_CROP, Activity.RESULT_OK,
                new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(picked())));
        await(() -> snackbar(edit) != null);
        assertFalse(events.contains(8));
        assertEquals(before, realm.where(User.class).equalTo("id", me).findFirst().getPhotoPath());
    }
}
