package com.valneza.ui.main;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valneza.App;
import com.valneza.R;
import com.valneza.backend.proto.ranking.messages.RankingData.CallInfo;
import com.valneza.data.model.realm.BlockedUser;
import com.valneza.data.model.realm.CallHistory;
import com.valneza.data.model.realm.Message;
import com.valneza.data.model.realm.Notification;
import com.valneza.data.model.realm.User;
import com.valneza.service.message.ChatCleaner;
import com.valneza.service.message.MessageSender;
import com.valneza.ui.login.LoginActivity;
import com.valneza.ui.main.chat.ChatActivity;
import com.valneza.ui.main.chat.ChatsFragment;
import com.valneza.ui.main.more.blocked.BlockedUsersActivity;
import com.valneza.ui.main.more.settings.SettingsActivity;
import com.valneza.ui.main.notification.NotificationsActivity;
import com.valneza.ui.main.valneza.ValnezaActivity;
import com.valneza.util.PrefsHelper;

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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen and the screens reached from it, over the local store only (no server).
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {

    private static final long ME = 1L;
    private static final long PEER = 2L;
    private static final long CHAT = 10L;

    private App app;
    private Realm realm;

    @Before
    public void setUp() {
        app = (App) RuntimeEnvironment.getApplication();
        realm = Realm.getDefaultInstance();
        realm.executeTransaction(Realm::deleteAll);
        app.repository.saveSession("token", user(ME, "Me"), null);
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
        realm.executeTransaction(r -> {
            User peer = r.copyToRealmOrUpdate(user(PEER, "Anna"));
            r.copyToRealm(new CallHistory(CHAT, peer, System.currentTimeMillis(), "Hello"));
        });
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background Realm writes post back). */
    private static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.call());
    }

    private static RecyclerView layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static void confirmLatestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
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
        assertEquals(2, PrefsHelper.getLastTab(app));

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(2, ((ViewPager) again.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void chatRowOpensTheChatAndDeleteRemovesIt() throws Exception {
        addChat();
        PrefsHelper.setLastTab(app, 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        idle();

        ChatsFragment chats = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ChatsFragment) {
                chats = (ChatsFragment) fragment;
            }
        }
        assertNotNull(chats);
        RecyclerView list = layOut((RecyclerView) chats.getView().findViewById(R.id.list));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Anna", ((TextView) list.getChildAt(0).findViewById(R.id.chat_name)).getText().toString());

        list.getChildAt(0).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(CHAT, opened.getLongExtra("chat.id", -1));

        shadowOf(app).clearStartedServices();
        chats.onDeleteItem(realm.where(CallHistory.class).equalTo("id", CHAT).findFirst());
        confirmLatestDialog();
        assertEquals(-1, realm.where(CallHistory.class).equalTo("id", CHAT).findFirst().getStatus());
        assertEquals(ChatCleaner.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        await(() -> list.getAdapter().getItemCount() == 0);
    }

    @Test
    public void chatScreenShowsEachSideAndSendsText() {
        addChat();
        realm.executeTransaction(r -> {
            r.copyToRealm(Message.createMessage(1, CHAT, 1000L, PEER, 2, 1, "Hello", null));
            r.copyToRealm(Message.createMessage(2, CHAT, 2000L, ME, 1, 1, "Hi there", null));
            r.where(CallHistory.class).equalTo("id", CHAT).findFirst().setUnreadCount(1);
        });

        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, ChatActivity.getChatIntent(app, CHAT))
                .setup().visible().get();
        idle();
        assertEquals(CHAT, app.getOpenChatId());
        assertEquals(0, realm.where(CallHistory.class).equalTo("id", CHAT).findFirst().getUnreadCount());

        RecyclerView list = layOut((RecyclerView) chat.findViewById(R.id.list));
        assertEquals(2, list.getAdapter().getItemCount());
        View peerRow = list.getChildAt(0);
        View myRow = list.getChildAt(1);
        assertEquals("Hello", ((TextView) peerRow.findViewById(R.id.message_text)).getText().toString());
        assertEquals(Gravity.START, ((FrameLayout.LayoutParams) peerRow.findViewById(R.id.message_avatar).getLayoutParams()).gravity);
        assertEquals(Gravity.END, ((FrameLayout.LayoutParams) myRow.findViewById(R.id.message_avatar).getLayoutParams()).gravity);

        ((EditText) chat.findViewById(R.id.message_input)).setText("How are you?");
        chat.findViewById(R.id.send_button).performClick();
        Intent send = shadowOf(app).getNextStartedService();
        assertEquals(MessageSender.class.getName(), send.getComponent().getClassName());
        assertEquals("How are you?", send.getStringExtra("content"));
        assertEquals(1, send.getIntExtra("type", 0));
    }

    @Test
    public void unblockRemovesTheRow() throws Exception {
        realm.executeTransaction(r -> r.copyToRealm(new BlockedUser(5L, "Bob", null, 0xff009688)));
        BlockedUsersActivity blocked = Robolectric.buildActivity(BlockedUsersActivity.class).setup().visible().get();
        idle();
        RecyclerView list = layOut((RecyclerView) blocked.findViewById(R.id.list));
        assertEquals(1, list.getAdapter().getItemCount());

        list.getChildAt(0).findViewById(R.id.unblock).performClick();
        await(() -> realm.where(BlockedUser.class).findFirst() == null);
        await(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(View.VISIBLE, blocked.findViewById(R.id.empty_title).getVisibility());
    }

    @Test
    public void settingsKeepTheSwitchesAndSignOutReturnsToSignIn() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().visible().get();
        boolean enterToSend = PrefsHelper.isEnterToSend(app);
        settings.findViewById(R.id.enter_to_send_switch).performClick();
        assertEquals(!enterToSend, PrefsHelper.isEnterToSend(app));

        settings.findViewById(R.id.sign_out).performClick();
        confirmLatestDialog();
        assertTrue(app.repository.isLoggedOut());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notificationRowIsMarkedRead() throws Exception {
        Notification notice = new Notification();
        set(notice, "id", "n1");
        set(notice, "type", 902);
        realm.executeTransaction(r -> r.copyToRealm(notice));

        NotificationsActivity screen = Robolectric.buildActivity(NotificationsActivity.class).setup().visible().get();
        idle();
        RecyclerView list = layOut((RecyclerView) screen.findViewById(R.id.list));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("A new version is available",
                ((TextView) list.getChildAt(0).findViewById(R.id.notification_text)).getText().toString());

        list.getChildAt(0).performClick();
        await(() -> realm.where(Notification.class).equalTo("id", "n1").findFirst().getState() == 2);
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void valnezaScreenHasTheOwnAndTheFullRankingPages() {
        ValnezaActivity valneza = Robolectric.buildActivity(ValnezaActivity.class).setup().visible().get();
        TabLayout tabs = valneza.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("My ranking", tabs.getTabAt(0).getText().toString());
        assertEquals("Me", ((TextView) valneza.findViewById(R.id.display_name)).getText().toString());

        valneza.findViewById(R.id.show_ranking).performClick();
        assertEquals(1, ((ViewPager) valneza.findViewById(R.id.pager)).getCurrentItem());
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
