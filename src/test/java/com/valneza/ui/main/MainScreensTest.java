/*
 * Robolectric tests of MainActivity and the screens reached from it. Before each test the app is
 * signed in to the server from ServerTestBase as "Me" under key "key-main". Each test seeds what
 * it needs, either straight into the default Realm (chats, messages, blocked users, notifications)
 * or through SecondUser clients on the same server port. It then builds the screen, forces layout
 * where rows are inspected, clicks or taps, and checks the result in Realm, in PrefsHelper, or in
 * the queues of started activities and services. Helpers are shared across tests: addChat seeds
 * the one chat, fragment finds a tab's fragment, openMoreTab opens the main screen on its third
 * tab, and confirmLatestDialog presses a dialog's positive button.
 */
package com.valneza.ui.main;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valneza.App;
import com.valneza.R;
import com.valneza.backend.proto.ranking.messages.RankingData.CallInfo;
import com.valneza.backend.proto.ranking.messages.RankingData.NamedRequest;
import com.valneza.data.model.realm.BlockedUser;
import com.valneza.data.model.realm.CallHistory;
import com.valneza.data.model.realm.Message;
import com.valneza.data.model.realm.Notification;
import com.valneza.data.model.realm.User;
import com.valneza.service.message.ChatCleaner;
import com.valneza.service.message.MessageSender;
import com.valneza.testing.LocalServer;
import com.valneza.testing.SecondUser;
import com.valneza.testing.ServerTestBase;
import com.valneza.ui.call.OutgoingCallActivity;
import com.valneza.ui.exchange.ExchangeActivity;
import com.valneza.ui.login.LoginActivity;
import com.valneza.ui.main.chat.ChatActivity;
import com.valneza.ui.main.chat.ChatsFragment;
import com.valneza.ui.main.more.MoreFragment;
import com.valneza.ui.main.more.blocked.BlockedUsersActivity;
import com.valneza.ui.main.more.settings.SettingsActivity;
import com.valneza.ui.main.notification.NotificationsActivity;
import com.valneza.ui.main.profile.EditProfileActivity;
import com.valneza.ui.main.profile.ProfileAdapter;
import com.valneza.ui.main.profile.UserProfileActivity;
import com.valneza.ui.main.users.UsersFragment;
import com.valneza.ui.main.valneza.ValnezaActivity;
import com.valneza.ui.store.StoreActivity;
import com.valneza.ui.widget.ValnezaViewPager;
import com.valneza.util.PrefsHelper;

import com.android.internal.view.menu.ContextMenuBuilder;

import io.realm.Realm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.valneza.testing.Ui.await;
import static com.valneza.testing.Ui.idle;
import static com.valneza.testing.Ui.layOut;
import static com.valneza.testing.Ui.tap;
import static com.valneza.testing.Ui.text;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen and the screens reached from it, signed in to the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreensTest extends ServerTestBase {

    /**
     * Fixed ids that addChat and the chat tests share. PEER is the other user's id and CHAT is the
     * CallHistory id the chat screen opens with.
     */
    private static final long PEER = 2L;
    private static final long CHAT = 10L;

    private App app;
    private Realm realm;
    /**
     * The signed-in user's id as returned by signInAnew. It is used as the sender of the user's
     * own message.
     */
    private long me;

    @Before
    public void setUp() {
        app = (App) RuntimeEnvironment.getApplication();
        // One Realm instance per test serves all its seeding and queries. tearDown closes it to
        // balance this getDefaultInstance.
        realm = Realm.getDefaultInstance();
        me = LocalServer.signInAnew(app, "key-main", "Me");
    }

    @After
    public void tearDown() {
        realm.close();
    }

    private static User user(long id, String name) {
        CallInfo info = new CallInfo();
        info.id = id;
        info.name = name;
        info.color = 0xff3f51b5;
        return new User(info);
    }

    private void addChat() {
        // copyToRealmOrUpdate stores the peer, or overwrites a user already stored under PEER; the
        // chat row then links to that managed copy.
        realm.executeTransaction(r -> {
            User peer = r.copyToRealmOrUpdate(user(PEER, "Anna"));
            r.copyToRealm(new CallHistory(CHAT, peer, System.currentTimeMillis(), "Hello"));
        });
    }

    private static void confirmLatestDialog() {
        // Takes whichever dialog opened last and clicks its positive button. It then runs idle(),
        // so the confirmed action's effects are in place before the caller checks them.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
        // Returns the first attached fragment of the type. If the tab's fragment has not been
        // created, it fails with the type's simple name.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError(type.getSimpleName());
    }

    private View openMoreTab() {
        // The last-tab preference is written before MainActivity is built, so it opens on page 2,
        // More. visible() attaches the views.
        PrefsHelper.setLastTab(app, 2);
        return fragment(Robolectric.buildActivity(MainActivity.class).setup().visible().get(), MoreFragment.class).getView();
    }

    @Test
    public void mainScreenShowsItsTabsAndKeepsTheLastOne() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Users", tabs.getTabAt(0).getText().toString());
        assertEquals("Chats", tabs.getTabAt(1).getText().toString());
        assertEquals("More", tabs.getTabAt(2).getText().toString());

        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        // Moving the pager to page 2 writes that index into PrefsHelper.
        assertEquals(2, PrefsHelper.getLastTab(app));

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A freshly built main screen reads the index back and opens on the same page.
        assertEquals(2, ((ViewPager) again.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void chatRowOpensTheChatAndDeleteRemovesIt() throws Exception {
        addChat();
        PrefsHelper.setLastTab(app, 1);
        // The main screen opens on the Chats page (1). visible() and idle() let the list attach
        // and load its row.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        idle();

        ChatsFragment chats = fragment(main, ChatsFragment.class);
        // layOut forces a layout, so the list's child views exist and can be read by position.
        RecyclerView list = layOut((RecyclerView) chats.getView().findViewById(R.id.list));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Anna", text(list.getChildAt(0), R.id.chat_name));

        list.getChildAt(0).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), opened.getComponent().getClassName());
        // The chat screen receives CHAT through the "chat.id" extra.
        assertEquals(CHAT, opened.getLongExtra("chat.id", -1));

        // Clears earlier service starts, so the next one read comes from the delete.
        shadowOf(app).clearStartedServices();
        chats.onDeleteItem(realm.where(CallHistory.class).equalTo("id", CHAT).findFirst());
        confirmLatestDialog();
        // Deleting marks the CallHistory with status -1 and leaves the record in Realm, then
        // starts ChatCleaner. The row drops out of the list afterwards.
        assertEquals(-1, realm.where(CallHistory.class).equalTo("id", CHAT).findFirst().getStatus());
        assertEquals(ChatCleaner.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        await(() -> list.getAdapter().getItemCount() == 0);
    }

    @Test
    public void aChatRowsMenuActsOnItsRowThoughTheRowIsGone() throws Exception {
        addChat();
        PrefsHelper.setLastTab(app, 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        idle();
        RecyclerView list = layOut((RecyclerView) fragment(main, ChatsFragment.class).getView().findViewById(R.id.list));
        ContextMenuBuilder menu = new ContextMenuBuilder(main);
        // The context menu is built while the row still exists.
        list.getChildAt(0).createContextMenu(menu);

        // Setting status -1 directly hides the row, as a delete would. The menu built earlier must
        // still star that chat.
        realm.executeTransaction(r -> r.where(CallHistory.class).equalTo("id", CHAT).findFirst().setStatus(-1));
        await(() -> list.getAdapter().getItemCount() == 0);
        menu.performIdentifierAction(R.id.star, 0);
        assertTrue(realm.where(CallHistory.class).equalTo("id", CHAT).findFirst().isStarred());
    }

    @Test
    public void chatScreenShowsEachSideAndSendsText() throws Exception {
        addChat();
        realm.executeTransaction(r -> {
            // One message from PEER and one from me. The list below expects the peer's at position
            // 0.
            r.copyToRealm(Message.createMessage(1, CHAT, 1000L, PEER, 2, 1, "Hello", null));
            r.copyToRealm(Message.createMessage(2, CHAT, 2000L, me, 1, 1, "Hi there", null));
            // An unread count of 1, so opening the chat can be seen to reset it to 0.
            r.where(CallHistory.class).equalTo("id", CHAT).findFirst().setUnreadCount(1);
        });

        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, ChatActivity.getChatIntent(app, CHAT))
                .setup().visible().get();
        idle();
        // While the chat is open, the app reports CHAT as its open chat.
        assertEquals(CHAT, app.getOpenChatId());
        assertEquals(0, realm.where(CallHistory.class).equalTo("id", CHAT).findFirst().getUnreadCount());

        RecyclerView list = layOut((RecyclerView) chat.findViewById(R.id.list));
        assertEquals(2, list.getAdapter().getItemCount());
        View peerRow = list.getChildAt(0);
        View myRow = list.getChildAt(1);
        assertEquals("Hello", text(peerRow, R.id.message_text));
        // The avatar's gravity shows the side: START for the peer's row and END for the user's
        // own.
        assertEquals(Gravity.START, ((FrameLayout.LayoutParams) peerRow.findViewById(R.id.message_avatar).getLayoutParams()).gravity);
        assertEquals(Gravity.END, ((FrameLayout.LayoutParams) myRow.findViewById(R.id.message_avatar).getLayoutParams()).gravity);

        ((EditText) chat.findViewById(R.id.message_input)).setText("How are you?");
        tap(chat.findViewById(R.id.send_button));
        // Sending starts MessageSender with the typed text in "content" and a "type" of 1.
        Intent send = shadowOf(app).getNextStartedService();
        assertEquals(MessageSender.class.getName(), send.getComponent().getClassName());
        assertEquals("How are you?", send.getStringExtra("content"));
        assertEquals(1, send.getIntExtra("type", 0));
    }

    @Test
    public void unblockRemovesTheRow() throws Exception {
        // One blocked user, so the list starts with exactly one row.
        realm.executeTransaction(r -> r.copyToRealm(new BlockedUser(5L, "Bob", null, 0xff009688)));
        BlockedUsersActivity blocked = Robolectric.buildActivity(BlockedUsersActivity.class).setup().visible().get();
        idle();
        RecyclerView list = layOut((RecyclerView) blocked.findViewById(R.id.list));
        assertEquals(1, list.getAdapter().getItemCount());

        list.getChildAt(0).findViewById(R.id.unblock).performClick();
        // Unblocking deletes the Realm record. The list then empties and its empty title shows.
        await(() -> realm.where(BlockedUser.class).findFirst() == null);
        await(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(View.VISIBLE, blocked.findViewById(R.id.empty_title).getVisibility());
    }

    @Test
    public void settingsKeepTheSwitchesAndSignOutReturnsToSignIn() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().visible().get();
        // Reads the current value first, so the check holds whatever the default is.
        boolean enterToSend = PrefsHelper.isEnterToSend(app);
        settings.findViewById(R.id.enter_to_send_switch).performClick();
        assertEquals(!enterToSend, PrefsHelper.isEnterToSend(app));

        settings.findViewById(R.id.blocked_users).performClick();
        assertEquals(BlockedUsersActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // Signing out asks for confirmation. Once confirmed, the session is gone and LoginActivity
        // is started.
        settings.findViewById(R.id.sign_out).performClick();
        confirmLatestDialog();
        assertTrue(app.repository.isLoggedOut());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notificationRowIsMarkedRead() throws Exception {
        // The fields are set by reflection through set(). The id "n1" is what the row is looked up
        // by later.
        Notification notice = new Notification();
        set(notice, "id", "n1");
        set(notice, "type", 902);
        realm.executeTransaction(r -> r.copyToRealm(notice));

        NotificationsActivity screen = Robolectric.buildActivity(NotificationsActivity.class).setup().visible().get();
        idle();
        RecyclerView list = layOut((RecyclerView) screen.findViewById(R.id.list));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("A new version is available",
                text(list.getChildAt(0), R.id.notification_text));

        list.getChildAt(0).performClick();
        // Clicking the row changes the stored state to 2 asynchronously and starts no screen.
        await(() -> realm.where(Notification.class).equalTo("id", "n1").findFirst().getState() == 2);
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void usersTabListsTheFilteredUsersAndACardOpensTheProfile() throws Exception {
        // Two more accounts on the same server. Try-with-resources closes both even when an
        // assertion fails.
        try (SecondUser jun = SecondUser.signIn(server.port(), "key-jun", "Jun", 1);
             SecondUser sora = SecondUser.signIn(server.port(), "key-sora", "Sora", 2)) {
            // Jun sends code 1 with name "2" through getNamedInfo. The test expects Jun's card to
            // show "Looking for friends".
            NamedRequest status = new NamedRequest();
            status.code = 1;
            status.name = "2";
            jun.api().getNamedInfo(status);
            // With the gender preference at 1, the list must contain Jun and never Sora.
            PrefsHelper.setGender(app, 1);
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
            RecyclerView list = fragment(main, UsersFragment.class).getView().findViewById(R.id.list);
            // The list fills from the server, so the wait repeats layOut until rows appear.
            await(() -> layOut(list).getAdapter().getItemCount() > 0);
            View card = null;
            for (int i = 0; i < list.getChildCount(); i++) {
                String name = text(list.getChildAt(i), R.id.username_text);
                assertNotEquals("Sora", name);
                // card keeps the last row named Jun. It stays null if Jun is not among the
                // laid-out children, and text(card) then fails.
                card = name.equals("Jun") ? list.getChildAt(i) : card;
            }
            assertEquals("Looking for friends", text(card, R.id.status_message_text));
            card.performClick();
            Intent profile = shadowOf(main).getNextStartedActivity();
            assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
            // The profile screen receives Jun's server id through "u.id".
            assertEquals(jun.user.id, profile.getLongExtra("u.id", -1));
        }
    }

    @Test
    public void rankingIsReachedFromTheMainScreenAndItsRowsCall() throws Exception {
        try (SecondUser jun = SecondUser.signIn(server.port(), "key-jun", "Jun", 1);
             SecondUser sora = SecondUser.signIn(server.port(), "key-sora", "Sora", 2)) {
            // Jun buys hearts and calls Sora, so the ranking list has rows to show.
            jun.buyHearts("h.50");
            jun.call(sora.user.id, false);
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(main).clickMenuItem(R.id.ranking);
            // The ranking screen is built from the intent the menu click started.
            ValnezaActivity valneza = Robolectric.buildActivity(ValnezaActivity.class,
                    shadowOf(main).getNextStartedActivity()).setup().visible().get();
            assertEquals("My ranking", ((TabLayout) valneza.findViewById(R.id.tabs)).getTabAt(0).getText().toString());
            assertEquals("Me", text(valneza.getWindow().getDecorView(), R.id.display_name));
            valneza.findViewById(R.id.show_ranking).performClick();
            // The show_ranking button moves the pager to page 1.
            assertEquals(1, ((ViewPager) valneza.findViewById(R.id.pager)).getCurrentItem());

            RecyclerView list = valneza.findViewById(R.id.list);
            // The ranking list is expected to hold two rows, with Sora's at position 1.
            await(() -> layOut(list).getAdapter().getItemCount() == 2);
            View row = list.getChildAt(1);
            assertEquals("Sora", text(row, R.id.ranking_user_item_user));
            // Points are set to 5 before the call tap, and the tap then starts
            // OutgoingCallActivity.
            PrefsHelper.setPoint(app, 5);
            row.findViewById(R.id.ranking_user_item_call).performClick();
            Intent call = shadowOf(valneza).getNextStartedActivity();
            assertEquals(OutgoingCallActivity.class.getName(), call.getComponent().getClassName());
            Thread.sleep(700); // the call buttons share a 700 ms throttle
            row.findViewById(R.id.ranking_user_item_collect_call).performClick();
            // The collect-call button starts a screen with the "collect.call" extra set to true.
            assertTrue(shadowOf(valneza).getNextStartedActivity().getBooleanExtra("collect.call", false));
        }
    }

    @Test
    public void aPagerBlockingTheSwipeKeepsTheFirstPageOnALeftwardDrag() {
        ValnezaActivity valneza = Robolectric.buildActivity(ValnezaActivity.class).setup().visible().get();
        ValnezaViewPager pager = valneza.findViewById(R.id.pager);
        // The pager is enabled, but swipes to the left are blocked.
        pager.setDisable(false);
        pager.setBlockSwipeLeft(true);
        long t = SystemClock.uptimeMillis();
        // A drag from x 300 down to 20: 14 moves at x 280, 260 … 20, with event times t+20 …
        // t+280, then ACTION_UP at t+300.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
        for (int x = 280; x >= 20; x -= 20) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 300 - x, MotionEvent.ACTION_MOVE, x, 100, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 20, 100, 0));
        idle();
        // The blocked leftward swipe leaves the pager on page 0.
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void moreTabShowsTheOwnProfileAndOpensItsEntries() throws Exception {
        View more = openMoreTab();
        assertEquals("Me", text(more, R.id.display_name));
        assertNotNull(((ImageView) more.findViewById(R.id.profile_image)).getDrawable());
        // Parallel arrays: tapping entries[i] must start screens[i]. next keeps the last intent,
        // ExchangeActivity's, for use below.
        Class<?>[] screens = {StoreActivity.class, SettingsActivity.class, EditProfileActivity.class, ExchangeActivity.class};
        int[] entries = {R.id.store, R.id.settings, R.id.profile_holder, R.id.exchange};
        Intent next = null;
        for (int i = 0; i < entries.length; i++) {
            tap(more.findViewById(entries[i]));
            next = shadowOf(app).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }
        // The cash value of 5000 is set before the exchange screen is built, and it is shown with
        // a thousands separator as "5,000".
        PrefsHelper.setCash(app, 5000);
        ExchangeActivity exchange = Robolectric.buildActivity(ExchangeActivity.class, next).setup().get();
        assertEquals("5,000", text(exchange.getWindow().getDecorView(), R.id.cash_text));

        tap(more.findViewById(R.id.app_more_holder));
        // This entry starts an ACTION_VIEW intent, not one of the app's own screens.
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void attendanceSucceedsOnceThenSaysItWasDone() throws Exception {
        View more = openMoreTab();
        // The first tap reports attendance as completed. A second tap reports it as a duplicate.
        tap(more.findViewById(R.id.attendance_holder));
        await(() -> text(more, R.id.attendance_message).equals(app.getString(R.string.attendance_completed)));
        tap(more.findViewById(R.id.attendance_holder));
        await(() -> text(more, R.id.attendance_message).equals(app.getString(R.string.attendance_duplicated)));
    }

    @Test
    public void moreTabRefreshesAfterAProfileEdit() throws Exception {
        View more = openMoreTab();
        // The edit screen is built while the More tab's view is still alive.
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().visible().get();
        // Opening the status-message row brings up a list dialog. Item 3 is picked and then
        // confirmed.
        layOut(edit.findViewById(R.id.list)).getChildAt(ProfileAdapter.STATUS_MESSAGE).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
        confirmLatestDialog();
        // The More tab shows the new status without being rebuilt.
        await(() -> text(more, R.id.status_message).equals("Busy right now"));
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // getDeclaredField searches only the runtime class, not its superclasses. A missing name
        // throws NoSuchFieldException, and setAccessible lets private fields be written.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
