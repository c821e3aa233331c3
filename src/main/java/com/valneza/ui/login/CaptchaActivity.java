package com.valneza.ui.login;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.valneza.App;
import com.valneza.data.SessionManager;

/**
 * The captcha step of sign-in. Nothing starts it yet; it only takes its session from the graph.
 */
public class CaptchaActivity extends AppCompatActivity {

    SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.get(this).getComponent().inject(this);
    }
}
