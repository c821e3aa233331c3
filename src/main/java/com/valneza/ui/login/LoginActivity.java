package com.valneza.ui.login;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.valneza.App;
import com.valneza.R;
import com.valneza.data.SessionManager;

/**
 * The sign-in screen.
 */
public class LoginActivity extends AppCompatActivity {

    SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.get(this).getComponent().inject(this);
        setContentView(R.layout.login_activity);
    }
}
