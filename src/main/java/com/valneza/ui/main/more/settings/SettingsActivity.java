/*
 * Reads four switches from PrefsHelper when the screen is created and saves each change at once.
 * The notification switch also turns the sound and vibration switches on or off. Blocked users
 * opens its own screen. Signing out asks for confirmation, then tears down the session and starts
 * a fresh sign-in task.
 */
package com.valneza.ui.main.more.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.valneza.App;
import com.valneza.R;
import com.valneza.data.SessionManager;
import com.valneza.service.ValnezaPipeline;
import com.valneza.ui.base.activity.BaseActivity;
import com.valneza.ui.login.LoginActivity;
import com.valneza.ui.main.more.blocked.BlockedUsersActivity;
import com.valneza.util.PrefsHelper;

/**
 * App settings: message notifications (with their sound and vibration), enter to send in chats,
 * the blocked users list, and signing out.
 */
public class SettingsActivity extends BaseActivity {

    /**
     * This field is never assigned in this class, so the inject call in onCreate must fill it
     * before signOut runs.
     */
    SessionManager sessionManager;

    private SwitchCompat notificationSwitch;
    private SwitchCompat soundSwitch;
    private SwitchCompat vibrationSwitch;
    private SwitchCompat enterToSendSwitch;

    public static void start(Context context) {
        context.startActivity(new Intent(context, SettingsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.get(this).getComponent().inject(this);
        setContentView(R.layout.settings_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupToolbar(toolbar);
        setTitle(R.string.settings);

        notificationSwitch = (SwitchCompat) findViewById(R.id.notification_switch);
        soundSwitch = (SwitchCompat) findViewById(R.id.sound_switch);
        vibrationSwitch = (SwitchCompat) findViewById(R.id.vibration_switch);
        enterToSendSwitch = (SwitchCompat) findViewById(R.id.enter_to_send_switch);

        // The saved states are applied before any listener is attached, so these setChecked calls
        // write nothing back.
        notificationSwitch.setChecked(PrefsHelper.isNotificationEnabled(this));
        soundSwitch.setChecked(PrefsHelper.isSoundEnabled(this));
        vibrationSwitch.setChecked(PrefsHelper.isVibrationEnabled(this));
        enterToSendSwitch.setChecked(PrefsHelper.isEnterToSend(this));
        // Sets the sound and vibration switches to match the initial notification state, because
        // no listener has fired yet.
        updateNotificationOptions();

        // The change is saved first, and only then are the dependent switches updated.
        notificationSwitch.setOnCheckedChangeListener((view, checked) -> {
            PrefsHelper.setNotificationEnabled(this, checked);
            updateNotificationOptions();
        });
        soundSwitch.setOnCheckedChangeListener((view, checked) -> PrefsHelper.setSoundEnabled(this, checked));
        vibrationSwitch.setOnCheckedChangeListener((view, checked) -> PrefsHelper.setVibrationEnabled(this, checked));
        enterToSendSwitch.setOnCheckedChangeListener((view, checked) -> PrefsHelper.setEnterToSend(this, checked));

        // Both rows route to private handlers through method references.
        findViewById(R.id.blocked_users).setOnClickListener(this::onBlockedUsersClick);
        findViewById(R.id.sign_out).setOnClickListener(this::onSignOutClick);
    }

    /**
     * Sound and vibration apply only to notifications, so they follow the main switch.
     */
    private void updateNotificationOptions() {
        boolean enabled = notificationSwitch.isChecked();
        soundSwitch.setEnabled(enabled);
        vibrationSwitch.setEnabled(enabled);
    }

    private void onBlockedUsersClick(View view) {
        startActivity(new Intent(this, BlockedUsersActivity.class));
    }

    private void onSignOutClick(View view) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.sign_out_confirm)
                .setPositiveButton(R.string.sign_out, (dialog, which) -> signOut())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Drops the session, clears this user's notifications and returns to the sign-in screen as the
     * only screen of the task.
     */
    private void signOut() {
        // The session is dropped, the pipeline is stopped and notifications are cleared before the
        // sign-in screen is started.
        sessionManager.logout();
        ValnezaPipeline.stop(this);
        NotificationManagerCompat.from(this).cancelAll();

        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TASK takes effect only together with NEW_TASK. With both, every screen behind this
        // one is removed, so Back cannot return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // This instance is finished at once, rather than being left to the task clearing.
        finish();
    }
}
