/*
 * Signs the user out, then opens sign-in in a fresh task. Logout comes before stopping the pipe,
 * so ValnezaPipeline's isLoggedOut checks keep it from reopening.
 */
package com.valneza.ui.alert;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.valneza.App;
import com.valneza.data.SessionManager;
import com.valneza.service.ValnezaPipeline;
import com.valneza.ui.login.LoginActivity;

/**
 * Reached when the server refuses the session: signs out and lands on the sign-in screen.
 */
public class UnauthorizedActivity extends AppCompatActivity {

    SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.get(this).getComponent().inject(this);

        sessionManager.logout();
        ValnezaPipeline.stop(this);
        // NEW_TASK with CLEAR_TASK drops the old task's screens, so back from sign-in cannot
        // return to a signed-in screen.
        startActivity(new Intent(this, LoginActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }
}
