package com.valneza.ui.exchange;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.valneza.R;
import com.valneza.ui.base.activity.BaseActivity;
import com.valneza.util.PrefsHelper;

import java.text.NumberFormat;

/**
 * The cash a user has earned from calls and gifts, as the server last reported it.
 */
public class ExchangeActivity extends BaseActivity {

    private TextView cashText;

    public static void start(Context context) {
        start(context, ExchangeActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exchange_activity);
        setupToolbar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.title_exchange);
        cashText = findViewById(R.id.cash_text);
    }

    @Override
    protected void onResume() {
        super.onResume();
        cashText.setText(NumberFormat.getInstance().format(PrefsHelper.getCash(this)));
    }
}
