/*
 * Hosts the valneza screen. After injection it closes at once when the session is logged out;
 * otherwise it sets up the toolbar, a pager and tabs tied to that pager. showRanking lets the
 * first page move the pager to the full ranking.
 */
package com.valneza.ui.main.valneza;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;

import com.valneza.App;
import com.valneza.R;
import com.valneza.data.SessionManager;
import com.valneza.ui.base.activity.BaseActivity;
import com.valneza.ui.widget.ValnezaViewPager;

/**
 * The valneza screen: the user's own ranking and the full ranking, as two pages of a pager that
 * does not swipe; the tabs switch between them.
 */
public class ValnezaActivity extends BaseActivity {

    /**
     * Set by the inject call in onCreate and read just after it.
     */
    SessionManager sessionManager;

    private ValnezaViewPager pager;

    public static void start(Context context) {
        context.startActivity(new Intent(context, ValnezaActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.get(this).getComponent().inject(this);
        if (sessionManager.isLoggedOut()) {
            // finish followed by return skips setContentView, so no views or pager are set up when
            // logged out.
            finish();
            return;
        }
        setContentView(R.layout.valneza_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupToolbar(toolbar);
        setTitle(R.string.ranking);

        pager = (ValnezaViewPager) findViewById(R.id.pager);
        pager.setAdapter(new ValnezaPagerAdapter(getSupportFragmentManager()));

        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        // setupWithViewPager rebuilds the tabs from the pager's adapter and its page titles, so
        // the tab texts are set afterwards; set earlier, they would be replaced.
        tabs.setupWithViewPager(pager);
        tabs.getTabAt(0).setText(R.string.my_ranking);
        tabs.getTabAt(1).setText(R.string.ranking);
    }

    /**
     * Shows the full ranking page.
     */
    void showRanking() {
        // Page 1 is the full ranking; page 0 is the user's own ranking.
        pager.setCurrentItem(1);
    }
}
