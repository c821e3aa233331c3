package com.valneza.ui.main;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.valneza.App;
import com.valneza.R;
import com.valneza.data.SessionManager;
import com.valneza.service.ValnezaPipeline;
import com.valneza.ui.main.chat.ChatsFragment;
import com.valneza.ui.main.more.MoreFragment;
import com.valneza.ui.main.notification.NotificationsActivity;
import com.valneza.ui.main.users.UsersFragment;
import com.valneza.ui.main.valneza.ValnezaActivity;
import com.valneza.util.PrefsHelper;

/**
 * The main screen of a signed-in user: the users, chats and more tabs, opening on the tab used
 * last. The menu leads to the ranking and the notifications.
 */
public class MainActivity extends AppCompatActivity {

    SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.get(this).getComponent().inject(this);
        setContentView(R.layout.main_activity);
        ValnezaPipeline.start(this);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));
        pager.setOffscreenPageLimit(2);
        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        tabs.setupWithViewPager(pager);

        int lastTab = PrefsHelper.getLastTab(this);
        if (lastTab >= 0 && lastTab < TAB_TITLES.length) {
            pager.setCurrentItem(lastTab, false);
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                PrefsHelper.setLastTab(MainActivity.this, position);
            }
        });
    }

    private static final int[] TAB_TITLES = {R.string.tab_users, R.string.tab_chats, R.string.tab_more};

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.ranking) {
            ValnezaActivity.start(this);
            return true;
        } else if (item.getItemId() == R.id.notifications) {
            NotificationsActivity.start(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tab 0 users, 1 chats, 2 more; the order is what PrefsHelper's last tab stores.
     */
    private final class MainPagerAdapter extends FragmentPagerAdapter {

        MainPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return UsersFragment.newInstance();
                case 1:
                    return ChatsFragment.newInstance();
                default:
                    return MoreFragment.newInstance();
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(TAB_TITLES[position]);
        }

        @Override
        public int getCount() {
            return TAB_TITLES.length;
        }
    }
}
