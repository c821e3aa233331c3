package com.valneza.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.valneza.App;
import com.valneza.data.SessionManager;
import com.valneza.ui.login.LoginActivity;
import com.valneza.ui.main.MainActivity;

/**
 * The launcher: a saved session goes straight to the main screen, anyone else to sign-in.
 */
public class SplashActivity extends AppCompatActivity {

    SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.get(this).getComponent().inject(this);

        Class<?> next = sessionManager.isLoggedOut() ? LoginActivity.class : MainActivity.class;
        startActivity(new Intent(this, next));
        finish();
    }
}
