/*
 * Drives the messaging features under Robolectric against a local server, with the app signed in
 * as Mina and Anna as a second signed-in user. Covers the message dialog, the chat screen, sending
 * through MessageSender, and receiving through the pipeline service or FCM. setUp signs both users
 * in, then registers this instance on the default EventBus so that onChatUpdate collects chat ids.
 * tearDown unregisters it and closes Anna and Realm. Helpers seed Realm rows, build screens and
 * run each service on the intent the app started. Tests then check Realm rows, posted
 * notifications and what Anna or the server received.
 */
package com.valneza.ui.main.chat;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.valneza.App;
import com.valneza.R;
import com.valneza.api.grpc.message.proto.MessageProto.IncomingMessage;
import com.valneza.api.rpc.registration.nano.RegistrationProto.ChatDeleteRequest;
import com.valneza.backend.proto.catalog.messages.Catalog.RecordRequest;
import com.valneza.backend.proto.ranking.messages.RankingData.NamedRequest;
import com.valneza.data.event.ChatUpdateEvent;
import com.valneza.data.model.realm.CallHistory;
import com.valneza.data.model.realm.CounterRecord;
import com.valneza.data.model.realm.Message;
import com.valneza.data.model.realm.Notification;
import com.valneza.data.model.realm.User;
import com.valneza.data.model.realm.UserRelation;
import com.valneza.observable.request.UserFetchRequest;
import com.valneza.service.ReportIntentService;
import com.valneza.service.ValnezaPipeline;
import com.valneza.service.gcm.FcmService;
import com.valneza.service.gcm.InstanceIdService;
import com.valneza.service.message.ChatCleaner;
import com.valneza.service.message.MessageSender;
import com.valneza.testing.LocalServer;
import com.valneza.testing.SecondUser;
import com.valneza.testing.ServerTestBase;
import com.valneza.ui.dialog.MessageDialogFragment;
import com.valneza.ui.main.chat.message.MessageCallView;
import com.valneza.ui.main.chat.message.MessageGiftView;
import com.valneza.ui.main.chat.message.MessagePhotoView;
import com.valneza.ui.main.chat.message.MessageSystemView;
import com.valneza.ui.main.chat.message.MessageTextView;
import com.valneza.ui.main.chat.message.MessageUnsupportedView;
import com.valneza.ui.main.notification.NotificationsActivity;
import com.valneza.ui.main.profile.UserProfileActivity;
import com.valneza.ui.store.StoreActivity;
import com.valneza.util.PrefsHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import io.realm.Realm;

import static com.valneza.testing.Ui.await;
import static com.valneza.testing.Ui.idle;
import static com.valneza.testing.Ui.layOut;
import static com.valneza.testing.Ui.notified;
import static com.valneza.testing.Ui.notifiedTexts;
import static com.valneza.testing.Ui.run;
import static com.valneza.testing.Ui.startedService;
import static com.valneza.testing.Ui.tap;
import static com.valneza.testing.Ui.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The message dialog, the chat screen, sending and receiving (pipe and FCM), against the backend
 * stand-in: the app signs in as Mina, Anna is a second user.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest extends ServerTestBase {

    /**
     * The application instance that every helper uses for strings, services, preferences and the
     * open-chat marker.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();
    /**
     * EventBus delivers on the posting thread by default, so ids can arrive from a service thread
     * while an await lambda reads the list; the copy-on-write list tolerates that.
     */
    private final List<Long> updates = new CopyOnWriteArrayList<>();
    private Realm realm;
    /**
     * Mina's user id, which is the recipient of Anna's sends; some tests sign in again under
     * another key and overwrite it, so later helpers use the current account.
     */
    private long me;
    private SecondUser anna;

    @Before
    public void setUp() {
        realm = Realm.getDefaultInstance();
        me = LocalServer.signInAnew(app, "key-mina", "Mina");
        anna = SecondUser.signIn(server.port(), "key-anna", "Anna", 2);
        anna.buyHearts("h.50");
        RecordRequest credits = new RecordRequest();
        credits.key = "m.50";
        anna.api().getRecord(credits);
        // Registered after both sign-ins and removed in tearDown, because the default EventBus is
        // process-wide and a leftover registration would keep this instance receiving events.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Unregisters before closing Anna and Realm, so a late event cannot reach a test whose
        // Realm is already closed.
        EventBus.getDefault().unregister(this);
        anna.close();
        realm.close();
    }

    @Subscribe
    public void onChatUpdate(ChatUpdateEvent event) {
        // Only the chat id is kept, and the pipe test checks that its chat id appears here.
        updates.add(event.chatId);
    }

    private void credits(int count) {
        // Writes the counter row whose item is 1 with the given count. With credits(3), the dialog
        // shows "3"; in the refused-send test, the same item-1 row is expected to reach 0.
        realm.executeTransaction(r -> r.copyToRealm(new CounterRecord(1, count, new Date())));
    }

    /** A second user asking the hearts for a new chat. */
    private SecondUser restricted(String key, String name, int hearts) {
        // The hearts are sent as text in a NamedRequest with code 5, so 50 becomes "50"; the tests
        // then expect chat_restricted formatted with the user's name and 50.
        SecondUser user = SecondUser.signIn(server.port(), key, name, 2);
        NamedRequest request = new NamedRequest();
        request.code = 5;
        request.name = String.valueOf(hearts);
        user.api().getNamedInfo(request);
        return user;
    }

    private MessageDialogFragment showDialog(User user) {
        // A bare AppCompatActivity supplies the support FragmentManager; idle() runs the pending
        // fragment transaction so that findFragmentByTag can find "user_dialog".
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        MessageDialogFragment.showUserDialog(host.getSupportFragmentManager(), user);
        idle();
        return (MessageDialogFragment) host.getSupportFragmentManager().findFragmentByTag("user_dialog");
    }

    private void send(User to, String text) {
        // Enqueuing only starts the service intent; nothing reaches the server until run()
        // executes MessageSender on the intent it started. Type 1 is the text type asserted
        // elsewhere.
        MessageSender.enqueueMessage(app, to, 1, text);
        run(MessageSender.class, startedService());
    }

    private Message stored(String content) {
        // Returns null until a row with that content exists, which await loops use as the not-yet
        // signal; it takes the first match, so each test uses distinct texts.
        return realm.where(Message.class).equalTo("content", content).findFirst();
    }

    private int unread(long chat) {
        CallHistory history = realm.where(CallHistory.class).equalTo("id", chat).findFirst();
        // -1 means there is no CallHistory row at all, which differs from a chat with zero unread.
        return history == null ? -1 : history.getUnreadCount();
    }

    /** The chat with Anna as the server numbers it, stored as the app keeps it. */
    private long chatWithAnna(String annasText) {
        // Anna sends first so that the server assigns the chat id. The same chat is then mirrored
        // into Realm: the peer is upserted, and a CallHistory row and Anna's message are added at
        // time 1000 with status 2 and type 1.
        long chat = anna.sendMessage(me, annasText).chatId;
        realm.executeTransaction(r -> {
            User peer = r.copyToRealmOrUpdate(new User(anna.user));
            r.copyToRealm(new CallHistory(chat, peer, 0L, annasText));
            r.copyToRealm(Message.createMessage(chat, 1000L, anna.user.id, 2, 1, annasText, null));
        });
        return chat;
    }

    private ChatActivity open(long chat) {
        // visible() attaches the window so that the RecyclerView can lay out children for
        // getChildAt checks.
        return Robolectric.buildActivity(ChatActivity.class, ChatActivity.getChatIntent(app, chat)).setup().visible().get();
    }

    private File picture(String name) throws IOException {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes a real 32x32 PNG so that the picked URI points to a decodable image file.
            Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Delivers FCM data as Firebase does (an intent to FcmService with the data as extras) and waits until handled. */
    private static void deliver(Map<String, String> data) throws Exception {
        // Each data entry becomes a string extra on the MESSAGING_EVENT intent, which is the shape
        // FcmService receives.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "1234");
        for (Map.Entry<String, String> entry : data.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        FcmService service = Robolectric.buildService(FcmService.class, intent).create().startCommand(0, 1).get();
        // Handling continues after startCommand returns, so the test waits until the service stops
        // itself.
        await(() -> shadowOf(service).isStoppedBySelf());
    }

    /** What the server pushed the app through FCM, delivered. */
    private void deliverPushes() throws Exception {
        // Hands each push the server queued for the current account to FcmService, one at a time,
        // waiting for each to finish.
        for (Map<String, String> data : server.takePushes(me)) {
            deliver(data);
        }
    }

    private static AlertDialog latestDialog() {
        // Idles first so that a dialog opened by a posted click exists before the latest one is
        // read.
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aFirstMessageFromTheDialogReachesThePeerAndIsKeptAsSent() throws Exception {
        // Three credits make the dialog show "3" in message_text; the await waits for that before
        // typing.
        credits(3);
        MessageDialogFragment dialog = showDialog(new User(anna.user));
        await(() -> "3".equals(text(dialog.getView(), R.id.message_text)));
        ((EditText) dialog.getView().findViewById(R.id.message_input)).setText("Hi Anna");
        tap(dialog.getView().findViewById(R.id.send_button));
        // The tap only enqueues the message; running the started MessageSender intent performs the
        // send.
        run(MessageSender.class, startedService());

        await(() -> stored("Hi Anna") != null);
        Message sent = stored("Hi Anna");
        // Status 1 with type 1 is how a sent text is stored; the chat's last message and a
        // notification both carry the text.
        assertEquals(1, sent.getStatus());
        assertEquals(1, sent.getType());
        assertEquals("Hi Anna", realm.where(CallHistory.class).equalTo("id", sent.getChatId()).findFirst().getLastMessage());
        assertTrue(notifiedTexts().contains("Hi Anna"));
        // On Anna's side, the message arrives with Mina's id as the sender.
        IncomingMessage received = anna.nextMessage();
        assertEquals("Hi Anna", received.content);
        assertEquals(me, received.senderId);
    }

    @Test
    public void theDialogAsksARestrictedUsersHeartsThenForAText() throws Exception {
        credits(3);
        try (SecondUser suji = restricted("key-suji", "Suji", 50)) {
            MessageDialogFragment dialog = showDialog(UserFetchRequest.create(suji.user.id).toBlocking().single());
            await(() -> "3".equals(text(dialog.getView(), R.id.message_text)));
            // The input is still empty here, yet the hearts prompt appears; this shows that the
            // hearts check runs before the text check.
            tap(dialog.getView().findViewById(R.id.send_button));
            AlertDialog prompt = latestDialog();
            assertEquals(app.getString(R.string.chat_restricted, "Suji", 50),
                    ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
            // Accepting the prompt opens StoreActivity from the dialog's activity.
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(StoreActivity.class.getName(),
                    shadowOf(dialog.getActivity()).getNextStartedActivity().getComponent().getClassName());

            // With points at 50, which equals Suji's demand, the next tap passes the hearts check.
            // The emptied input then stops the send with the type_a_message snackbar inside the
            // dialog's window.
            PrefsHelper.setPoint(app, 50);
            tap(dialog.getView().findViewById(R.id.clear));
            tap(dialog.getView().findViewById(R.id.send_button));
            assertEquals("", text(dialog.getView(), R.id.message_input));
            assertEquals(app.getString(R.string.type_a_message),
                    text(dialog.getDialog().getWindow().getDecorView(), android.support.design.R.id.snackbar_text));
        }
    }

    @Test
    public void aRefusedSendIsNotifiedWithItsReason() throws Exception {
        // Signs in under a separate account, "key-poor", without signInAnew, replacing me for this
        // test.
        me = LocalServer.signIn(app, "key-poor", "Poor");
        try (SecondUser suji = restricted("key-suji", "Suji", 50);
             SecondUser bo = SecondUser.signIn(server.port(), "key-bo", "Bo", 1)) {
            // The send to the restricted user is refused and is reported only through a
            // notification carrying chat_restricted.
            send(UserFetchRequest.create(suji.user.id).toBlocking().single(), "Hello Suji");
            String restrictedText = app.getString(R.string.chat_restricted, "Suji", 50);
            await(() -> notifiedTexts().contains(restrictedText));

            User boUser = new User(bo.user);
            // The first three sends to Bo are each stored; each one is awaited before the next, so
            // they are consumed in order.
            for (int i = 1; i <= 3; i++) {
                String text = "Hello " + i;
                send(boUser, text);
                await(() -> stored(text) != null);
            }
            // The fourth send fails with not_enough_message_sent_failed, after which the item-1
            // counter reads 0.
            send(boUser, "Hello 4");
            await(() -> notifiedTexts().contains(app.getString(R.string.not_enough_message_sent_failed)));
            assertEquals(0, realm.where(CounterRecord.class).equalTo("item", 1).findFirst().getCount());
        }
    }

    @Test
    public void theChatShowsEachTypeWithItsStateAndNewMessagesLive() throws Exception {
        long chat = 10L;
        long peer = anna.user.id;
        // Each row holds the sender, the status and the type. Row 1 is Mina's status-0 message,
        // shown as sending; row 2 is her status -1 message, shown as failed.
        long[][] rows = {{peer, 2, 1}, {me, 0, 1}, {me, -1, 1}, {peer, 2, 4}, {peer, 2, 5}, {me, 1, 7}, {peer, 2, 9}, {peer, 2, 42}};
        realm.executeTransaction(r -> {
            r.copyToRealm(new CallHistory(chat, r.copyToRealmOrUpdate(new User(anna.user)), 0L, ""));
            for (int i = 0; i < rows.length; i++) {
                // Timestamps 1000, 2000 … 8000 keep the rows in array order, so child i matches
                // rows[i].
                r.copyToRealm(Message.createMessage(chat, 1000L * (i + 1), rows[i][0], (int) rows[i][1], (int) rows[i][2], "65", null));
            }
        });
        ChatActivity screen = open(chat);
        RecyclerView list = layOut(screen.list);
        // Type 1 maps to a text view (three rows), 4 to a photo view, 5 to a call view, 7 to a
        // gift view, 9 to a system view and 42 to an unsupported view.
        Class<?>[] views = {MessageTextView.class, MessageTextView.class, MessageTextView.class, MessagePhotoView.class,
                MessageCallView.class, MessageGiftView.class, MessageSystemView.class, MessageUnsupportedView.class};
        for (int i = 0; i < views.length; i++) {
            assertEquals(views[i], list.getChildAt(i).getClass());
        }
        // Index 2 of getCompoundDrawables is the right-hand drawable of the left timestamp. A
        // sending message shows an animation there; a failed one shows a non-animated drawable.
        Drawable sending = ((TextView) list.getChildAt(1).findViewById(R.id.message_timestamp_left)).getCompoundDrawables()[2];
        Drawable failed = ((TextView) list.getChildAt(2).findViewById(R.id.message_timestamp_left)).getCompoundDrawables()[2];
        assertTrue(sending instanceof AnimationDrawable);
        assertFalse(failed == null || failed instanceof AnimationDrawable);

        // The ninth message is written directly, and the ChatUpdateEvent for the chat makes the
        // open screen show nine rows.
        realm.executeTransaction(r -> r.copyToRealm(Message.createMessage(chat, 9000L, peer, 2, 1, "Still there?", null)));
        EventBus.getDefault().post(new ChatUpdateEvent(chat, 1));
        await(() -> list.getAdapter().getItemCount() == 9);
    }

    @Test
    public void theChatSendsATextOnEnterAndAPickedPhoto() throws Exception {
        long chat = chatWithAnna("Hi Mina");
        // With enter-to-send on, the IME send action sends the typed text.
        PrefsHelper.setEnterToSend(app, true);
        ChatActivity screen = open(chat);
        screen.messageInput.setText("Hi Anna");
        screen.messageInput.onEditorAction(EditorInfo.IME_ACTION_SEND);
        run(MessageSender.class, startedService());
        assertEquals("Hi Anna", anna.nextMessage().content);
        // Two rows are expected: Anna's seeded message and the one just sent.
        await(() -> layOut(screen.list).getAdapter().getItemCount() == 2);

        // Delivers a picker result for request code 2 that carries the PNG file's URI.
        screen.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("pick.png"))));
        Intent[] photo = {null};
        // The one-slot array lets the lambda keep the service intent once it appears; its type
        // extra 4 is the photo type that Anna then receives.
        await(() -> (photo[0] = startedService()) != null);
        assertEquals(4, photo[0].getIntExtra("type", 0));
        run(MessageSender.class, photo[0]);
        IncomingMessage received = anna.nextMessage();
        assertEquals(4, received.type);
        // The photo appears as a third row rendered by MessagePhotoView.
        await(() -> layOut(screen.list).getChildCount() == 3 && screen.list.getChildAt(2) instanceof MessagePhotoView);
        // A photo's content is whatever the server delivered to Anna, so the stored row is looked
        // up by that content.
        assertEquals(1, stored(received.content).getStatus());
        assertEquals(4, stored(received.content).getType());
    }

    @Test
    public void theChatOpensTheSendersProfileAndReportsTheChat() throws Exception {
        long chat = chatWithAnna("Buy followers here");
        // Mina's reply is stamped at 2000, after Anna's at 1000, so the report transcript lists
        // Anna first.
        realm.executeTransaction(r -> r.copyToRealm(Message.createMessage(chat, 2000L, me, 1, 1, "No thanks", null)));
        ChatActivity screen = open(chat);
        // Row 0 is Anna's message; tapping its avatar opens UserProfileActivity with her id under
        // "u.id".
        layOut(screen.list).getChildAt(0).findViewById(R.id.message_avatar).performClick();
        Intent profile = shadowOf(screen).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(anna.user.id, profile.getLongExtra("u.id", 0));

        shadowOf(screen).clickMenuItem(R.id.report);
        // Picks the first report reason and runs ReportIntentService; the outcome is posted as
        // notification 3.
        latestDialog().getListView().performItemClick(null, 0, 0);
        run(ReportIntentService.class, startedService());
        await(() -> app.getString(R.string.user_reported).equals(notified(3)));
        // The report ends with the chat transcript as "name: content" lines, oldest first.
        assertTrue(server.reports().get(0).endsWith(":\nAnna: Buy followers here\nMina: No thanks\n"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The report notification's content intent is an immutable PendingIntent.
        assertTrue(shadowOf(shadowOf(manager).getNotification(3).contentIntent).isImmutable());
    }

    @Test
    public void aPipedMessageIsStoredCountedNotifiedAndAckedAndADismissalCleansItsChat() throws Exception {
        me = LocalServer.signIn(app, "key-pipe", "Mina");
        // Starting ValnezaPipeline opens the pipe; destroying it in finally keeps it from
        // outliving the test, including on failure.
        ServiceController<ValnezaPipeline> pipeline = Robolectric.buildService(ValnezaPipeline.class).create().startCommand(0, 1);
        try {
            long chat = anna.sendMessage(me, "Hello Mina").chatId;
            // The piped message is stored and counted once, posted as notification 1 on the
            // "messages" channel, announced by a ChatUpdateEvent, and acknowledged so the server
            // has nothing unacked.
            await(() -> "Hello Mina".equals(notified(1)));
            assertEquals(1, unread(chat));
            assertTrue(updates.contains(chat));
            await(() -> server.unacked(me) == 0);
            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            assertEquals("messages", shadowOf(manager).getNotification(1).getChannelId());

            ChatDeleteRequest leave = new ChatDeleteRequest();
            leave.chatId = chat;
            // When Anna deletes the chat, the app starts ChatCleaner; running it removes every
            // stored message of that chat.
            anna.api().deleteChat(leave);
            Intent[] clean = {null};
            await(() -> (clean[0] = startedService()) != null);
            assertEquals(ChatCleaner.class.getName(), clean[0].getComponent().getClassName());
            run(ChatCleaner.class, clean[0]);
            await(() -> realm.where(Message.class).equalTo("chatId", chat).findFirst() == null);
        } finally {
            pipeline.destroy();
        }
    }

    @Test
    public void anFcmMessageLandsInItsChatAndIsNotifiedUnlessTheChatIsOpenOrTheSenderMuted() throws Exception {
        me = LocalServer.signIn(app, "key-fcm", "Mina");
        // The token refresh lets the server address FCM pushes to this sign-in, which
        // deliverPushes then hands to FcmService.
        Robolectric.buildService(InstanceIdService.class).create().get().onTokenRefresh();
        long chat = anna.sendMessage(me, "Are you there?").chatId;
        deliverPushes();
        assertEquals(chat, stored("Are you there?").getChatId());
        assertEquals(1, unread(chat));
        assertEquals("Are you there?", notified(1));

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // With the chat marked open, the next push is stored, but unread stays at 1 and no
        // notification is posted.
        app.setOpenChat(chat, null);
        anna.sendMessage(me, "Hello?");
        deliverPushes();
        assertEquals(chat, stored("Hello?").getChatId());
        assertEquals(1, unread(chat));
        assertNull(notified(1));
        // Clears the open chat, then adds a UserRelation row for Anna. Her next message raises
        // unread to 2 but still posts nothing.
        app.setOpenChat(-1L, null);
        realm.executeTransaction(r -> r.copyToRealm(new UserRelation(anna.user.id)));
        anna.sendMessage(me, "Mina?");
        deliverPushes();
        assertEquals(2, unread(chat));
        assertNull(notified(1));
    }

    @Test
    public void aMessageDeliveredThroughFcmIsNotCountedAgainWhenThePipeOpens() throws Exception {
        me = LocalServer.signIn(app, "key-fcm", "Mina");
        Robolectric.buildService(InstanceIdService.class).create().get().onTokenRefresh();
        long chat = anna.sendMessage(me, "Are you there?").chatId;
        // The FCM message leaves unread at 1 before the pipe opens.
        deliverPushes();
        ServiceController<ValnezaPipeline> pipeline = Robolectric.buildService(ValnezaPipeline.class).create().startCommand(0, 1);
        try {
            ChatDeleteRequest mina = new ChatDeleteRequest();
            mina.value = me;
            // Waits for status bit 1 on Mina's user, the online flag, so that the next message
            // travels over the pipe and not FCM.
            await(() -> (anna.api().getUser(mina).status & 1) != 0); // online: the pipe is open
            anna.sendMessage(me, "Hello?");
            await(() -> stored("Hello?") != null);
            // Unread reaches 2, not 3, so the message that came by FCM is not counted again when
            // the pipe opens.
            assertEquals(2, unread(chat));
        } finally {
            pipeline.destroy();
        }
    }

    @Test
    public void anFcmNoticeIsStoredAndNotifiedAndTheNewestOnesTapOpensTheNotificationsAndMarksItRead() throws Exception {
        // One map is reused: only n_id changes across the three deliveries, so n5, n6 and n7
        // differ only in id.
        Map<String, String> notice = new java.util.HashMap<>();
        notice.put("type", "n");
        notice.put("created", String.valueOf(System.currentTimeMillis()));
        notice.put("u_id", "0");
        notice.put("color", "0");
        notice.put("n_type", "902");
        notice.put("ttl", "0");
        for (String id : new String[]{"n5", "n6", "n7"}) {
            notice.put("n_id", id);
            deliver(notice);
        }
        assertEquals(902, realm.where(Notification.class).equalTo("id", "n7").findFirst().getType());
        // A notice of type 902 is stored and shown as new_update_available under notification id
        // 5, which the later notices replace.
        assertEquals(app.getString(R.string.new_update_available), notified(5));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent tap = shadowOf(manager).getNotification(5).contentIntent;
        assertEquals(NotificationsActivity.class.getName(), shadowOf(tap).getSavedIntent().getComponent().getClassName());
        // Opening NotificationsActivity from the tap's saved intent marks only the newest notice,
        // n7, with state 2; n5 keeps another state.
        Robolectric.buildActivity(NotificationsActivity.class, shadowOf(tap).getSavedIntent()).setup();
        await(() -> realm.where(Notification.class).equalTo("id", "n7").findFirst().getState() == 2);
        assertNotEquals(2, realm.where(Notification.class).equalTo("id", "n5").findFirst().getState());
    }
}
