package com.valneza.ui.base.activity;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * A screen with its own toolbar as the action bar.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Makes the toolbar the action bar with an up arrow; the subclass handles android.R.id.home.
     * A null toolbar is ignored.
     */
    protected void setupToolbar(Toolbar toolbar) {
        if (toolbar == null) {
            return;
        }
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }
}
