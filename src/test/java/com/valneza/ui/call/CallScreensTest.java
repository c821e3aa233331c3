/*
 * Exercises the call and message screens under Robolectric in two groups. The first group drives
 * static entry points, the incoming dialog and the message dialog against local state only, such
 * as hearts in PrefsHelper and the static call throttle. The second group signs the app in against
 * the test server from ServerTestBase and has a second user dial, answer, signal, gift and hang
 * up. Meanwhile, pump hands each service the app starts to a Robolectric controller, and the await
 * helpers poll until Realm records, screens or futures reach the state a test expects. Per-test
 * changes to screens, services, the Rx computation hook and the server's call-minute length are
 * undone in tearDown.
 */
package com.valneza.ui.call;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.valneza.App;
import com.oldroid.inapp.v3.Purchase;
import com.valneza.R;
import com.valneza.api.grpc.message.proto.MessageProto.PipeEvent;
import com.valneza.api.rpc.registration.nano.RegistrationProto.ChatDeleteRequest;
import com.valneza.data.model.realm.CallHistory;
import com.valneza.data.model.realm.Message;
import com.valneza.observable.request.PurchaseSaver;
import com.valneza.proto.api.call.model.CallProto.CallCallbacks;
import com.valneza.proto.api.call.model.CallProto.RoomParameters;
import com.valneza.proto.api.call.model.CallProto.ReviewRequest;
import com.valneza.proto.api.call.model.CallProto.Signal;
import com.valneza.service.ReportIntentService;
import com.valneza.service.WriteReviewIntentService;
import com.valneza.service.ValnezaPipeline;
import com.valneza.service.call.CallHandler;
import com.valneza.service.call.CallService;
import com.valneza.testing.LocalServer;
import com.valneza.testing.SecondUser;
import com.valneza.testing.ServerTestBase;
import com.valneza.backend.proto.ranking.messages.RankingData.CallInfo;
import com.valneza.data.model.realm.User;
import com.oldroid.rtc.call.event.CallEndedEvent;
import com.valneza.ui.dialog.IncomingCallDialogFragment;
import com.valneza.ui.dialog.MessageDialogFragment;
import com.valneza.ui.main.chat.ChatActivity;
import com.valneza.ui.main.chat.message.MessageGiftView;
import com.valneza.ui.store.StoreActivity;
import com.valneza.util.MessageTextFormatter;
import com.valneza.util.PrefsHelper;
import com.valneza.util.rpc.AsyncCalls;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.SessionDescription;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import io.realm.Realm;
import org.greenrobot.eventbus.EventBus;
import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;
import org.robolectric.shadows.ShadowDialog;

import static com.valneza.testing.Ui.enableTaps;
import static com.valneza.testing.Ui.idle;
import static com.valneza.testing.Ui.layOut;
import static com.valneza.testing.Ui.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starting calls and the message dialog's gates; calls between the app and a second user through
 * the backend stand-in (the services the app starts are run by the test, as Android would).
 */
@RunWith(RobolectricTestRunner.class)
public class CallScreensTest extends ServerTestBase {

    private final App app = (App) RuntimeEnvironment.getApplication();
    /**
     * A bare activity that hosts the dialogs and fragments under test; its shadow records the
     * activities started from it.
     */
    private AppCompatActivity host;

    /**
     * Taps and lastCallTime are both static, so each test resets them; otherwise an unfinished tap
     * frame or the previous test's call time would carry over into the next test.
     */
    @Before
    public void setUp() throws Exception {
        enableTaps();
        BaseCallActivity.lastCallTime = 0;
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /**
     * A user with a fixed id of 7 and the given call rate. Tests weigh this rate against the
     * hearts set in PrefsHelper: 5 hearts against a rate of 10 is refused, while 10 against 10 is
     * allowed.
     */
    private static User callee(int rate) {
        CallInfo info = new CallInfo();
        info.id = 7L;
        info.name = "Anna";
        info.color = 0xff3f51b5;
        info.callRate = rate;
        return new User(info);
    }

    /**
     * Reads the dialog's body through android.R.id.message, the view AlertDialog puts its message
     * in.
     */
    private static String messageOf(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void tooFewHeartsOffersTheStore() {
        // Five hearts against a call rate of ten: the call is refused and a dialog offers the
        // store instead.
        PrefsHelper.setPoint(app, 5);

        assertFalse(OutgoingCallActivity.startCallIfAffordable(host, callee(10)));
        // Lets posted main-thread work run before the latest dialog is read.
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.not_enough_hearts_to_call), messageOf(dialog));

        // The positive button must lead to the store, seen as the next activity the host started.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(StoreActivity.class.getName(),
                shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void enoughHeartsStartTheCallOnceWithinTheThrottle() {
        // Exactly the rate, ten hearts against a rate of ten, is enough, so the check includes the
        // boundary.
        PrefsHelper.setPoint(app, 10);

        assertTrue(OutgoingCallActivity.startCallIfAffordable(host, callee(10)));
        // The started intent carries the callee as a parcelable under "user"; its id 7 comes from
        // callee.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(OutgoingCallActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(7L, ((User) started.getParcelableExtra("user")).getId());

        // A second start right after the first, here a collect call, must be refused even though
        // hearts are unchanged, because it falls within the throttle.
        assertFalse(OutgoingCallActivity.startCollectCall(host, callee(10)));
    }

    @Test
    public void theCallersOwnCollectCallLineReadsCollectCall() {
        // With empty content and the sender flag true, the formatter must produce the caller's own
        // collect-call line for this message type.
        assertEquals("(Collect call) Calling…", MessageTextFormatter.format(app.getResources(), 6, "", true));
    }

    @Test
    public void anIncomingCallDialogThatTheCallerEndedIsNotMissedAtTheTimeout() {
        // A TestScheduler in place of the computation scheduler lets the test move delayed Rx work
        // forward by hand; tearDown clears the hook again.
        TestScheduler clock = new TestScheduler();
        RxJavaHooks.setOnComputationScheduler(scheduler -> clock);
        CallCallbacks callbacks = new CallCallbacks();
        callbacks.id = "call-ended";
        callbacks.callInfo = new RoomParameters();
        callbacks.callInfo.caller = User.toCallInfo(callee(10));
        IncomingCallDialogFragment dialog = IncomingCallDialogFragment.newInstance(callbacks);
        List<String> heard = new ArrayList<>();
        dialog.setListener(new IncomingCallDialogFragment.CallListener() {
            public void onCallAccepted(RoomParameters roomParams) { heard.add("accepted"); }
            public void onCallRejected() { heard.add("rejected"); }
            public void onCallMissed() { heard.add("missed"); }
        });
        dialog.show(host.getSupportFragmentManager(), "incoming");
        idle();
        // The caller hangs up before the dialog is answered. Posting the event sticky lets a
        // subscriber that registers later still receive it.
        EventBus.getDefault().postSticky(new CallEndedEvent("call-ended"));
        idle();
        // Advancing the clock runs any delayed Rx work due within 20 seconds. The empty list then
        // shows that none of accepted, rejected or missed was reported.
        clock.advanceTimeBy(20, TimeUnit.SECONDS);
        idle();
        assertEquals(new ArrayList<String>(), heard);
    }

    @Test
    public void anIncomingCallWithoutItsParametersCloses() {
        // An intent with only an id under "call.id" and no call parameters; the screen must finish
        // itself during setup.
        Intent intent = new Intent(app, IncomingCallActivity.class).putExtra("call.id", "gone");
        IncomingCallActivity activity = Robolectric.buildActivity(IncomingCallActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aMessageWithoutCreditsOffersTheStore() {
        // The dialog is added under the tag "user_dialog"; idle runs the pending fragment
        // transaction so findFragmentByTag can find it.
        MessageDialogFragment.showUserDialog(host.getSupportFragmentManager(), callee(10));
        idle();
        MessageDialogFragment dialog = (MessageDialogFragment) host.getSupportFragmentManager().findFragmentByTag("user_dialog");
        assertNotNull(dialog);

        // Sending without message credits must bring up an AlertDialog in place of sending.
        dialog.getView().findViewById(R.id.send_button).performClick();
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.not_enough_message_to_start), messageOf(prompt));
    }

    // ---- calls with a second user through the backend stand-in ----------------------------------

    private final ExecutorService background = Executors.newCachedThreadPool();
    /**
     * Every activity a test shows through show or giftRows, so that tearDown can pause, stop and
     * destroy each one.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Built on the first CallService intent that pump sees, then reused for later intents, like a
     * running service receiving new commands.
     */
    private ServiceController<CallService> callService;
    private ServiceController<ValnezaPipeline> pipeline;
    /**
     * Numbers each delivered start, counting up from 1 within a test.
     */
    private int startId;

    /**
     * The server is static and shared by the class, so its call minute is set back to 60,000 ms
     * here. shutdownNow interrupts background reads still waiting on room iterators. The Rx
     * computation hook is also cleared so the next test gets the normal scheduler.
     */
    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        if (callService != null) {
            callService.destroy();
        }
        if (pipeline != null) {
            pipeline.destroy();
        }
        background.shutdownNow();
        server.setCallMinuteMillis(60_000);
        RxJavaHooks.setOnComputationScheduler(null);
    }

    /** Runs the main looper and hands the services the app started to them, as Android would. */
    private void pump() throws Exception {
        idle();
        // The loop drains all started-service intents the application recorded, so a service
        // started while another is being handled is also picked up in the same pass.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            String service = started.getComponent().getClassName();
            if (service.equals(CallService.class.getName())) {
                if (callService == null) {
                    callService = Robolectric.buildService(CallService.class, started).create();
                }
                callService.get().onStartCommand(started, 0, ++startId);
            } else if (service.equals(CallHandler.class.getName())) {
                // CallHandler is built fresh for each intent and given the CallCallbacks parsed
                // from the bytes in the "pipe" extra.
                Robolectric.buildService(CallHandler.class).create().get()
                        .handleCall(CallCallbacks.parseFrom(started.getByteArrayExtra("pipe")), false);
            }
        }
    }

    /**
     * Unlike Ui.await, each round pumps services as well as the looper. It gives up after 300
     * rounds of a 20 ms sleep, about six seconds plus the time the checks take, and then fails the
     * test through assertTrue.
     */
    private void await(Callable<Boolean> condition) throws Exception {
        boolean met = condition.call();
        for (int i = 0; i < 300 && !met; i++) {
            pump();
            Thread.sleep(20);
            met = condition.call();
        }
        assertTrue(met);
    }

    /**
     * Polls isDone through the pumping await, so the main thread keeps working while the
     * background thread waits on the server. get then returns at once or rethrows the task's
     * failure wrapped in ExecutionException.
     */
    private <T> T await(Future<T> result) throws Exception {
        await(result::isDone);
        return result.get();
    }

    /** The next signal of this type in a room, read in the background. */
    private Future<Signal> next(Iterator<Signal> room, String type) {
        // room.next blocks until the server sends a signal, so the read runs on the background
        // pool. Signals of other types are consumed, so a later read from the same iterator starts
        // after the match.
        return background.submit(() -> {
            Signal signal = room.next();
            while (!signal.type.equals(type)) {
                signal = room.next();
            }
            return signal;
        });
    }

    /**
     * The app's record of a call, found by the call id in uuid, or null before the app has written
     * it.
     */
    private static Message record(String callId) {
        return Realm.getDefaultInstance().where(Message.class).equalTo("uuid", callId).findFirst();
    }

    /**
     * Returns null instead of throwing, so await conditions can poll before the record exists.
     */
    private static String content(String callId) {
        Message record = record(callId);
        return record != null ? record.getContent() : null;
    }

    private static Fragment root(AppCompatActivity activity) {
        // The call screens keep their current fragment under the tag "root"; tests check its type
        // to tell which stage a screen is in.
        return activity.getSupportFragmentManager().findFragmentByTag("root");
    }

    private <A extends AppCompatActivity> A show(Class<A> type, Intent intent) {
        // Registering the controller lets tearDown take the activity down after the test.
        ActivityController<A> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    private void signIn(String key, String name) {
        LocalServer.signInAnew(app, key, name);
    }

    /** The app (signed in, with 50 more hearts) calls peer as user, who answers: the live call is up. */
    private OutgoingCallActivity dial(SecondUser peer, User user, String[] callId, Iterator<Signal>[] room) throws Exception {
        // The nanoTime suffix keeps the order id different across repeated dials in one test.
        PurchaseSaver.create(app, new Purchase("h.50", "order-" + System.nanoTime(), "token")).toBlocking().single();
        Future<PipeEvent> ring = background.submit(peer.pipe()::next);
        OutgoingCallActivity activity = show(OutgoingCallActivity.class,
                new Intent(app, OutgoingCallActivity.class).putExtra("user", user));
        callId[0] = CallCallbacks.parseFrom(await(ring).call).id;
        room[0] = peer.answer(callId[0]);
        await(() -> root(activity) instanceof PrivateCallFragment && "0".equals(content(callId[0])));
        return activity;
    }

    /** peer calls the app, whose pipe is open: the incoming screen rings. */
    private IncomingCallActivity ring(SecondUser peer, long me, String[] callId) throws Exception {
        ChatDeleteRequest user = new ChatDeleteRequest();
        user.value = me;
        await(() -> (peer.api().getUser(user).status & 1) == 1);
        callId[0] = peer.call(me, false).callId;
        await(() -> CallService.getIncomingParams(callId[0]) != null);
        Intent[] ringing = new Intent[1];
        // The intent is assigned inside the condition so it outlives the loop; each
        // getNextStartedActivity call consumes the intent it returns.
        await(() -> (ringing[0] = shadowOf(app).getNextStartedActivity()) != null);
        IncomingCallActivity activity = show(IncomingCallActivity.class, ringing[0]);
        assertTrue(((TextView) root(activity).getView().findViewById(R.id.info_text)).getText().toString()
                .startsWith(" " + peer.user.name));
        return activity;
    }

    /**
     * Besides signing in, starts ValnezaPipeline so events from the server reach the app; the
     * tests that receive calls or gifts use it.
     */
    private long signInWithPipe(String key, String name) {
        signIn(key, name);
        pipeline = Robolectric.buildService(ValnezaPipeline.class).create().startCommand(0, 1);
        return app.repository.getUser().getId();
    }

    @Test
    public void anOutgoingCallConnectsAndEndsWhenThePeerHangsUp() throws Exception {
        signIn("key-out", "Mira");
        try (SecondUser anna = SecondUser.signIn(server.port(), "key-anna", "Anna", 2)) {
            String[] callId = new String[1];
            Iterator<Signal>[] room = new Iterator[1];
            // The peer's user is written to Realm before dialing; the later check reads the peer's
            // name from the call's chat.
            Realm.getDefaultInstance().executeTransaction(r -> r.copyToRealmOrUpdate(new User(anna.user)));
            OutgoingCallActivity activity = dial(anna, new User(anna.user), callId, room);

            // The peer's bye ends the call on the app's side, which must show the
            // peer-disconnected toast.
            anna.signal(callId[0], "bye", 0);
            await(activity::isFinishing);
            assertEquals(app.getString(R.string.peer_disconnected), ShadowToast.getTextOfLatestToast());
            // Waits until the record's content parses as a non-negative number and CallService
            // holds no session, then checks the record's type and its chat.
            await(() -> Integer.parseInt(content(callId[0])) >= 0 && CallService.getCallSession() == null);
            assertEquals(5, record(callId[0]).getType());
            CallHistory chat = Realm.getDefaultInstance().where(CallHistory.class)
                    .equalTo("id", record(callId[0]).getChatId()).findFirst();
            assertTrue(chat.getLastMessage().contains(app.getString(R.string.call)));
            assertEquals("Anna", chat.getUser().getName());
            String[] secondCallId = new String[1];
            // Dials again with the user stored in the chat; room is overwritten with the new
            // call's iterator.
            OutgoingCallActivity second = dial(anna, chat.getUser(), secondCallId, room);
            anna.signal(secondCallId[0], "bye", 0);
            await(() -> second.isFinishing() && CallService.getCallSession() == null);

            // after the call: the caller's review and a report with its capture reach the server
            ReviewRequest review = new ReviewRequest();
            review.callId = callId[0];
            review.rating = 5;
            // submitReview only starts the service. The test takes the started intent and runs the
            // IntentService itself, after which the rating of 5 must be the first of the peer's
            // reviews on the server.
            WriteReviewIntentService.submitReview(app, review);
            Robolectric.buildIntentService(WriteReviewIntentService.class, shadowOf(app).getNextStartedService()).handleIntent();
            ReviewRequest reviews = new ReviewRequest();
            reviews.userId = anna.user.id;
            assertEquals(5, anna.api().getReviews(reviews).reviews[0].rate);
            File capture = new File(app.getCacheDir(), "capture.webp");
            // The capture file is written first so the report has a file to send; after handling,
            // the service must have removed it.
            Files.write(capture.toPath(), new byte[]{1, 2, 3});
            ReportIntentService.reportRandomCall(app, callId[0], 1, "rude", capture.getPath());
            Robolectric.buildIntentService(ReportIntentService.class, shadowOf(app).getNextStartedService()).handleIntent();
            assertFalse(capture.exists());
        }
    }

    /** The texts of the gift rows the chat screen shows. */
    private List<String> giftRows(long chat) {
        // The screen is made visible and its list laid out at 1080 by 4000, so rows are bound as
        // children. Only the rows rendered as MessageGiftView are read, in list order.
        ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class, ChatActivity.getChatIntent(app, chat)).setup().visible();
        screens.add(screen);
        RecyclerView list = layOut((RecyclerView) screen.get().findViewById(R.id.list));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof MessageGiftView) {
                rows.add(text(list.getChildAt(i), R.id.message_text));
            }
        }
        return rows;
    }

    @Test
    public void aGiftGoesEachWayInACallAndLandsInTheChat() throws Exception {
        long me = signInWithPipe("key-gift", "Mira");
        try (SecondUser anna = SecondUser.signIn(server.port(), "key-anna3", "Anna", 2)) {
            // The peer gets 50 hearts as well before the call.
            anna.buyHearts("h.50");
            String[] callId = new String[1];
            Iterator<Signal>[] room = new Iterator[1];
            OutgoingCallActivity activity = dial(anna, new User(anna.user), callId, room);
            Fragment call = root(activity);
            ChatDeleteRequest mira = new ChatDeleteRequest();
            mira.value = me;
            // Reads the server's heart count for the app user and waits until the local count
            // matches, so the later arithmetic starts from the same value.
            int hearts = AsyncCalls.query(client -> client.getUser(mira)).point;
            await(() -> PrefsHelper.getPoint(app) == hearts);

            for (int gift : new int[]{0, 6}) { // a watch (1,000 hearts) is refused, a cookie (10) given
                call.getView().findViewById(R.id.gift_button).performClick();
                idle();
                ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, gift, gift);
            }
            // Only the accepted gift is charged. If the server showed 60 before, the points text
            // must read 50 afterwards, and the server must agree.
            await(() -> "You sent a Cookie!".equals(text(call.getView(), R.id.outgoing_message_text))
                    && String.valueOf(hearts - 10).equals(text(call.getView(), R.id.points_text)));
            assertEquals(hearts - 10, AsyncCalls.query(client -> client.getUser(mira)).point);

            // The peer's gift arrives over the open pipe and must show in the incoming message
            // line.
            anna.gift(callId[0], "g.v2.cherry");
            await(() -> "Sent you a Cherry!".equals(text(call.getView(), R.id.incoming_message_text)));
            long chat = record(callId[0]).getChatId();
            // Waits until the received gift is stored before opening the chat, so both gift rows
            // are there to read.
            await(() -> Realm.getDefaultInstance().where(Message.class).equalTo("content", "g.v2.cherry").findFirst() != null);
            // The received row carries an extra first line with the cash amount.
            assertEquals(Arrays.asList("You sent a gift: Cookie", "30 cash\nYou received a gift: Cherry"), giftRows(chat));
            anna.signal(callId[0], "bye", 0);
            await(activity::isFinishing);
        }
    }

    @Test
    public void heartsRunningOutEndTheCall() throws Exception {
        signIn("key-hearts", "Nari");
        // A 40 ms call minute spends the purchased hearts within the await window; tearDown
        // restores 60,000 ms.
        server.setCallMinuteMillis(40);
        try (SecondUser anna = SecondUser.signIn(server.port(), "key-anna2", "Anna", 2)) {
            String[] callId = new String[1];
            Iterator<Signal>[] room = new Iterator[1];
            OutgoingCallActivity activity = dial(anna, new User(anna.user), callId, room);
            // The read is started right after dialing, so the peer's "left" signal is caught
            // whenever it arrives.
            Future<Signal> left = next(room[0], "left");

            await(activity::isFinishing);
            assertEquals(app.getString(R.string.call_finished_due_to_low_hearts), ShadowToast.getTextOfLatestToast());
            // The balance must end at exactly zero, not below.
            assertEquals(0, PrefsHelper.getPoint(app));
            assertNotNull(await(left));
            await(() -> Integer.parseInt(content(callId[0])) >= 0);
        }
    }

    @Test
    public void anIncomingCallRingsIsAnsweredAndConnects() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.MODIFY_AUDIO_SETTINGS);
        long me = signInWithPipe("key-in", "Hana");
        try (SecondUser ben = SecondUser.signIn(server.port(), "key-ben", "Ben", 1)) {
            ben.buyHearts("h.50");
            String[] callId = new String[1];
            IncomingCallActivity activity = ring(ben, me, callId);
            // The peer joins the room and a background read waits for the app's answer. The peer
            // also sends a candidate before the test taps accept.
            Future<Signal> answer = next(ben.join(callId[0]), "answer");
            ben.signal(callId[0], "candidate", 0);

            root(activity).getView().findViewById(R.id.btn_call_accept).performClick();
            // The answer signal's sdp type must be the ordinal of the WebRTC ANSWER session type.
            assertEquals(SessionDescription.Type.ANSWER.ordinal(), await(answer).sdp.type);
            await(() -> root(activity) instanceof PrivateCallFragment && "0".equals(content(callId[0])));

            ben.signal(callId[0], "bye", 0);
            await(activity::isFinishing);
        }
    }

    @Test
    public void aRejectedAMissedAndAnUnansweredCallLeaveTheirRecords() throws Exception {
        long me = signInWithPipe("key-reject", "Yuri");
        try (SecondUser ben = SecondUser.signIn(server.port(), "key-ben2", "Ben", 1)) {
            ben.buyHearts("h.50");
            String[] callId = new String[1];
            IncomingCallActivity rejected = ring(ben, me, callId);
            // Rejecting must send the peer a cancelled signal with value -5 and leave "-2" as the
            // record's content.
            Future<Signal> cancelled = next(ben.join(callId[0]), "cancelled");
            root(rejected).getView().findViewById(R.id.btn_call_reject).performClick();
            assertEquals(-5, await(cancelled).value);
            await(() -> "-2".equals(content(callId[0])));

            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Second ring: the peer hangs up before any answer, so the screen closes, the record
            // reads "-1" and a notification with id 2 is posted.
            IncomingCallActivity missed = ring(ben, me, callId);
            ben.signal(callId[0], "bye", 0);
            await(missed::isFinishing);
            await(() -> "-1".equals(content(callId[0])) && shadowOf(notifications).getNotification(2) != null);

            // Cancelled so that the third case's check sees a freshly posted notification rather
            // than this one.
            notifications.cancel(2);
            TestScheduler clock = new TestScheduler();
            // Timers scheduled on the computation scheduler while the screen is set up go to the
            // test clock; the hook is cleared right after, so later Rx work runs normally.
            RxJavaHooks.setOnComputationScheduler(scheduler -> clock);
            IncomingCallActivity unanswered = ring(ben, me, callId);
            RxJavaHooks.setOnComputationScheduler(null);
            Future<Signal> timedOut = next(ben.join(callId[0]), "cancelled");
            // 35 seconds on the test clock fire those timers. The peer must then get the same
            // cancelled value as a rejection, while the record and notification must match the
            // missed case.
            clock.advanceTimeBy(35, TimeUnit.SECONDS);
            assertEquals(-5, await(timedOut).value);
            await(() -> unanswered.isFinishing() && "-1".equals(content(callId[0]))
                    && shadowOf(notifications).getNotification(2) != null);
        }
    }
}
