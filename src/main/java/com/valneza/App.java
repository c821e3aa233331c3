/*
 * Prepares the process when Android creates it: crash reporting and logging, the ad SDK, time-zone
 * data, the RPC helper, Realm and the notification channels, then the dependency graph, whose
 * inject call fills repository and locationTracker. The same object registers itself for activity
 * lifecycle callbacks and counts started activities, so code without a screen can ask
 * isInForeground. The open-chat and last-notified ids live in plain fields that any holder of a
 * Context can read and write through get.
 */
package com.valneza;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.jakewharton.threetenabp.AndroidThreeTen;
import com.oldroid.location.LocationTracker;
import com.tapjoy.Tapjoy;
import com.valneza.data.CrashReporting;
import com.valneza.data.SessionManager;
import com.valneza.di.component.AppComponent;
import com.valneza.util.rpc.AsyncCalls;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;
import timber.log.Timber;

/**
 * Builds the app-wide graph once Realm and the SDKs are set up, and keeps the state that services
 * and screens share: whether a screen is in front, which chat is open, and whose notifications
 * were shown last.
 */
public class App extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Public and non-final because AppMembersInjector assigns them from outside during
     * component.inject(this); both stay null until onCreate reaches that call.
     */
    public SessionManager repository;
    public LocationTracker locationTracker;

    private AppComponent component;

    /**
     * Goes up in onActivityStarted and down in onActivityStopped. When screen A opens screen B,
     * Android starts B before it stops A, so the count moves 1 to 2 to 1 and isInForeground stays
     * true through the switch.
     */
    private int startedActivities;
    /**
     * -1 is the "no chat open" value until setOpenChat is first called.
     */
    private long openChatId = -1L;
    private String lastChatUuid;
    /**
     * Both stay -1 until markChatNotified or markMissedCallNotified stores an id; nothing in this
     * class resets them.
     */
    private long messageNotificationUserId = -1L;
    private long callNotificationUserId = -1L;

    /**
     * Throws ClassCastException if the manifest names another Application class.
     */
    public static App get(Context context) {
        return (App) context.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Crash reporting starts first so that exceptions thrown by the later setup steps are
        // reported.
        Fabric.with(this, new Crashlytics());
        Timber.plant(CrashReporting.createCrashlyticsTree());
        Tapjoy.connect(this, getString(R.string.tapjoy_sdk_key));
        AndroidThreeTen.init(this);
        AsyncCalls.init(this);
        // SessionManager reads Realm in its constructor, so Realm comes before the graph.
        Realm.init(this);
        createNotificationChannels();
        // Only activities started after this call are counted; Application.onCreate runs before
        // any activity of the process starts, so none is missed.
        registerActivityLifecycleCallbacks(this);

        // getComponent returns null until this line has run.
        component = AppComponent.Factory.create(this);
        component.inject(this);
    }

    private void createNotificationChannels() {
        // Notification channels exist only from API 26; on older versions there is nothing to
        // create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = getSystemService(NotificationManager.class);
        // The ids "messages", "notifications" and "calls" are what a notification must name to
        // land in these channels; creating a channel that already exists keeps the user's settings
        // for it, so running this on every start is harmless.
        manager.createNotificationChannel(new NotificationChannel("messages",
                getString(R.string.channel_messages), NotificationManager.IMPORTANCE_HIGH));
        manager.createNotificationChannel(new NotificationChannel("notifications",
                getString(R.string.channel_notifications), NotificationManager.IMPORTANCE_DEFAULT));
        manager.createNotificationChannel(new NotificationChannel("calls",
                getString(R.string.channel_calls), NotificationManager.IMPORTANCE_HIGH));
    }

    public AppComponent getComponent() {
        return component;
    }

    public boolean isInForeground() {
        // True while at least one activity sits between onStart and onStop.
        return startedActivities > 0;
    }

    /** The chat on screen, or -1 and null when none is open. */
    public void setOpenChat(long chatId, String uuid) {
        openChatId = chatId;
        lastChatUuid = uuid;
    }

    public long getOpenChatId() {
        return openChatId;
    }

    public String getLastChatUuid() {
        return lastChatUuid;
    }

    /** Nothing here starts a random video call, so no call is one. */
    public boolean isRandomVideoCalling() {
        return false;
    }

    public void markChatNotified(long chatId) {
        // Stores the given id as is; it is only read back through getMessageNotificationUserId.
        messageNotificationUserId = chatId;
    }

    public long getMessageNotificationUserId() {
        return messageNotificationUserId;
    }

    public void markMissedCallNotified(long chatId) {
        callNotificationUserId = chatId;
    }

    public long getCallNotificationUserId() {
        return callNotificationUserId;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
