package com.valneza.ui.call;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.valneza.App;
import com.valneza.R;
import com.valneza.backend.proto.ranking.messages.RankingData.CallInfo;
import com.valneza.data.model.realm.User;
import com.valneza.ui.dialog.MessageDialogFragment;
import com.valneza.ui.store.StoreActivity;
import com.valneza.util.PrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starting calls and the message dialog's gates, without a server.
 */
@RunWith(RobolectricTestRunner.class)
public class CallScreensTest {

    private final App app = (App) RuntimeEnvironment.getApplication();
    private AppCompatActivity host;

    @Before
    public void setUp() throws Exception {
        enableTaps();
        BaseCallActivity.lastCallTime = 0;
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /**
     * ButterKnife takes one tap per frame through a static flag; a test that left its frame
     * unfinished would leave taps off for the next one.
     */
    private static void enableTaps() throws Exception {
        java.lang.reflect.Field enabled = butterknife.internal.DebouncingOnClickListener.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.setBoolean(null, true);
    }

    private static User callee(int rate) {
        CallInfo info = new CallInfo();
        info.id = 7L;
        info.name = "Anna";
        info.color = 0xff3f51b5;
        info.callRate = rate;
        return new User(info);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String messageOf(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void tooFewHeartsOffersTheStore() {
        PrefsHelper.setPoint(app, 5);

        assertFalse(OutgoingCallActivity.startCallIfAffordable(host, callee(10)));
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.not_enough_hearts_to_call), messageOf(dialog));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(StoreActivity.class.getName(),
                shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void enoughHeartsStartTheCallOnceWithinTheThrottle() {
        PrefsHelper.setPoint(app, 10);

        assertTrue(OutgoingCallActivity.startCallIfAffordable(host, callee(10)));
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(OutgoingCallActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(7L, ((User) started.getParcelableExtra("user")).getId());

        assertFalse(OutgoingCallActivity.startCollectCall(host, callee(10)));
    }

    @Test
    public void anIncomingCallWithoutItsParametersCloses() {
        Intent intent = new Intent(app, IncomingCallActivity.class).putExtra("call.id", "gone");
        IncomingCallActivity activity = Robolectric.buildActivity(IncomingCallActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aMessageWithoutCreditsOffersTheStore() {
        MessageDialogFragment.showUserDialog(host.getSupportFragmentManager(), callee(10));
        idle();
        MessageDialogFragment dialog = (MessageDialogFragment) host.getSupportFragmentManager().findFragmentByTag("user_dialog");
        assertNotNull(dialog);

        dialog.getView().findViewById(R.id.send_button).performClick();
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.not_enough_message_to_start), messageOf(prompt));
    }
    @Test
    public void anOutgoingCallShowsTheCallingCardThenTheLiveCallUntilThePeerLeaves() throws Exception {
        Intent intent = new Intent(app, OutgoingCallActivity.class).putExtra("user", callee(10));
        OutgoingCallActivity activity = Robolectric.buildActivity(OutgoingCallActivity.class, intent).setup().get();
        idle();
        CallingFragment calling = (CallingFragment) activity.getSupportFragmentManager().findFragmentByTag("root");
        assertNotNull(calling);
        assertTrue(((TextView) calling.getView().findViewById(R.id.info_text)).getText().toString().startsWith(" Anna"));

        // the call is placed 600 ms after the card shows
        Thread.sleep(700);
        idle();
        Intent placed = shadowOf(app).getNextStartedService();
        assertEquals("com.valneza.service.call.CallService", placed.getComponent().getClassName());
        assertEquals(7L, placed.getLongExtra("peer.id", 0));
        assertEquals(10, placed.getIntExtra("rate", 0));

        org.greenrobot.eventbus.EventBus.getDefault().post(new com.oldroid.rtc.call.event.CallConnectingEvent("call-1"));
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("root") instanceof PrivateCallFragment);
        assertNotNull(activity.findViewById(R.id.controls));

        org.greenrobot.eventbus.EventBus.getDefault().postSticky(new com.oldroid.rtc.call.event.CallEndedEvent("call-1"));
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.peer_disconnected), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anIncomingCallRingsAndIsAnsweredIntoTheLiveCall() {
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.MODIFY_AUDIO_SETTINGS);
        com.valneza.proto.api.call.model.CallProto.RoomParameters params = new com.valneza.proto.api.call.model.CallProto.RoomParameters();
        CallInfo caller = new CallInfo();
        caller.id = 8L;
        caller.name = "Ben";
        params.caller = caller;
        com.valneza.service.call.CallService.putIncomingParams("call-2", params);

        Intent intent = new Intent(app, IncomingCallActivity.class).putExtra("call.id", "call-2");
        IncomingCallActivity activity = Robolectric.buildActivity(IncomingCallActivity.class, intent).setup().get();
        idle();
        assertFalse(activity.isFinishing());
        IncomingCallFragment ringing = (IncomingCallFragment) activity.getSupportFragmentManager().findFragmentByTag("root");
        assertTrue(((TextView) ringing.getView().findViewById(R.id.info_text)).getText().toString().startsWith(" Ben"));

        ringing.getView().findViewById(R.id.btn_call_accept).performClick();
        idle();
        assertEquals(app.getString(R.string.connecting),
                ((TextView) ringing.getView().findViewById(R.id.progress_text)).getText().toString());
        assertEquals("com.valneza.service.call.CallService",
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        org.greenrobot.eventbus.EventBus.getDefault().post(new com.oldroid.rtc.call.event.CallAnsweredEvent("call-2"));
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("root") instanceof PrivateCallFragment);
    }
}
