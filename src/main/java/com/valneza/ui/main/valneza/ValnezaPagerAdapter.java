/*
 * Supplies a two-page pager: position 0 gives the Valneza fragment and every other position gives
 * the ranking fragment. Each fragment is held only weakly and created through its newInstance
 * factory when none is held or the held one has been collected, so the getters can also be called
 * directly to reach the current page.
 */
package com.valneza.ui.main.valneza;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.lang.ref.WeakReference;

/**
 * A pager adapter with 2 pages,
 * the {@link ValnezaFragment} page and the {@link RankingFragment} page.
 */

public class ValnezaPagerAdapter extends FragmentPagerAdapter {
    /**
     * Weak references keep this adapter from holding the fragments alive by itself.
     */
    private WeakReference<ValnezaFragment> valnezaFragment;
    private WeakReference<RankingFragment> rankingFragment;

    public ValnezaPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        // Only 0 is checked, so any other index, including out-of-range ones, returns the ranking
        // page.
        if (position == 0) {
            return getValnezaFragment();
        } else {
            return getRankingFragment();
        }
    }

    public ValnezaFragment getValnezaFragment() {
        if (valnezaFragment == null || valnezaFragment.get() == null) {
            valnezaFragment = new WeakReference<>(ValnezaFragment.newInstance());
        }
        return valnezaFragment.get();
    }

    public RankingFragment getRankingFragment() {
        if (rankingFragment == null || rankingFragment.get() == null) {
            rankingFragment = new WeakReference<>(RankingFragment.newInstance());
        }
        return rankingFragment.get();
    }

    @Override
    public int getCount() {
        // Fixed at two pages, matching the two branches of getItem.
        return 2;
    }
}
