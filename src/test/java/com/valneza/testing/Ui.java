package com.valneza.testing;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the screen tests share: running the main looper, waiting for work of other threads (server
 * calls, services, Realm writes), laying out lists, taps through ButterKnife and the notifications
 * posted.
 */
public final class Ui {

    private Ui() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        boolean done = condition.call();
        for (int i = 0; i < 500 && !done; i++) {
            Thread.sleep(20);
            idle();
            done = condition.call();
        }
        assertTrue(done);
    }

    public static <T extends RecyclerView> T layOut(T list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /**
     * ButterKnife's debouncing listener takes one tap per frame through a static flag; a test that
     * left its frame unfinished would leave taps off for the next one.
     */
    public static void enableTaps() throws Exception {
        java.lang.reflect.Field enabled = butterknife.internal.DebouncingOnClickListener.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.setBoolean(null, true);
    }

    /** A tap through ButterKnife's debouncing listener. */
    public static void tap(View view) throws Exception {
        enableTaps();
        view.performClick();
        idle();
    }

    /** Starts a service with the intent; an IntentService handles it on its own thread. */
    public static void run(Class<? extends Service> service, Intent intent) {
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    /** The last started service's intent, which a test may run itself. */
    public static Intent startedService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** The text of the notification with this id, or null while there is none. */
    public static String notified(int id) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(id);
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The texts of all notifications shown now. */
    public static java.util.List<String> notifiedTexts() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        java.util.List<String> texts = new java.util.ArrayList<>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            texts.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
